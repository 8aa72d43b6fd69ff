package brilato.structure.ranking;

/**
 * The alternatives of a structure, each with its score.
 */
public abstract class AbstractDominanceRanking {

	/**
	 * AlternativeRanking.orderRanking gives these best first without changing this array.
	 */
	public abstract AlternativeRanking[] getAlternativesRanking();
}
