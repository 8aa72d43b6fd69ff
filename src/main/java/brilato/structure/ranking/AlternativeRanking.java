package brilato.structure.ranking;

import java.util.Arrays;
import java.util.Comparator;

/**
 * An alternative (zero-based index) and its score; a higher score ranks first.
 */
public class AlternativeRanking {
	private int alternative;
	private double score;

	public AlternativeRanking(int alternative, double score) {
		this.alternative = alternative;
		this.score = score;
	}

	public int getAlternative() {
		return alternative;
	}

	public double getScore() {
		return score;
	}

	/** A copy sorted best first; equal scores keep their order. */
	public static AlternativeRanking[] orderRanking(AlternativeRanking[] ranking) {
		// Sorting a clone leaves the caller's array in its given order.
		AlternativeRanking[] ordered = ranking.clone();
		// Arrays.sort on objects is stable, so equal scores keep their input order; reversed puts
		// higher scores first.
		Arrays.sort(ordered, Comparator.comparingDouble(AlternativeRanking::getScore).reversed());
		return ordered;
	}

	/** For example "x2 > x1 = x3" (one-based labels, "=" between equal scores). */
	public static String orderedAlternativesRankingToString(AlternativeRanking[] ranking) {
		StringBuilder text = new StringBuilder();
		// Expects an already ordered array; an empty one gives "".
		for (int i = 0; i < ranking.length; i++) {
			if (i > 0)
				text.append(ranking[i].score == ranking[i - 1].score ? " = " : " > ");
			// Alternatives are zero-based, so index 0 prints as x1.
			text.append("x").append(ranking[i].alternative + 1);
		}
		return text.toString();
	}
}
