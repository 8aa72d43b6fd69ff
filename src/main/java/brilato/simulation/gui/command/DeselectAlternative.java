package brilato.simulation.gui.command;

import brilato.simulation.service.ISimulationService;

import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Handler of "brilato.simulation.command.deselect_alternative": clears the selected alternative of the simulation.
 */
public class DeselectAlternative {

	@Execute
	public void execute(ISimulationService simulationService) {
		// Null clears it; with no CanExecute method the command is always enabled.
		simulationService.setSelectedAlternative(null);
	}
}
