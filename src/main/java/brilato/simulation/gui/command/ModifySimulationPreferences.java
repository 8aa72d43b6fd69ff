/*
 * Command handler that logs its execution with its ID and opens the simulation preferences dialog,
 * created through the injection factory so the dialog's injected members come from the caller's
 * context. It declares no enablement check.
 */
package brilato.simulation.gui.command;

import brilato.simulation.gui.dialog.SimulationPreferencesDialog;
import brilato.simulation.gui.l10n.Messages;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;

public class ModifySimulationPreferences {
    public final static String ID = "brilato.simulation.gui.command.modify_simulation_preferences";
    // LOGGER
    private Logger logger;
    // MESSAGES
    @Inject
    @Translation
    private Messages messages;

    @Inject
    public void instantiateLogger(ILoggerProvider loggerProvider) {
        // Set by method injection at creation, so it is ready before execute runs.
        logger = loggerProvider.getClassLogger(getClass());
    }

    @Execute
    public void execute(IEclipseContext context) {
        logger.info(messages.command_executed, ID);
        // SIMULATION PREFERENCES
        SimulationPreferencesDialog dialog = ContextInjectionFactory.make(SimulationPreferencesDialog.class, context);
        dialog.open();
    }
}
