package brilato.simulation.service;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.e4.core.services.events.IEventBroker;

import brilato.consensusmodel.definition.EResultElements;
import brilato.simulation.Simulation;

/**
 * The simulations run, the selected one and the rounds, expert, alternative and criterion chosen
 * in it. Topics are sent synchronously, so a part that writes a value back while it follows one
 * topic does so before the service sets the next value.
 */
public class SimulationService implements ISimulationService {

	private static final String TOPIC = "SIMULATIONS/";

	/**
	 * Insertion order is kept. An equal time stamp replaces the earlier simulation in its original
	 * position.
	 */
	private final Map<Long, Simulation> simulationStack = new LinkedHashMap<>();
	private Simulation selection;
	private Integer initialRound;
	private Integer finalRound;
	private String selectedExpert;
	private String selectedAlternative;
	private String selectedCriterion;

	@Inject
	private IEventBroker eventBroker;

	private void send(String topic) {
		// Topics carry an empty map; followers re-read the service.
		eventBroker.send(TOPIC + topic, Collections.emptyMap());
	}

	@Override
	public Map<Long, Simulation> getSimulationStack() {
		// The live map: changes made through it post no ADDED topic.
		return simulationStack;
	}

	@Override
	public void addSimulation(Simulation simulation) {
		// Simulations with equal time stamps overwrite each other.
		simulationStack.put(simulation.getTimeStamp(), simulation);
		send("ADDED");
	}

	@Override
	public Simulation getSelection() {
		return selection;
	}

	/**
	 * Selecting another simulation also sets its first and last rounds and clears the expert,
	 * alternative and criterion, inside one group update.
	 */
	@Override
	public void setSelection(Simulation simulation) {
		// Compared by identity; reselecting the same simulation posts nothing and keeps the rounds
		// and choices.
		if (simulation == selection) {
			return;
		}
		// GROUP_UPDATES true and false bracket the topics below so followers can tell they belong
		// to one change.
		eventBroker.send(TOPIC + "GROUP_UPDATES", Collections.singletonMap("grouped", "true"));
		selection = simulation;
		send("SELECTION");
		// rounds_results must be a List. With 5 rounds, the initial round is 0 and the final round
		// is 4.
		List<?> rounds = simulation != null
				? (List<?>) simulation.getResult().get(EResultElements.rounds_results) : null;
		// The final round is in place before the initial round is told, so no follower reads a stale one.
		finalRound = rounds != null ? rounds.size() - 1 : null;
		setInitialRound(rounds != null ? 0 : null);
		// Sets the same value again so its topic is posted.
		setFinalRound(finalRound);
		// Each setter posts its topic even when the value was already null.
		setSelectedExpert(null);
		setSelectedAlternative(null);
		setSelectedCriterion(null);
		eventBroker.send(TOPIC + "GROUP_UPDATES", Collections.singletonMap("grouped", "false"));
	}

	@Override
	public Integer getInitialRound() {
		return initialRound;
	}

	@Override
	public void setInitialRound(Integer round) {
		initialRound = round;
		send("SIMULATION_INITIAL_ROUND");
	}

	@Override
	public Integer getFinalRound() {
		return finalRound;
	}

	@Override
	public void setFinalRound(Integer round) {
		finalRound = round;
		send("SIMULATION_FINAL_ROUND");
	}

	@Override
	public String getSelectedExpert() {
		return selectedExpert;
	}

	@Override
	public void setSelectedExpert(String expert) {
		selectedExpert = expert;
		send("SIMULATION_SELECTED_EXPERT");
	}

	@Override
	public String getSelectedAlternative() {
		return selectedAlternative;
	}

	@Override
	public void setSelectedAlternative(String alternative) {
		selectedAlternative = alternative;
		send("SIMULATION_SELECTED_ALTERNATIVE");
	}

	@Override
	public String getSelectedCriterion() {
		return selectedCriterion;
	}

	@Override
	public void setSelectedCriterion(String criterion) {
		selectedCriterion = criterion;
		send("SIMULATION_SELECTED_CRITERION");
	}
}
