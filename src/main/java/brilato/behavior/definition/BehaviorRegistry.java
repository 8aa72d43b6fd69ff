/*
 * Wraps one configuration element of the behaviors extension point and reads its attributes and
 * parameter children each time they are asked for, without caching them. getRegistries builds one
 * wrapper per declared element, in the order the extension registry yields them.
 */
package brilato.behavior.definition;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * One behavior declared under the extension point "brilato.simulation.gui.behaviors".
 */
public class BehaviorRegistry {
	private static final String EXTENSION_POINT = "brilato.simulation.gui.behaviors";

	private IConfigurationElement configuration;

	public BehaviorRegistry(IConfigurationElement configuration) {
		this.configuration = configuration;
	}

	public static List<BehaviorRegistry> getRegistries() {
		List<BehaviorRegistry> registries = new ArrayList<BehaviorRegistry>();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT))
			registries.add(new BehaviorRegistry(element));
		return registries;
	}

	public String getId() {
		// Attitudes are matched to a behavior by this id, which their behavior line holds.
		return configuration.getAttribute("id");
	}

	public String getElement(EElements element) {
		// The enum constant's name is the attribute name, so EElements.description reads the
		// description attribute.
		return configuration.getAttribute(element.name());
	}

	public ParameterRegistry getParameterRegistry(String name) {
		// Returns a wrapper for the first parameter child whose name attribute matches, or null
		// when none does.
		for (IConfigurationElement parameter : configuration.getChildren("parameter"))
			if (parameter.getAttribute(EParameterElements.name.name()).equals(name))
				return new ParameterRegistry(parameter);
		return null;
	}

	/** The parameter names, in declared order. */
	public List<String> getParameters() {
		List<String> parameters = new ArrayList<String>();
		for (IConfigurationElement parameter : configuration.getChildren("parameter"))
			parameters.add(parameter.getAttribute(EParameterElements.name.name()));
		return parameters;
	}
}
