package brilato.structure;

import brilato.structure.ranking.AbstractDominanceRanking;

/**
 * The preferences of an expert (or of a group) in some structure, such as a decision matrix.
 */
public abstract class Structure {

	/** The value at the given indices, for example (row, column); null when missing. */
	public abstract Object getValue(Object... indices);

	/**
	 * The element-wise mean of the given structures, all shaped like this one; a mean over a missing
	 * value is missing.
	 */
	public abstract Structure groupPreferences(int nStructures, int nAlternatives, int nCriteria, Structure[] structures);

	/** The values as an Object[][], null for a missing value. */
	public abstract Object getPreferences();

	/** [0] the structure id, [1] the preference key of its default module bindings. */
	public abstract String[] getPreferencesKeys();

	public abstract AbstractDominanceRanking createRanking();
}
