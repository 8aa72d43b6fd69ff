/*
 * Runs the consensus engine on sample problems, configurations and attitudes read from the
 * platform's instance location. It checks the declared models, when the rounds stop, how far each
 * expert moves in a round, the keys and types of the result map, and the size and accuracy of the
 * 2D and 3D projections of the rounds. The static helpers resolve workspace files and find a
 * registered model by its id. Each call to configuration reads the file again, so values a test
 * puts into one configuration do not reach the other tests.
 */
package brilato.consensusmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;

import brilato.behavior.Attitude;
import brilato.behavior.definition.BehaviorRegistry;
import brilato.consensusmodel.definition.ConsensusModelRegistry;
import brilato.consensusmodel.definition.EElements;
import brilato.consensusmodel.definition.EResultElements;
import brilato.consensusmodel.definition.ERoundResult;
import brilato.gdmp.GDMP;
import brilato.structure.Structure;

/**
 * The consensus engine over the sample workspace's problems, models, configurations and attitudes.
 */
public class ConsensusEngineTest {

	public static File file(String path) {
		// Paths are relative to the directory of the platform's instance location, so the tests
		// need a running platform with that location set to the sample workspace.
		return new File(new File(Platform.getInstanceLocation().getURL().getFile()), path);
	}

	static ConsensusModelRegistry model(String id) {
		// get throws NoSuchElementException when no registered model has this id.
		return ConsensusModelRegistry.getRegistries().stream().filter(m -> m.getId().equals(id)).findFirst().get();
	}

	static Configuration configuration(String name) throws Exception {
		return Configuration.read(file("configurations/" + name + ".configuration"));
	}

	static Map<EResultElements, Object> simulate(String problem, String model, Configuration configuration,
			String attitude) throws Exception {
		// A null attitude is passed on as null, which is how the Adjustment model runs without any
		// behavior.
		return ConsensusEngine.simulate(GDMP.read(file("problems/" + problem + ".gdmp")), model(model), configuration,
				attitude == null ? null : Attitude.read(file("attitudes/" + attitude + ".attitude")));
	}

	@SuppressWarnings("unchecked")
	static List<Map<ERoundResult, Object>> rounds(Map<EResultElements, Object> result) {
		// The list holds one map per round that was run, in round order.
		return (List<Map<ERoundResult, Object>>) result.get(EResultElements.rounds_results);
	}

	static double value(Structure structure, int row, int col) {
		// The cast and unboxing throw if the cell is null, as a missing value would be, so this
		// helper suits only complete problems.
		return (Double) structure.getValue(row, col);
	}

	@Test
	void declarationsAndConfigurationValidity() throws Exception {
		ConsensusModelRegistry feedback = model("Feedback model"), adjustment = model("Adjustment model");
		assertEquals("true", feedback.getElement(EElements.WithFeedback));
		assertEquals(List.of("Consensus threshold", "Maximum rounds", "Adjustment"), adjustment.getVariables());
		assertEquals("Cooperative", BehaviorRegistry.getRegistries().get(0).getId());
		assertTrue(configuration("Feedback").isValid(feedback));
		Configuration valid = configuration("Adjustment");
		assertTrue(valid.isValid(adjustment));
		// A configuration made for the Adjustment model does not validate against the Feedback
		// model.
		assertFalse(valid.isValid(feedback));
		assertEquals(8, valid.getValues().get("Maximum rounds"));
		// The NoAdjustment sample lacks one of the model's variables, so it is not valid.
		assertFalse(configuration("NoAdjustment").isValid(adjustment));
	}

	@Test
	void roundsStopAtTheThresholdOrTheMaximum() throws Exception {
		Configuration configuration = configuration("Adjustment");
		Map<EResultElements, Object> result = simulate("Energy", "Adjustment model", configuration, null);
		int rounds = (Integer) result.get(EResultElements.number_of_rounds_required);
		// With a maximum of 8, a run of 2 to 7 rounds shows that the threshold, and not the
		// maximum, ended it.
		assertTrue(rounds > 1 && rounds < 8, "rounds " + rounds);
		assertEquals(rounds, rounds(result).size());
		assertTrue((Double) result.get(EResultElements.consensus_degree_achieved) >= 0.95);

		// Lowering the maximum to one below the rounds just needed forces an early stop. For
		// example, a first run of 4 rounds gives a maximum of 3, and the run then ends after 3
		// rounds still below 0.95.
		configuration.getValues().put("Maximum rounds", rounds - 1);
		result = simulate("Energy", "Adjustment model", configuration, null);
		assertEquals(rounds - 1, result.get(EResultElements.number_of_rounds_required));
		assertTrue((Double) result.get(EResultElements.consensus_degree_achieved) < 0.95);

		// a threshold met from the start still runs round 0
		configuration.getValues().put("Consensus threshold", 0.5);
		assertEquals(1, simulate("Energy", "Adjustment model", configuration, null)
				.get(EResultElements.number_of_rounds_required));
	}

	@Test
	void expertsMoveTowardTheCollective() throws Exception {
		// Without feedback every expert moves by the adjustment (0.2), in every round.
		for (Map<ERoundResult, Object> round : rounds(simulate("Energy", "Adjustment model",
				configuration("Adjustment"), null)))
			for (int e = 0; e < 4; e++)
				assertMoved(round, e, 0.2, 2, 3);

		// With feedback only the experts farther than 1 - threshold move, by the acceptance (0.3).
		Configuration configuration = configuration("Feedback");
		// Index 5 of the 5-expert problem is the collective preference, which follows the experts
		// in the array.
		Structure[] initial = (Structure[]) rounds(simulate("Hiring", "Feedback model", configuration, "Reluctant"))
				.get(0).get(ERoundResult.pre_preferences);
		// Each expert's distance is the mean absolute difference from the collective over the 4
		// alternatives of criterion 0.
		double[] distances = new double[5];
		for (int e = 0; e < 5; e++)
			for (int x = 0; x < 4; x++)
				distances[e] += Math.abs(value(initial[e], 0, x) - value(initial[5], 0, x)) / 4;
		// The limit lies halfway between the nearest and the farthest expert, so the farthest
		// expert is above it and the nearest is not. For example, distances 0.1 and 0.3 give a
		// limit of 0.2.
		double limit = (Arrays.stream(distances).min().getAsDouble() + Arrays.stream(distances).max().getAsDouble()) / 2;
		// A threshold of 1 - limit makes the limit the distance beyond which the Feedback model
		// moves an expert. In the example above this gives 0.8.
		configuration.getValues().put("Consensus threshold", 1 - limit);
		// The run is repeated with the new threshold, and only round 0 is checked, whose starting
		// preferences match those measured above.
		Map<ERoundResult, Object> round = rounds(simulate("Hiring", "Feedback model", configuration, "Reluctant")).get(0);
		for (int e = 0; e < 5; e++)
			assertMoved(round, e, distances[e] > limit ? 0.3 : 0, 1, 4);
	}

	/**
	 * Each cell must move the given share of the way toward the collective, the last element of
	 * the round's starting preferences. For example, 0.4 with a collective of 0.9 and a share of
	 * 0.2 gives 0.5, and a share of 0 leaves the cell unchanged.
	 */
	static void assertMoved(Map<ERoundResult, Object> round, int expert, double share, int criteria, int alternatives) {
		Structure[] pre = (Structure[]) round.get(ERoundResult.pre_preferences);
		Structure[] pos = (Structure[]) round.get(ERoundResult.pos_preferences);
		for (int c = 0; c < criteria; c++) {
			for (int x = 0; x < alternatives; x++) {
				double before = value(pre[expert], c, x);
				assertEquals(before + share * (value(pre[pre.length - 1], c, x) - before), value(pos[expert], c, x),
						1e-9, "expert " + expert);
			}
		}
	}

	@Test
	void resultMapHoldsEveryKeyWithItsType() throws Exception {
		Map<EResultElements, Object> result = simulate("Energy", "Feedback model", configuration("Feedback"), "Open");
		// The result iterates every key in the enum's declaration order, with no key missing or
		// extra.
		assertEquals(List.of(EResultElements.values()), List.copyOf(result.keySet()));
		assertEquals("Feedback model", result.get(EResultElements.consensus_model));
		for (EResultElements key : List.of(EResultElements.number_of_experts, EResultElements.number_of_alternatives,
				EResultElements.number_of_criteria, EResultElements.maxround, EResultElements.number_of_rounds_required))
			assertInstanceOf(Integer.class, result.get(key), key.name());
		for (EResultElements key : List.of(EResultElements.consensus_threshold,
				EResultElements.initial_consensus_degree, EResultElements.consensus_degree_achieved))
			assertInstanceOf(Double.class, result.get(key), key.name());
		assertEquals(List.of("Ana", "Ben", "Carla", "Dev"), List.of((String[]) result.get(EResultElements.experts)));
		assertEquals(3, ((String[]) result.get(EResultElements.alternatives)).length);
		// Labels are one-based, so x2 is the alternative at index 1. That is why the solution set
		// below holds 1 and the names start with Wind.
		assertEquals("x2 > x1 > x3", result.get(EResultElements.ranking_of_alternatives));
		assertEquals("Wind, Solar, Gas", result.get(EResultElements.classification_of_alternatives));
		assertEquals(List.of(1), List.of((Integer[]) result.get(EResultElements.solution_set_of_alternatives)));

		Structure[] preferences = (Structure[]) result.get(EResultElements.preferences);
		// The final preferences are the very array of the last round's results, not a copy.
		assertSame(rounds(result).get(rounds(result).size() - 1).get(ERoundResult.pos_preferences), preferences);
		// Four experts plus the collective at index 4.
		assertEquals(5, preferences.length);
		for (int c = 0; c < 2; c++) {
			for (int x = 0; x < 3; x++) {
				double sum = 0;
				for (int e = 0; e < 4; e++)
					sum += value(preferences[e], c, x);
				// The collective of this complete problem is the cell-by-cell mean of the four
				// experts, over 2 criteria and 3 alternatives.
				assertEquals(sum / 4, value(preferences[4], c, x), 1e-9);
			}
		}
	}

	@Test
	void projectionsOfTheRounds() throws Exception {
		// 1 criterion x 2 alternatives: the points lie in a plane, so MDS keeps every distance.
		Path problem = Files.createTempFile("plane", ".gdmp");
		// Three experts, one criterion and two alternatives. Each expert's row is a point in a
		// plane, and so is the collective.
		Files.writeString(problem, "structure=decisionmatrix\nexperts=A, B, C\nalternatives=P, Q\ncriteria=K\n"
				+ "A.K=0.1,0.9\nB.K=0.8,0.7\nC.K=0.4,0.2\n");
		List<Map<ERoundResult, Object>> rounds = rounds(ConsensusEngine.simulate(GDMP.read(problem.toFile()),
				model("Adjustment model"), configuration("Adjustment"), null));
		Files.delete(problem);
		// The list holds one snapshot before the first round and one after each round. Snapshot s
		// therefore matches round 0's starting preferences for s = 0, and the preferences after
		// round s - 1 otherwise.
		List<double[][]> mds = ConsensusEngine.computeRoundsMDS(null, rounds, 3, 2, 1);
		for (int s = 0; s < mds.size(); s++) {
			Structure[] points = (Structure[]) rounds.get(Math.max(s - 1, 0))
					.get(s == 0 ? ERoundResult.pre_preferences : ERoundResult.pos_preferences);
			double[][] p = mds.get(s);
			// Four points: the three experts and the collective. Each snapshot keeps every
			// pairwise Euclidean distance, with its rows 0 and 1 as the two coordinates.
			for (int i = 0; i < 4; i++)
				for (int j = 0; j < i; j++)
					assertEquals(Math.hypot(value(points[i], 0, 0) - value(points[j], 0, 0),
							value(points[i], 0, 1) - value(points[j], 0, 1)),
							Math.hypot(p[0][i] - p[0][j], p[1][i] - p[1][j]), 1e-9);
		}

		rounds = rounds(simulate("Energy", "Adjustment model", configuration("Adjustment"), null));
		// Energy has 4 experts, 3 alternatives and 2 criteria.
		List<List<double[][]>> projections = List.of(ConsensusEngine.computeRoundsMDS(null, rounds, 4, 3, 2),
				ConsensusEngine.computeRoundsPCA(null, rounds, 4, 3, 2),
				ConsensusEngine.computeRoundsMDS_3D(null, rounds, 4, 3, 2),
				ConsensusEngine.computeRoundsPCA_3D(null, rounds, 4, 3, 2));
		for (int i = 0; i < 4; i++) {
			assertEquals(rounds.size() + 1, projections.get(i).size());
			for (double[][] snapshot : projections.get(i)) {
				// The first two methods project to two rows of coordinates and the 3D ones to
				// three. Each row has 5 points: 4 experts plus the collective.
				assertEquals(i < 2 ? 2 : 3, snapshot.length);
				assertEquals(5, snapshot[0].length);
			}
		}
	}
}
