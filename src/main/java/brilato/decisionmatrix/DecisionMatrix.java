/*
 * Holds a rows-by-columns grid of nullable Double values and combines several grids of the same
 * shape into a group grid by averaging them cell by cell.
 */
package brilato.decisionmatrix;

import brilato.structure.Structure;
import brilato.structure.ranking.AbstractDominanceRanking;

/**
 * Rows (criteria) by columns (alternatives) of Double values; null is a missing value.
 */
public class DecisionMatrix extends Structure {
	private Double[][] values;

	public DecisionMatrix(int rows, int cols) {
		values = new Double[rows][cols];
	}

	public int getRows() {
		return values.length;
	}

	public int getColumns() {
		// Takes the width from the first row, so the matrix needs at least one row.
		return values[0].length;
	}

	public void setValue(int row, int col, Object value) {
		values[row][col] = (Double) value;
	}

	@Override
	public Object getValue(Object... indices) {
		return values[(Integer) indices[0]][(Integer) indices[1]];
	}

	@Override
	public Structure groupPreferences(int nStructures, int nAlternatives, int nCriteria, Structure[] structures) {
		DecisionMatrix first = (DecisionMatrix) structures[0];
		DecisionMatrix group = new DecisionMatrix(first.getRows(), first.getColumns());
		for (int row = 0; row < first.getRows(); row++) {
			for (int col = 0; col < first.getColumns(); col++) {
				// The group's shape comes from the first structure. Each cell is the mean over the
				// first nStructures structures, and a null in any of them makes the cell null. For
				// example, 2 and 4 with nStructures 2 give 3.0, while 2, null and 4 give null.
				Double sum = 0d;
				// The loop stops as soon as sum turns null, so any later structures are not read
				// for that cell.
				for (int s = 0; s < nStructures && sum != null; s++) {
					Double value = (Double) structures[s].getValue(row, col);
					sum = value == null ? null : sum + value;
				}
				group.values[row][col] = sum == null ? null : sum / nStructures;
			}
		}
		return group;
	}

	@Override
	public Object getPreferences() {
		return values;
	}

	@Override
	public String[] getPreferencesKeys() {
		return new String[] { "decisionmatrix", "decisionmatrix.module.bindings" };
	}

	@Override
	public AbstractDominanceRanking createRanking() {
		return new DecisionMatrixRanking(this);
	}
}
