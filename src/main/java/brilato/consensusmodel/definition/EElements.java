package brilato.consensusmodel.definition;

/**
 * Attributes of a consensus model declaration.
 */
public enum EElements {
	/**
	 * Each constant's name is the attribute read; renaming one changes the lookup.
	 */
	Information, WithFeedback
}
