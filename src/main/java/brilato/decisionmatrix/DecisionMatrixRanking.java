/*
 * Builds, once at construction, one AlternativeRanking per column of a decision matrix, each
 * scored by its column mean. For example, a column of 2, 4 and 9 scores 5.0.
 */
package brilato.decisionmatrix;

import brilato.structure.ranking.AbstractDominanceRanking;
import brilato.structure.ranking.AlternativeRanking;

/**
 * Scores each alternative (column) of a decision matrix by the mean of its column.
 */
public class DecisionMatrixRanking extends AbstractDominanceRanking {
	private AlternativeRanking[] ranking;

	public DecisionMatrixRanking(DecisionMatrix matrix) {
		ranking = new AlternativeRanking[matrix.getColumns()];
		for (int col = 0; col < matrix.getColumns(); col++) {
			double sum = 0;
			// Each cell is unboxed, so the matrix must hold no null values.
			for (int row = 0; row < matrix.getRows(); row++)
				sum += (Double) matrix.getValue(row, col);
			ranking[col] = new AlternativeRanking(col, sum / matrix.getRows());
		}
	}

	@Override
	public AlternativeRanking[] getAlternativesRanking() {
		return ranking;
	}
}
