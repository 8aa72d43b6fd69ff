package brilato.simulation.gui.command;

import brilato.simulation.Simulation;
import brilato.simulation.gui.dialog.SimulationDialog;
import brilato.simulation.service.ISimulationService;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Handler of "brilato.simulation.command.show_results": opens the settings and results of the
 * selected simulation in a SimulationDialog.
 */
public class ShowResults {

	@Execute
	public void execute(IEclipseContext context, ISimulationService simulationService) {
		// The dialog takes its simulation from the context, so it gets a child context holding it.
		IEclipseContext dialogContext = context.createChild();
		// The child holds the selection for the dialog alone; the parent context is left
		// unchanged.
		dialogContext.set(Simulation.class, simulationService.getSelection());
		ContextInjectionFactory.make(SimulationDialog.class, dialogContext).open();
		dialogContext.dispose();
	}

	/**
	 * Enabled only while a simulation is selected.
	 */
	@CanExecute
	public boolean canExecute(ISimulationService simulationService) {
		return simulationService.getSelection() != null;
	}
}
