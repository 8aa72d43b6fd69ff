package brilato.simulation.gui.composite;

import brilato.consensusmodel.Configuration;
import brilato.consensusmodel.service.IConsensusModelService;

import java.util.Map;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.swt.widgets.Composite;

/**
 * Stack entry for the configuration of the consensus model; a configuration is needed once a model
 * is selected, and it must be valid for that model.
 */
public class ConfigurationStackElement extends StackElement {
	private static final String PART_STACK = "brilato.consensusmodel.partstack";
	private static final String PART = "brilato.workspace.configurations.part";

	//SERVICES
	@Inject private IConsensusModelService consensusModelService;

	public ConfigurationStackElement(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	String getLabelText() {
		return messages.configuration;
	}

	@Override
	String getSelection() {
		Configuration configuration = consensusModelService.getConfiguration();
		// The entry shows the configuration's simple name; null when none is selected.
		return configuration != null ? configuration.getSimpleName() : null;
	}

	@Override
	String getMPartName() {
		return PART;
	}

	@Override
	String getMPartStackName() {
		return PART_STACK;
	}

	// 0: valid configuration selected, 1: configuration missing or invalid, 2: no model selected
	@Override
	int getStatus() {
		// A selected model with no configuration gives 1; no model gives 2, even with a
		// configuration set.
		return aConsensusModelIsSelected() ? aValidConfigurationIsSelected() ? 0 : 1 : 2;
	}

	private boolean aConsensusModelIsSelected() {
		if (consensusModelService.getSelection() != null) {
			return true;
		} else {
			return false;
		}
	}

	private boolean aConfigurationIsSelected() {
		if (consensusModelService.getConfiguration() != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Valid when it belongs to the selected model and holds a value for each of its variables.
	 */
	private boolean aValidConfigurationIsSelected() {
		if (aConfigurationIsSelected()) {
			// Checked against the registry of the selected model, so validity is asked of
			// whichever model is selected now.
			return consensusModelService.getConfiguration()
					.isValid(consensusModelService.getRegistry(consensusModelService.getSelection()));
		} else {
			return false;
		}
	}

	@Override
	String getStatusMessage() {
		// A message is given only in status 1; null means there is nothing to warn about.
		if (!aConsensusModelIsSelected() || aValidConfigurationIsSelected()) {
			return null;
		}
		// Within status 1, a selected configuration is invalid and an absent one is missing.
		return aConfigurationIsSelected() ? messages.invalid_configuration : messages.no_configuration_selected;
	}

	/**
	 * Model and configuration changes can both move the status, so each one redraws the content.
	 */
	@Inject
	@Optional
	private void subscribeConsensusModelSelectionUpdatedTopic(
			@UIEventTopic("CONSENSUS_MODELS/CONSENSUS_MODEL/SELECTION") Map<String, String> event) {
		// Selecting a model also posts a CONFIGURATION event through setConfiguration, so this
		// handler runs first, still seeing the old configuration, and the one below follows.
		setContent();
	}

	@Inject
	@Optional
	private void subscribeConsensusModelConfigurationUpdatedTopic(
			@UIEventTopic("CONSENSUS_MODELS/CONSENSUS_MODEL/CONFIGURATION") Map<String, String> event) {
		setContent();
	}
}
