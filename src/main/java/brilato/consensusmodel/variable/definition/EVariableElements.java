package brilato.consensusmodel.variable.definition;

/**
 * Attributes of a consensus model's variable declaration.
 */
public enum EVariableElements {
	/**
	 * Each constant's name is the attribute name looked up, as name.name() shows.
	 */
	name, description
}
