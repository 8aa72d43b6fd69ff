/*
 * Adapts the base stack element to the consensus model: it hands over the label, the part and part
 * stack ids, and the model id selected in the consensus model service, and derives a status and
 * message from whether that id is null. Each consensus model selection event calls the base
 * class's setContent, so the element follows selections made anywhere.
 */
package brilato.simulation.gui.composite;

import brilato.consensusmodel.service.IConsensusModelService;

import java.util.Map;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.swt.widgets.Composite;

/**
 * Stack entry for the consensus model; a model is always needed.
 */
public class ConsensusModelStackElement extends StackElement {
	/**
	 * Handed to the base class through getMPartStackName and getMPartName.
	 */
	private static final String PART_STACK = "brilato.consensusmodel.partstack";
	private static final String PART = "brilato.workspace.consensusmodels.part";

	//SERVICES
	@Inject private IConsensusModelService consensusModelService;

	public ConsensusModelStackElement(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	String getLabelText() {
		return messages.model;
	}

	@Override
	String getSelection() {
		return consensusModelService.getSelection();
	}

	@Override
	String getMPartName() {
		return PART;
	}

	@Override
	String getMPartStackName() {
		return PART_STACK;
	}

	// 0: model selected, 1: no model selected
	@Override
	int getStatus() {
		// Uses the same null test as getStatusMessage, so status 0 always pairs with a null
		// message and status 1 with messages.no_model_selected.
		return aConsensusModelIsSelected() ? 0 : 1;
	}

	private boolean aConsensusModelIsSelected() {
		if (consensusModelService.getSelection() != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	String getStatusMessage() {
		return aConsensusModelIsSelected() ? null : messages.no_model_selected;
	}

	@Inject
	@Optional
	private void subscribeConsensusModelSelectionUpdatedTopic(
			@UIEventTopic("CONSENSUS_MODELS/CONSENSUS_MODEL/SELECTION") Map<String, String> event) {
		// The event map is not read; any change on the topic just rebuilds the content.
		setContent();
	}
}
