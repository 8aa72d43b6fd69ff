/*
 * Wraps one configuration element contributed to the consensus models extension point and reads
 * its attributes and its "variable" children. getRegistries builds one wrapper per contributed
 * element, in the order the extension registry returns them. getVariables and getVariableRegistry
 * both walk the same "variable" children and match them by their name attribute.
 */
package brilato.consensusmodel.definition;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

import brilato.consensusmodel.variable.definition.EVariableElements;
import brilato.consensusmodel.variable.definition.VariableRegistry;

/**
 * One consensus model declared under the extension point "brilato.simulation.gui.consensusmodels".
 */
public class ConsensusModelRegistry {
	private static final String EXTENSION_POINT = "brilato.simulation.gui.consensusmodels";

	private IConfigurationElement configuration;

	public ConsensusModelRegistry(IConfigurationElement configuration) {
		this.configuration = configuration;
	}

	public static List<ConsensusModelRegistry> getRegistries() {
		List<ConsensusModelRegistry> registries = new ArrayList<ConsensusModelRegistry>();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT))
			registries.add(new ConsensusModelRegistry(element));
		return registries;
	}

	public String getId() {
		return configuration.getAttribute("id");
	}

	/**
	 * Reads the attribute whose key is the constant's name, for example WithFeedback; it is null
	 * when the declaration leaves that attribute out.
	 */
	public String getElement(EElements element) {
		return configuration.getAttribute(element.name());
	}

	public IConfigurationElement getConfiguration() {
		return configuration;
	}

	/**
	 * Returns a new wrapper for the first variable whose name attribute equals the given name, or
	 * null when none matches.
	 */
	public VariableRegistry getVariableRegistry(String name) {
		for (IConfigurationElement variable : configuration.getChildren("variable"))
			if (variable.getAttribute(EVariableElements.name.name()).equals(name))
				return new VariableRegistry(variable);
		return null;
	}

	/** The variable names, in declared order. */
	public List<String> getVariables() {
		List<String> variables = new ArrayList<String>();
		for (IConfigurationElement variable : configuration.getChildren("variable"))
			variables.add(variable.getAttribute(EVariableElements.name.name()));
		return variables;
	}
}
