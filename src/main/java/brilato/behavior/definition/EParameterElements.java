package brilato.behavior.definition;

/**
 * Attributes of a behavior's parameter declaration.
 */
public enum EParameterElements {
	/**
	 * Each constant's name is the attribute name that ParameterRegistry.getElement reads.
	 */
	name, description
}
