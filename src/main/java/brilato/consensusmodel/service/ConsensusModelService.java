package brilato.consensusmodel.service;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.services.events.IEventBroker;

import brilato.consensusmodel.Configuration;
import brilato.consensusmodel.definition.ConsensusModelRegistry;
import brilato.simulation.WorkspaceFiles;

/**
 * The consensus models declared in the plug-in, the configurations read from the workspace's
 * configurations folder at start, and the selected model and configuration.
 */
public class ConsensusModelService implements IConsensusModelService {

	/**
	 * Both lists are read once, when the service is made, so files added later are not seen. Field
	 * initializers run before injection, so eventBroker is not yet set here.
	 */
	private final List<ConsensusModelRegistry> registries = ConsensusModelRegistry.getRegistries();
	private final List<Configuration> configurations = WorkspaceFiles.readFolder("configurations", ".configuration", Configuration::read);
	private String selection;
	private Configuration configuration;

	@Inject
	private IEventBroker eventBroker;

	@Override
	public List<ConsensusModelRegistry> getRegistries() {
		return registries;
	}

	@Override
	public ConsensusModelRegistry getRegistry(String id) {
		// The first registry whose id equals the given one, or null when none does.
		return registries.stream().filter(registry -> registry.getId().equals(id)).findFirst().orElse(null);
	}

	@Override
	public String getSelection() {
		return selection;
	}

	@Override
	public void setSelection(String id) {
		selection = id;
		// Sent before the configuration is reset, so SELECTION listeners still see the previous
		// configuration. A CONFIGURATION event always follows, even when the configuration is
		// kept.
		eventBroker.send("CONSENSUS_MODELS/CONSENSUS_MODEL/SELECTION", Collections.emptyMap());
		// The configuration is kept only if it is one of the new model's.
		setConfiguration(configuration != null && configuration.getModelId().equals(id) ? configuration : null);
	}

	@Override
	public List<Configuration> getConfigurations() {
		return configurations;
	}

	@Override
	public Configuration getConfiguration() {
		return configuration;
	}

	@Override
	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
		eventBroker.send("CONSENSUS_MODELS/CONSENSUS_MODEL/CONFIGURATION", Collections.emptyMap());
	}
}
