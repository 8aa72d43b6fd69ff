/*
 * Wraps one "variable" configuration element of a consensus model declaration and reads its
 * attributes by the names of the EVariableElements constants.
 */
package brilato.consensusmodel.variable.definition;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * One variable declared by a consensus model.
 */
public class VariableRegistry {
	private IConfigurationElement configuration;

	public VariableRegistry(IConfigurationElement configuration) {
		this.configuration = configuration;
	}

	public String getElement(EVariableElements element) {
		return configuration.getAttribute(element.name());
	}
}
