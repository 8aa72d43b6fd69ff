/*
 * Wraps one parameter element of a behavior declaration and reads an attribute named after an enum
 * constant, such as name or description.
 */
package brilato.behavior.definition;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * One parameter declared by a behavior.
 */
public class ParameterRegistry {
	private IConfigurationElement configuration;

	public ParameterRegistry(IConfigurationElement configuration) {
		this.configuration = configuration;
	}

	public String getElement(EParameterElements element) {
		return configuration.getAttribute(element.name());
	}
}
