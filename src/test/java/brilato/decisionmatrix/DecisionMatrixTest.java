/*
 * Builds a decision matrix by hand and checks the ranking it gives, with ties. Then it reads the
 * Incomplete and Energy sample problems and checks how a missing value is reported and carried
 * into the grouped collective.
 */
package brilato.decisionmatrix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import brilato.consensusmodel.ConsensusEngineTest;
import brilato.gdmp.GDMP;
import brilato.structure.Structure;
import brilato.structure.ranking.AlternativeRanking;

/**
 * Decision matrices: their ranking, and the grouping of a problem's preferences.
 */
public class DecisionMatrixTest {

	@Test
	void rankingByColumnMeansWithTies() {
		// Rows are criteria and columns are alternatives. The score of an alternative is the mean
		// of its column.
		DecisionMatrix matrix = new DecisionMatrix(2, 4);
		double[][] values = { { 0.4, 0.9, 0.6, 0.1 }, { 0.6, 0.5, 0.4, 0.3 } };
		for (int row = 0; row < 2; row++)
			for (int col = 0; col < 4; col++)
				matrix.setValue(row, col, values[row][col]);
		AlternativeRanking[] ordered = AlternativeRanking.orderRanking(matrix.createRanking().getAlternativesRanking());
		// The column means are 0.5, 0.7, 0.5 and 0.2. The ordering puts x2 first, and the stable
		// sort keeps x1 ahead of x3 on their tie at 0.5.
		assertArrayEquals(new int[] { 1, 0, 2, 3 }, Arrays.stream(ordered).mapToInt(AlternativeRanking::getAlternative).toArray());
		assertEquals(0.7, ordered[0].getScore(), 1e-9);
		// The tie between x1 and x3 prints as "=".
		assertEquals("x2 > x1 = x3 > x4", AlternativeRanking.orderedAlternativesRankingToString(ordered));
	}

	@Test
	void problemWithAMissingValueGroupsToAMissingValue() throws Exception {
		GDMP gdmp = GDMP.read(ConsensusEngineTest.file("problems/Incomplete.gdmp"));
		assertEquals("Incomplete", gdmp.getSimpleName());
		assertEquals(3, gdmp.getPreferences().size());
		// Expert 0 has no value in cell (0, 1).
		assertNull(gdmp.getPreference(0, 0).getValue(0, 1));
		// The array-index form of getValue reads the same cells as the two-int form.
		assertEquals(0.6, gdmp.getPreference(1, 0).getValue(new Object[] { 0, 2 }));
		assertTrue(gdmp.hasMissingValues());
		Structure collective = gdmp.getPreference(0, 0).groupPreferences(3, 3, 1,
				gdmp.getPreferences().toArray(new Structure[3]));
		Object[][] values = (Object[][]) collective.getPreferences();
		assertEquals(0.5, (Double) values[0][0], 1e-9);
		// A cell missing for one expert stays missing in the collective, instead of being averaged
		// over the other experts.
		assertNull(values[0][1]);
		assertEquals(19 / 30d, (Double) values[0][2], 1e-9);

		GDMP complete = GDMP.read(ConsensusEngineTest.file("problems/Energy.gdmp"));
		assertFalse(complete.hasMissingValues());
		assertEquals(0.8, complete.getPreference(1, 1).getValue(0, 1));
	}
}
