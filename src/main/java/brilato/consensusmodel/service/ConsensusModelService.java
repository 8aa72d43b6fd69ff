package brilato.consensusmodel.service;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.services.events.IEventBroker;

import brilato.consensusmodel.Configuration;
import brilato.consensusmodel.definition.ConsensusModelRegistry;

/**
 * The consensus models declared in the plug-in, the configurations read from the workspace's
 * configurations folder at start, and the selected model and configuration.
 */
public class ConsensusModelService implements IConsensusModelService {

	private static final String FOLDER = "configurations";
	private static final String EXTENSION = ".configuration";

	private final List<ConsensusModelRegistry> registries = ConsensusModelRegistry.getRegistries();
	private final List<Configuration> configurations = new ArrayList<>();
	private String selection;
	private Configuration configuration;

	@Inject
	private IEventBroker eventBroker;

	@PostConstruct
	private void readWorkspace() {
		File folder = new File(new File(Platform.getInstanceLocation().getURL().getFile()), FOLDER);
		File[] files = folder.listFiles((dir, name) -> name.endsWith(EXTENSION));
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				try {
					configurations.add(Configuration.read(file));
				} catch (IOException e) {
					// An unreadable file is left out of the list.
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public List<ConsensusModelRegistry> getRegistries() {
		return registries;
	}

	@Override
	public ConsensusModelRegistry getRegistry(String id) {
		return registries.stream().filter(registry -> registry.getId().equals(id)).findFirst().orElse(null);
	}

	@Override
	public String getSelection() {
		return selection;
	}

	@Override
	public void setSelection(String id) {
		selection = id;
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
