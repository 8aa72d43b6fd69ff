package brilato.consensusmodel.definition;

/**
 * Keys of one round's results: the preferences before and after the round.
 */
public enum ERoundResult {
	pre_preferences, pos_preferences
}
