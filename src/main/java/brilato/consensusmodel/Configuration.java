package brilato.consensusmodel;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import brilato.consensusmodel.definition.ConsensusModelRegistry;
import brilato.simulation.WorkspaceFiles;

/**
 * The values of a consensus model's variables, read from a .configuration file (lines "key=value":
 * "model" names the model, every other line is a variable).
 */
public class Configuration {
	private String simpleName;
	private String modelId;
	private Map<String, Object> values = new LinkedHashMap<String, Object>();

	public static Configuration read(File file) throws IOException {
		Configuration configuration = new Configuration();
		Map<String, String> lines = WorkspaceFiles.readLines(file);
		// Removed before conversion, so the model id stays text and is never a variable. When it
		// is absent, the id is null.
		configuration.modelId = lines.remove("model");
		lines.forEach((name, value) -> configuration.values.put(name, toValue(value)));
		String name = file.getName();
		// A file name with no dot throws.
		configuration.simpleName = name.substring(0, name.lastIndexOf('.'));
		return configuration;
	}

	/** An Integer for a whole number, else a Double, else the text. */
	private static Object toValue(String text) {
		try {
			return Integer.valueOf(text);
		} catch (NumberFormatException e) {
			try {
				return Double.valueOf(text);
			} catch (NumberFormatException e2) {
				return text;
			}
		}
	}

	public String getSimpleName() {
		return simpleName;
	}

	public String getModelId() {
		return modelId;
	}

	/** Variable name to value, in file order. */
	public Map<String, Object> getValues() {
		return values;
	}

	/** True when it belongs to the model and holds a value for each of its variables. */
	public boolean isValid(ConsensusModelRegistry model) {
		// Extra variables in the file are allowed; one missing variable makes it invalid.
		return model.getId().equals(modelId) && values.keySet().containsAll(model.getVariables());
	}
}
