package brilato.simulation.gui.command;

import brilato.behavior.Attitude;
import brilato.behavior.service.IBehaviorService;
import brilato.consensusmodel.ConsensusEngine;
import brilato.consensusmodel.Configuration;
import brilato.consensusmodel.definition.ConsensusModelRegistry;
import brilato.consensusmodel.definition.EElements;
import brilato.consensusmodel.definition.EResultElements;
import brilato.consensusmodel.service.IConsensusModelService;
import brilato.gdmp.GDMP;
import brilato.gdmp.service.IGDMPService;
import brilato.simulation.Simulation;
import brilato.simulation.service.ISimulationService;

import java.util.Map;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Handler of "brilato.simulation.command.simulate": runs the selected consensus model on the
 * selected GDMP, adds the simulation to the stack, selects it and returns it.
 */
public class SimulateHandler {

	@Execute
	public Simulation execute(IGDMPService gdmpService, IConsensusModelService consensusModelService,
			IBehaviorService behaviorService, ISimulationService simulationService) {
		// Relies on canExecute: a model and a configuration valid for it are selected.
		ConsensusModelRegistry model = consensusModelService.getRegistry(consensusModelService.getSelection());
		boolean feedback = withFeedback(model);
		// Without feedback no behavior nor attitude takes part.
		String behaviorId = feedback ? behaviorService.getSelection() : null;
		Attitude attitude = feedback ? behaviorService.getAttitude() : null;
		GDMP gdmp = gdmpService.getSelection();
		Configuration configuration = consensusModelService.getConfiguration();
		// The attitude is null for a model without feedback.
		Map<EResultElements, Object> result = ConsensusEngine.simulate(gdmp, model, configuration, attitude);
		// Stamped when the run ends: the stamp is the finishing time the Simulate command reports.
		Simulation simulation = new Simulation(System.currentTimeMillis(), gdmp, model.getId(), configuration,
				behaviorId, attitude, result);
		// Added to the stack before it is selected.
		simulationService.addSimulation(simulation);
		simulationService.setSelection(simulation);
		// Returned so the caller executing the command gets the new simulation.
		return simulation;
	}

	/**
	 * A GDMP without missing values, a model and a valid configuration of it are needed; a model
	 * with feedback also needs a behavior and an attitude of that behavior.
	 */
	@CanExecute
	public boolean canExecute(IGDMPService gdmpService, IConsensusModelService consensusModelService,
			IBehaviorService behaviorService) {
		GDMP gdmp = gdmpService.getSelection();
		String modelId = consensusModelService.getSelection();
		Configuration configuration = consensusModelService.getConfiguration();
		// gdmp is tested for null before hasMissingValues is called on it, and the scan of every
		// matrix is skipped when nothing is selected.
		if (gdmp == null || gdmp.hasMissingValues() || modelId == null || configuration == null) {
			return false;
		}
		ConsensusModelRegistry model = consensusModelService.getRegistry(modelId);
		if (!configuration.isValid(model)) {
			return false;
		}
		if (!withFeedback(model)) {
			return true;
		}
		String behaviorId = behaviorService.getSelection();
		Attitude attitude = behaviorService.getAttitude();
		// The attitude must belong to the selected behavior; one left from another behavior keeps
		// the command disabled.
		return behaviorId != null && attitude != null && behaviorId.equals(attitude.getBehaviorId());
	}

	private static boolean withFeedback(ConsensusModelRegistry model) {
		// Only "true", in any case, turns feedback on; a missing attribute gives false.
		return Boolean.parseBoolean(model.getElement(EElements.WithFeedback));
	}
}
