/*
 * Shows, as one entry of the stack, whether a behavior is selected and whether one is needed. Its
 * status comes from the problem, consensus model and behavior services. A behavior counts as
 * needed only when a problem is selected and the selected model's declaration has WithFeedback set
 * to true. Each of the three selection events makes the entry redraw through setContent.
 */
package brilato.simulation.gui.composite;

import brilato.behavior.service.IBehaviorService;
import brilato.consensusmodel.definition.ConsensusModelRegistry;
import brilato.consensusmodel.service.IConsensusModelService;
import brilato.gdmp.service.IGDMPService;

import java.util.Map;

import javax.inject.Inject;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.swt.widgets.Composite;

/**
 * Stack entry for the behavior; a behavior is needed only when a GDMP and a consensus model with
 * feedback are selected.
 */
public class BehaviorStackElement extends StackElement {
	/**
	 * These are the ids of the part stack and the part that this entry returns from
	 * getMPartStackName and getMPartName.
	 */
	private static final String PART_STACK = "brilato.behavior.attitude.partstack";
	private static final String PART = "brilato.workspace.behaviors.part";

	//SERVICES
	@Inject private IBehaviorService behaviorService;
	@Inject private IGDMPService gdmpService;
	@Inject private IConsensusModelService consensusModelService;

	public BehaviorStackElement(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	String getLabelText() {
		return messages.behavior;
	}

	@Override
	String getSelection() {
		return behaviorService.getSelection();
	}

	@Override
	String getMPartName() {
		return PART;
	}

	@Override
	String getMPartStackName() {
		return PART_STACK;
	}

	// 0: behavior selected, 1: behavior needed but missing, 2: no behavior needed
	@Override
	int getStatus() {
		// For example, a selected problem with a feedback model and no behavior gives 1, while no
		// selected problem gives 2 whatever the behavior.
		return aBehaviorIsNeeded() ? aBehaviorIsSelected() ? 0 : 1 : 2;
	}

	private boolean aBehaviorIsNeeded() {
		if (aGDMPIsSelected() && aConsensusModelWithFeedbackIsSelected()) {
			return true;
		} else {
			return false;
		}
	}

	private boolean aGDMPIsSelected() {
		if (gdmpService.getSelection() != null) {
			return true;
		} else {
			return false;
		}
	}

	private boolean aConsensusModelWithFeedbackIsSelected() {
		String consensusModel = consensusModelService.getSelection();
		if (consensusModel != null) {
			ConsensusModelRegistry registry = consensusModelService.getRegistry(consensusModel);
			IConfigurationElement configuration = registry.getConfiguration();
			// A missing attribute or any value other than "true" gives false, since parseBoolean
			// returns false for null and for any text other than true, ignoring case.
			return Boolean.parseBoolean(configuration.getAttribute("WithFeedback"));
		} else {
			return false;
		}
	}

	/**
	 * Any non-null behavior selection counts, whether or not an attitude is set.
	 */
	private boolean aBehaviorIsSelected() {
		if (behaviorService.getSelection() != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	String getStatusMessage() {
		// A message is returned only in the case that gives status 1; otherwise the result is
		// null.
		return aBehaviorIsNeeded() && !aBehaviorIsSelected() ? messages.no_behavior_selected : null;
	}

	/**
	 * Behavior, consensus model and GDMP changes can all move the status, so each one redraws the
	 * content.
	 */
	@Inject
	@Optional
	private void subscribeBehaviorSelectionUpdatedTopic(
			@UIEventTopic("BEHAVIORS/BEHAVIOR/SELECTION") Map<String, String> event) {
		setContent();
	}

	@Inject
	@Optional
	private void subscribeConsensusModelSelectionUpdatedTopic(
			@UIEventTopic("CONSENSUS_MODELS/CONSENSUS_MODEL/SELECTION") Map<String, String> event) {
		setContent();
	}

	@Inject
	@Optional
	private void subscribeGDMPSelectionUpdatedTopic(@UIEventTopic("GDMP/SELECTION") Map<String, String> event) {
		setContent();
	}
}
