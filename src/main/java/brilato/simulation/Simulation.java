package brilato.simulation;

import java.util.Map;

import brilato.behavior.Attitude;
import brilato.consensusmodel.Configuration;
import brilato.consensusmodel.definition.EResultElements;
import brilato.gdmp.GDMP;

/**
 * One run of a consensus model over a problem, with what it was run with and its result.
 */
public class Simulation {
	/**
	 * Milliseconds since the epoch; the Simulate command stamps it when the run ends.
	 */
	private Long timeStamp;
	private GDMP gdmp;
	private String consensusModelId;
	private Configuration configuration;
	private String behaviorId;
	private Attitude attitude;
	/**
	 * Kept as passed, not copied, so changes to the map show through this simulation.
	 */
	private Map<EResultElements, Object> result;

	public Simulation(Long timeStamp, GDMP gdmp, String consensusModelId, Configuration configuration,
			String behaviorId, Attitude attitude, Map<EResultElements, Object> result) {
		this.timeStamp = timeStamp;
		this.gdmp = gdmp;
		this.consensusModelId = consensusModelId;
		this.configuration = configuration;
		this.behaviorId = behaviorId;
		this.attitude = attitude;
		this.result = result;
	}

	public Long getTimeStamp() {
		return timeStamp;
	}

	public GDMP getGDMP() {
		return gdmp;
	}

	public String getConsensusModelId() {
		return consensusModelId;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	/** Null when the model has no feedback. */
	public String getBehaviorId() {
		return behaviorId;
	}

	/** Null when the model has no feedback. */
	public Attitude getAttitude() {
		return attitude;
	}

	public Map<EResultElements, Object> getResult() {
		return result;
	}
}
