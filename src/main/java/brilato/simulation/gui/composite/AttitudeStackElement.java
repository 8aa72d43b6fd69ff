/*
 * StackElement for the behaviour attitude. It gives the selected attitude's simple name, the ids
 * of its part and part stack, and a status built from the GDMP, consensus model, behaviour and
 * attitude selections. An attitude is needed only when a GDMP is selected, the selected consensus
 * model is marked with feedback and a behaviour is selected. Attitude, consensus model and GDMP
 * selection events each trigger setContent so the shown state is recomputed.
 */
package brilato.simulation.gui.composite;

import brilato.behavior.Attitude;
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

public class AttitudeStackElement extends StackElement {
	private static final String PART_STACK = "brilato.behavior.attitude.partstack";
	private static final String PART = "brilato.workspace.attitudes.part";

	//SERVICES
	@Inject private IBehaviorService behaviorService;
	@Inject private IGDMPService gdmpService;
	@Inject private IConsensusModelService consensusModelService;

	public AttitudeStackElement(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	String getLabelText() {
		return messages.attitude;
	}

	@Override
	String getSelection() {
		Attitude attitude = behaviorService.getAttitude();
		return attitude != null ? attitude.getSimpleName() : null;
	}

	@Override
	String getMPartName() {
		return PART;
	}

	@Override
	String getMPartStackName() {
		return PART_STACK;
	}

	// 0: attitude selected, 1: attitude needed but missing, 2: no attitude needed
	@Override
	int getStatus() {
		// Example: GDMP selected, model with WithFeedback "true", behaviour selected and no
		// attitude gives 1; with no GDMP selected it gives 2 whatever the attitude.
		return anAttitudeIsNeeded() ? anAttitudeIsSelected() ? 0 : 1 : 2;
	}

	private boolean anAttitudeIsNeeded() {
		if (aBehaviorIsNeeded() && aBehaviorIsSelected()) {
			return true;
		} else {
			return false;
		}
	}

	private boolean aBehaviorIsNeeded() {
		// Both a GDMP selection and a consensus model with feedback are required; either missing
		// makes no behaviour needed.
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
			// Expects a registry entry for every selectable consensus model name.
			ConsensusModelRegistry registry = consensusModelService.getRegistry(consensusModel);
			IConfigurationElement configuration = registry.getConfiguration();
			String feedbackValue = configuration.getAttribute("WithFeedback");
			// A missing attribute or any value other than "true" (in any case) means no feedback.
			return Boolean.parseBoolean(feedbackValue);
		} else {
			return false;
		}
	}

	private boolean aBehaviorIsSelected() {
		if (behaviorService.getSelection() != null) {
			return true;
		} else {
			return false;
		}
	}

	private boolean anAttitudeIsSelected() {
		if (behaviorService.getAttitude() != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	String getStatusMessage() {
	    // A message is given only in the status 1 case; null means no warning.
	    return anAttitudeIsNeeded() && !anAttitudeIsSelected() ? messages.no_attitude_selected : null;
	}


    @Inject
    @Optional
    private void subscribeBehaviorAttitudeUpdatedTopic(
            @UIEventTopic("BEHAVIORS/BEHAVIOR/ATTITUDE") Map<String, String> event) {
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
