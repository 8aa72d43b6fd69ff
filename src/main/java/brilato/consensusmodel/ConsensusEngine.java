/*
 * Simulates consensus reaching. simulate copies each expert's preferences into decision matrices,
 * appends their mean, and moves experts toward that mean round after round, recording each round's
 * arrays before and after the move. It returns the figures and rankings of the final state in an
 * enum-keyed map. The projection methods take those recorded rounds and place every expert and the
 * collective of every snapshot in two or three dimensions, by classical MDS or by PCA. One
 * projection is computed over all snapshots together, so positions can be compared across rounds.
 */
package brilato.consensusmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;

import brilato.ase.service.IASEService;
import brilato.behavior.Attitude;
import brilato.consensusmodel.definition.ConsensusModelRegistry;
import brilato.consensusmodel.definition.EElements;
import brilato.consensusmodel.definition.EResultElements;
import brilato.consensusmodel.definition.ERoundResult;
import brilato.decisionmatrix.DecisionMatrix;
import brilato.gdmp.GDMP;
import brilato.structure.Structure;
import brilato.structure.ranking.AlternativeRanking;

/**
 * Runs a consensus model over a problem, and places each round's preferences in two or three
 * dimensions. Every preference array holds one decision matrix per expert (rows = criteria, columns
 * = alternatives) followed by the collective, their element-wise mean.
 */
public class ConsensusEngine {
	/**
	 * The first three are keys of the configuration's values; ACCEPTANCE is a key of the
	 * attitude's parameters.
	 */
	private static final String THRESHOLD = "Consensus threshold";
	private static final String MAX_ROUNDS = "Maximum rounds";
	private static final String ADJUSTMENT = "Adjustment";
	private static final String ACCEPTANCE = "Acceptance";

	/**
	 * Round 0 always runs; rounds go on while the consensus degree is below the threshold and fewer
	 * than the maximum have run. With feedback, each expert farther from the collective than 1 -
	 * threshold moves toward it by the attitude's acceptance share; without, every expert moves by the
	 * configuration's adjustment share.
	 */
	public static Map<EResultElements, Object> simulate(GDMP gdmp, ConsensusModelRegistry model,
			Configuration configuration, Attitude attitude) {
		int experts = gdmp.getExperts().size(), alternatives = gdmp.getAlternatives().size(),
				criteria = gdmp.getCriteria().size();
		Map<String, Object> values = configuration.getValues();
		// Cast through Number because a configuration value is an Integer or a Double, depending
		// on how it was written.
		double threshold = ((Number) values.get(THRESHOLD)).doubleValue();
		int maxRounds = ((Number) values.get(MAX_ROUNDS)).intValue();
		// Only the exact text true turns feedback on; any other value, or no attribute, moves
		// every expert each round.
		boolean withFeedback = "true".equals(model.getElement(EElements.WithFeedback));
		// With feedback the attitude must be given and must hold Acceptance; without feedback the
		// attitude is not read.
		double share = ((Number) (withFeedback ? attitude.getParameters().get(ACCEPTANCE)
				: values.get(ADJUSTMENT))).doubleValue();

		Structure[] preferences = new Structure[experts + 1];
		for (int exp = 0; exp < experts; exp++) {
			DecisionMatrix matrix = new DecisionMatrix(criteria, alternatives);
			// Each expert's preference for a criterion is read from its row 0, one value per
			// alternative, and becomes row crit of that expert's matrix.
			for (int crit = 0; crit < criteria; crit++)
				for (int alt = 0; alt < alternatives; alt++)
					matrix.setValue(crit, alt, gdmp.getPreference(exp, crit).getValue(0, alt));
			preferences[exp] = matrix;
		}
		// The last slot holds the collective, which collective computes from the expert slots
		// only.
		preferences[experts] = collective(preferences);
		double initialDegree = consensusDegree(preferences);

		List<Map<ERoundResult, Object>> rounds = new ArrayList<Map<ERoundResult, Object>>();
		// A do-while, so round 0 runs even when the initial degree already meets the threshold.
		do {
			Map<ERoundResult, Object> round = new EnumMap<ERoundResult, Object>(ERoundResult.class);
			round.put(ERoundResult.pre_preferences, preferences);
			// A new array each round keeps the previous one intact, since it is still held as this
			// round's pre_preferences.
			Structure[] moved = new Structure[experts + 1];
			Structure collective = preferences[experts];
			for (int exp = 0; exp < experts; exp++) {
				// Example: with threshold 0.8, an expert stays in place when its mean distance to
				// the collective is at most 0.2.
				boolean moves = !withFeedback || distance(preferences[exp], collective) > 1 - threshold;
				// An expert that stays keeps the same matrix object, which is then shared between
				// rounds.
				moved[exp] = moves ? toward(preferences[exp], collective, share) : preferences[exp];
			}
			// The collective is not moved; it is recomputed as the mean of the moved experts.
			moved[experts] = collective(moved);
			round.put(ERoundResult.pos_preferences, moved);
			rounds.add(round);
			// Rebinding before the loop test makes the test measure the moved state; with
			// maxRounds 1, exactly one round runs.
			preferences = moved;
		} while (consensusDegree(preferences) < threshold && rounds.size() < maxRounds);

		// The ranking is taken from the final collective; the solution set below keeps every
		// alternative whose score equals the first entry's, so tied alternatives are all included.
		AlternativeRanking[] ranking = AlternativeRanking
				.orderRanking(preferences[experts].createRanking().getAlternativesRanking());
		Map<EResultElements, Object> result = new EnumMap<EResultElements, Object>(EResultElements.class);
		result.put(EResultElements.consensus_model, model.getId());
		result.put(EResultElements.number_of_experts, experts);
		result.put(EResultElements.number_of_alternatives, alternatives);
		result.put(EResultElements.number_of_criteria, criteria);
		result.put(EResultElements.experts, gdmp.getExperts().toArray(new String[experts]));
		result.put(EResultElements.alternatives, gdmp.getAlternatives().toArray(new String[alternatives]));
		result.put(EResultElements.consensus_threshold, threshold);
		result.put(EResultElements.maxround, maxRounds);
		result.put(EResultElements.initial_consensus_degree, initialDegree);
		result.put(EResultElements.consensus_degree_achieved, consensusDegree(preferences));
		result.put(EResultElements.number_of_rounds_required, rounds.size());
		result.put(EResultElements.ranking_of_alternatives, AlternativeRanking.orderedAlternativesRankingToString(ranking));
		// Alternative indices are mapped to the problem's names and joined in ranking order.
		result.put(EResultElements.classification_of_alternatives, Arrays.stream(ranking)
				.map(r -> gdmp.getAlternatives().get(r.getAlternative())).collect(Collectors.joining(", ")));
		result.put(EResultElements.solution_set_of_alternatives, Arrays.stream(ranking)
				.filter(r -> r.getScore() == ranking[0].getScore()).map(AlternativeRanking::getAlternative)
				.toArray(Integer[]::new));
		result.put(EResultElements.preferences, preferences);
		result.put(EResultElements.rounds_results, rounds);
		return result;
	}

	/** The element-wise mean of the experts' structures (all entries but the last). */
	private static Structure collective(Structure[] preferences) {
		// The first expert's matrix supplies the shape; the copy leaves out the last slot, so the
		// collective is never averaged into itself.
		DecisionMatrix first = (DecisionMatrix) preferences[0];
		return first.groupPreferences(preferences.length - 1, first.getColumns(), first.getRows(),
				Arrays.copyOf(preferences, preferences.length - 1));
	}

	/** The mean absolute difference between two same-shaped structures. */
	private static double distance(Structure a, Structure b) {
		Object[][] va = (Object[][]) a.getPreferences(), vb = (Object[][]) b.getPreferences();
		double sum = 0;
		for (int row = 0; row < va.length; row++)
			for (int col = 0; col < va[row].length; col++)
				sum += Math.abs((Double) va[row][col] - (Double) vb[row][col]);
		// Example: two 2x2 matrices that differ by 0.4 in one cell give 0.4 / 4 = 0.1.
		return sum / (va.length * va[0].length);
	}

	/** 1 - the mean distance of the experts to the collective (the last entry). */
	private static double consensusDegree(Structure[] preferences) {
		double sum = 0;
		for (int exp = 0; exp < preferences.length - 1; exp++)
			sum += distance(preferences[exp], preferences[preferences.length - 1]);
		// Example: two experts at distances 0.1 and 0.3 give 1 - 0.4 / 2 = 0.8.
		return 1 - sum / (preferences.length - 1);
	}

	/** The expert's values moved toward the collective's by the given share of their difference. */
	private static Structure toward(Structure expert, Structure collective, double share) {
		DecisionMatrix from = (DecisionMatrix) expert, moved = new DecisionMatrix(from.getRows(), from.getColumns());
		for (int row = 0; row < from.getRows(); row++) {
			for (int col = 0; col < from.getColumns(); col++) {
				double value = (Double) from.getValue(row, col);
				// Example: value 0.2, collective 0.6 and share 0.5 give 0.2 + 0.5 * 0.4 = 0.4; a
				// share of 1 copies the collective, a share of 0 keeps the value.
				moved.setValue(row, col, value + share * ((Double) collective.getValue(row, col) - value));
			}
		}
		return moved;
	}

	// **** Projections: rounds + 1 snapshots (round 0's pre, then each round's pos), each
	// double[dimensions][experts + 1], the collective last. All snapshots share one projection.

	public static List<double[][]> computeRoundsMDS(IASEService aseService, List<?> rounds, Integer experts,
			Integer alternatives, Integer criteria) {
		// The Integer counts are unboxed when passed to project, so none of them may be null.
		return project(rounds, experts, alternatives, criteria, 2, true);
	}

	public static List<double[][]> computeRoundsMDS_3D(IASEService aseService, List<?> rounds, Integer experts,
			Integer alternatives, Integer criteria) {
		return project(rounds, experts, alternatives, criteria, 3, true);
	}

	public static List<double[][]> computeRoundsPCA(IASEService aseService, List<?> rounds, Integer experts,
			Integer alternatives, Integer criteria) {
		return project(rounds, experts, alternatives, criteria, 2, false);
	}

	public static List<double[][]> computeRoundsPCA_3D(IASEService aseService, List<?> rounds, Integer experts,
			Integer alternatives, Integer criteria) {
		return project(rounds, experts, alternatives, criteria, 3, false);
	}

	private static List<double[][]> project(List<?> rounds, int experts, int alternatives, int criteria,
			int dimensions, boolean mds) {
		List<Structure[]> snapshots = new ArrayList<Structure[]>();
		// Round 0's pre array is the starting state, and each round's pos array adds one snapshot,
		// so three rounds give four snapshots.
		snapshots.add((Structure[]) ((Map<?, ?>) rounds.get(0)).get(ERoundResult.pre_preferences));
		for (Object round : rounds)
			snapshots.add((Structure[]) ((Map<?, ?>) round).get(ERoundResult.pos_preferences));
		// One point per expert (and collective) and snapshot: its flattened matrix.
		double[][] points = new double[snapshots.size() * (experts + 1)][criteria * alternatives];
		// Row s * (experts + 1) + p, column crit * alternatives + alt; for example, with 2
		// experts, snapshot 1's collective is row 5.
		for (int s = 0; s < snapshots.size(); s++)
			for (int p = 0; p <= experts; p++)
				for (int crit = 0; crit < criteria; crit++)
					for (int alt = 0; alt < alternatives; alt++)
						points[s * (experts + 1) + p][crit * alternatives + alt] = (Double) snapshots.get(s)[p]
								.getValue(crit, alt);
		// Projecting all snapshots together gives them one coordinate system; projected one by
		// one, their axes could flip or rotate between rounds.
		double[][] coordinates = mds ? mds(points, dimensions) : pca(points, dimensions);
		List<double[][]> projections = new ArrayList<double[][]>();
		for (int s = 0; s < snapshots.size(); s++) {
			// Laid out by dimension, so projection[0] holds every entity's first coordinate and
			// projection[1] its second.
			double[][] projection = new double[dimensions][experts + 1];
			for (int p = 0; p <= experts; p++)
				for (int k = 0; k < dimensions; k++)
					projection[k][p] = coordinates[s * (experts + 1) + p][k];
			projections.add(projection);
		}
		return projections;
	}

	/** Classical (Torgerson) MDS of the points' Euclidean distances: n x dimensions coordinates. */
	private static double[][] mds(double[][] points, int dimensions) {
		int n = points.length;
		// Squared Euclidean distances, their row means and the overall mean are what double
		// centring needs.
		double[][] squared = new double[n][n];
		double[] rowMeans = new double[n];
		double mean = 0;
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				for (int d = 0; d < points[i].length; d++)
					squared[i][j] += (points[i][d] - points[j][d]) * (points[i][d] - points[j][d]);
				// The squared distances are symmetric, so the row means equal the column means and
				// one array serves for both.
				rowMeans[i] += squared[i][j] / n;
			}
			mean += rowMeans[i] / n;
		}
		double[][] centred = new double[n][n];
		// Double centring: B = -1/2 (D - row mean - column mean + overall mean), which gives the
		// Gram matrix of the centred points.
		for (int i = 0; i < n; i++)
			for (int j = 0; j <= i; j++) // exactly symmetric, or the decomposition takes another way
				centred[i][j] = centred[j][i] = -0.5 * (squared[i][j] - rowMeans[i] - rowMeans[j] + mean);
		// B's eigenvectors, scaled by the square roots of their eigenvalues, give coordinates
		// whose distances match the originals as closely as the leading dimensions allow.
		EigenDecomposition eigen = new EigenDecomposition(new Array2DRowRealMatrix(centred, false));
		// Indices sorted by eigenvalue, largest first, so the code does not depend on the order
		// the decomposition returns them in.
		int[] order = descending(eigen.getRealEigenvalues());
		double[][] coordinates = new double[n][dimensions];
		for (int k = 0; k < dimensions; k++) {
			// Small negative eigenvalues from rounding are clamped to 0, which gives a zero
			// coordinate instead of NaN.
			double scale = Math.sqrt(Math.max(eigen.getRealEigenvalue(order[k]), 0));
			for (int i = 0; i < n; i++)
				coordinates[i][k] = eigen.getEigenvector(order[k]).getEntry(i) * scale;
		}
		return coordinates;
	}

	/**
	 * The centred points projected on the leading principal components (the eigenvectors of their
	 * scatter matrix); a dimension beyond the points' own is 0.
	 */
	private static double[][] pca(double[][] points, int dimensions) {
		// There must be at least one point, since points[0] supplies the dimension count.
		int n = points.length, m = points[0].length;
		double[] means = new double[m];
		for (double[] point : points)
			for (int d = 0; d < m; d++)
				means[d] += point[d] / n;
		double[][] centred = new double[n][m];
		for (int i = 0; i < n; i++)
			for (int d = 0; d < m; d++)
				centred[i][d] = points[i][d] - means[d];
		Array2DRowRealMatrix x = new Array2DRowRealMatrix(centred, false);
		// The scatter matrix is m x m, with m being criteria times alternatives; its eigenvectors
		// are the principal axes.
		EigenDecomposition eigen = new EigenDecomposition(x.transpose().multiply(x));
		int[] order = descending(eigen.getRealEigenvalues());
		double[][] coordinates = new double[n][dimensions];
		// With fewer flattened dimensions than requested, for example one criterion and two
		// alternatives shown in 3D, the extra coordinate stays 0.
		for (int k = 0; k < Math.min(dimensions, m); k++)
			for (int i = 0; i < n; i++)
				coordinates[i][k] = eigen.getEigenvector(order[k]).dotProduct(x.getRowVector(i));
		return coordinates;
	}

	private static int[] descending(double[] values) {
		// Indices ordered by value, largest first; for example [1, 3, 2] gives [1, 2, 0].
		return IntStream.range(0, values.length).boxed()
				.sorted((i, j) -> Double.compare(values[j], values[i])).mapToInt(i -> i).toArray();
	}
}
