package brilato.simulation.service;

import java.util.Map;

import brilato.simulation.Simulation;

/**
 * The simulations run, the selected one and what is chosen in it. Every change posts its
 * "SIMULATIONS/..." topic.
 */
public interface ISimulationService {

	/** The simulations by time stamp. */
	Map<Long, Simulation> getSimulationStack();

	void addSimulation(Simulation simulation);

	/**
	 * Null when no simulation is selected.
	 */
	Simulation getSelection();

	void setSelection(Simulation simulation);

	/** Zero-based. */
	Integer getInitialRound();

	void setInitialRound(Integer round);

	/** Zero-based. */
	Integer getFinalRound();

	void setFinalRound(Integer round);

	/**
	 * Element names as listed in the GDMP; null when none is chosen.
	 */
	String getSelectedExpert();

	void setSelectedExpert(String expert);

	String getSelectedAlternative();

	void setSelectedAlternative(String alternative);

	String getSelectedCriterion();

	void setSelectedCriterion(String criterion);
}
