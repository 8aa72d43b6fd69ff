package brilato.behavior.definition;

/**
 * Attributes of a behavior declaration.
 */
public enum EElements {
	/**
	 * Each constant's name is the attribute name that BehaviorRegistry.getElement reads.
	 */
	description
}
