package brilato.behavior;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import brilato.simulation.WorkspaceFiles;

/**
 * The values of a behavior's parameters, read from an .attitude file (lines "key=value":
 * "behavior" names the behavior, every other line is a numeric parameter).
 */
public class Attitude {
	private String simpleName;
	private String behaviorId;
	private Map<String, Object> parameters = new LinkedHashMap<String, Object>();

	public static Attitude read(File file) throws IOException {
		Attitude attitude = new Attitude();
		Map<String, String> lines = WorkspaceFiles.readLines(file);
		// Removed first so the behavior id is not parsed as a number. A file without it leaves the
		// id null.
		attitude.behaviorId = lines.remove("behavior");
		// Every other value must be numeric, or Double.valueOf throws NumberFormatException.
		lines.forEach((name, value) -> attitude.parameters.put(name, Double.valueOf(value)));
		String name = file.getName();
		// Example: "calm.attitude" gives "calm"; a name with no dot throws.
		attitude.simpleName = name.substring(0, name.lastIndexOf('.'));
		return attitude;
	}

	public String getSimpleName() {
		return simpleName;
	}

	public String getBehaviorId() {
		return behaviorId;
	}

	/** Parameter name to value (a Double), in file order. */
	public Map<String, Object> getParameters() {
		return parameters;
	}
}
