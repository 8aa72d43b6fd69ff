/*
 * Command handler that logs its execution and opens the export preferences dialog. The command is
 * enabled only while the selected simulation has a non-empty result map.
 */
package brilato.simulation.gui.command;

import brilato.consensusmodel.definition.EResultElements;
import brilato.simulation.Simulation;
import brilato.simulation.gui.dialog.ExportPreferencesDialog;
import brilato.simulation.gui.l10n.Messages;
import brilato.simulation.service.ISimulationService;

import java.util.Map;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;

public class ExportExpertsPreferences {
    /**
     * Written to the log on each execution.
     */
    public final static String ID = "brilato.consensusmodel.gui.command.modify_consensusmodel_preferences_export";
    //LOGGER
    private Logger logger;
    //MESSAGES
    @Inject
    @Translation
    private Messages messages;
    //SERVICES
    @Inject
    private ISimulationService simulationService;

    @Inject
    public void instantiateLogger(ILoggerProvider lp) {
        this.logger = lp.getClassLogger(getClass());
    }

    @Execute
    public void execute(IEclipseContext context) {
        logger.info(messages.command_executed, ID);
        // Built through the injection factory with the handler's context, so the dialog's injected
        // members are filled from that context.
        ExportPreferencesDialog dialog = ContextInjectionFactory.make(ExportPreferencesDialog.class, context);
        dialog.open();
    }

    @CanExecute
    public boolean canExecute() {
        // Returns false when there is no selected simulation, when its result is null or when the
        // result is empty; true in every other case.
        Simulation simulation = simulationService.getSelection();
        if (simulation == null) {
            return false;
        }
        Map<EResultElements, Object> result = simulation.getResult();
        if (result == null) {
            return false;
        } else if (result.isEmpty()) {
            return false;
        }
        return true;
    }
}
