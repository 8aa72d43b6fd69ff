package brilato.consensusmodel.service;

import java.util.List;

import brilato.consensusmodel.Configuration;
import brilato.consensusmodel.definition.ConsensusModelRegistry;

/**
 * The declared consensus models, the workspace's configurations and their selections. Posts
 * "CONSENSUS_MODELS/CONSENSUS_MODEL/SELECTION" and "CONSENSUS_MODELS/CONSENSUS_MODEL/CONFIGURATION".
 */
public interface IConsensusModelService {

	List<ConsensusModelRegistry> getRegistries();

	/**
	 * Null when no declared model has the id.
	 */
	ConsensusModelRegistry getRegistry(String id);

	/** The selected model's id. */
	String getSelection();

	void setSelection(String id);

	/** The configurations read from the workspace's configurations folder. */
	List<Configuration> getConfigurations();

	/**
	 * Null when no configuration is selected.
	 */
	Configuration getConfiguration();

	void setConfiguration(Configuration configuration);
}
