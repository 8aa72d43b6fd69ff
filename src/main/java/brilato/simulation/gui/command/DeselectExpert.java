package brilato.simulation.gui.command;

import brilato.simulation.service.ISimulationService;

import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Handler of "brilato.simulation.command.deselect_expert": clears the selected expert of the simulation.
 */
public class DeselectExpert {

	@Execute
	public void execute(ISimulationService simulationService) {
		// Null clears it; with no CanExecute the command stays enabled.
		simulationService.setSelectedExpert(null);
	}
}
