/*
 * UI command that runs the "brilato.simulation.command.simulate" command through the command and
 * handler services and reports the outcome. While it runs, the shell shows a wait cursor.
 * Afterwards a dialog reports one of four cases: success with the simulation's time stamp, out of
 * memory, no feasible solution, or a generic failure. Enablement is taken from the delegate
 * handler, and the enablement result is logged only when it changes.
 */
package brilato.simulation.gui.command;

import brilato.simulation.Simulation;
import brilato.simulation.gui.l10n.Messages;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class Simulate {
	public static final String ID = "brilato.simulation.gui.command.simulate";

	private static final String HOUR_FORMAT = "HH:mm:ss.SSS";
    //LOGGER
    private Logger logger;

    /**
     * Boxed so that null means no check has run yet, which makes the first enablement result
     * always logged.
     */
    private Boolean lastCheckCanExecute;
	//SERVICES
	@Inject
	private EHandlerService handlerService;
    @Inject
    private ECommandService commandService;

	//MESSAGES
	@Inject
	@Translation
	Messages messages;

	public Simulate() {
	}

    @Inject
    public void instantiateLogger(ILoggerProvider loggerProvider) {
        logger = loggerProvider.getClassLogger(getClass());
    }

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
	    logger.info(messages.command_executed, ID);
		shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
		Simulation simulation = null;
		boolean outMemory = false;
		boolean noFeasible = false;
		try {
			simulation = executeSimulateCommand();
		} catch (OutOfMemoryError e) {
			outMemory = true;
		} catch (Exception e) {
			// Classifies by message text: "no feasible solution" sets noFeasible, "heap" is
			// treated as out of memory, and any other or null message falls through to the generic
			// failure.
			if( e.getMessage() != null && e.getMessage().contains("no feasible solution") ) {
			    noFeasible = true;
			} else if( e.getMessage() != null && e.getMessage().contains("heap") ) {
                outMemory = true;
            }
		}
        // Restored after both catch blocks, so any caught failure still returns the normal cursor
        // before a dialog opens.
        shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
		// A null result without an exception also ends in the generic failure dialog.
		if (simulation != null) {
			String title = messages.simulation_done;
			String message = MessageFormat.format(messages.simulation_x_done, date(simulation.getTimeStamp()));
			MessageDialog.openInformation(shell, title, message);
		} else if( outMemory ) {
	    	String title = messages.out_memory;
	    	String message = messages.out_memory_fail;
	        MessageDialog.openError(shell, title, message);
	    } else if( noFeasible ) {
	    	String title = messages.no_feasible;
	    	String message = messages.no_feasible_fail;
	        MessageDialog.openError(shell, title, message);
	    } else {
	    	String title = messages.simulate_fail;
	    	String message =  messages.simulate_fail;
	        MessageDialog.openError(shell, title, message);		
	    }
	}

    /**
     * Delegates to the "brilato.simulation.command.simulate" handler; its result is cast to
     * Simulation, so the handler must return one or null.
     */
    private Simulation executeSimulateCommand() {
        ParameterizedCommand command = commandService.createCommand("brilato.simulation.command.simulate", null);
        return (Simulation) handlerService.executeHandler(command);
    }

	private String date(long time) {
		// Shows only the time of day with milliseconds in the JVM default time zone; the date part
		// is dropped.
		SimpleDateFormat sdf = new SimpleDateFormat(HOUR_FORMAT);
		Date date = new Date(time);
		return sdf.format(date);
	}

	@CanExecute
    public boolean canExecute() {
        boolean can = checkCanExecute();
        tryToLogCanExecute(can);
        return can;
    }

	private boolean checkCanExecute() {
        // Builds a fresh parameterless command on each check and asks the handler service whether
        // the delegate handler is enabled.
        return handlerService.canExecute(commandService.createCommand("brilato.simulation.command.simulate", null));
    }

	private void tryToLogCanExecute(boolean can) {
        // XOR logs only on change: last true and now true gives false, so nothing is logged; last
        // true and now false gives true, so the change is logged.
        boolean log = lastCheckCanExecute != null ? lastCheckCanExecute ^ can : true;
        lastCheckCanExecute = can;
        if( log ) {
            logger.info(messages.command_can_executed_result, ID, can);
        }
    }
}
