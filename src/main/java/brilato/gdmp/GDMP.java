package brilato.gdmp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import brilato.decisionmatrix.DecisionMatrix;
import brilato.simulation.WorkspaceFiles;
import brilato.structure.Structure;

/**
 * A group decision making problem read from a .gdmp file (lines "key=value"): its experts,
 * alternatives, criteria and, for each expert and criterion ("expert.criterion=v1,v2,..."), a
 * 1 x alternatives decision matrix ("?" is a missing value).
 */
public class GDMP {
	private String file;
	private String structure;
	private List<String> experts;
	private List<String> alternatives;
	private List<String> criteria;
	private List<Structure> preferences = new ArrayList<Structure>();

	/**
	 * Expects the keys "structure", "experts", "alternatives", "criteria" and one
	 * "expert.criterion" line for every pair of an expert and a criterion.
	 */
	public static GDMP read(File file) throws IOException {
		Map<String, String> lines = WorkspaceFiles.readLines(file);
		GDMP gdmp = new GDMP();
		gdmp.file = file.getAbsolutePath();
		gdmp.structure = lines.get("structure");
		gdmp.experts = names(lines.get("experts"));
		gdmp.alternatives = names(lines.get("alternatives"));
		gdmp.criteria = names(lines.get("criteria"));
		// Expert-major order, which the index expert * criteria + criterion of getPreference
		// relies on.
		for (String expert : gdmp.experts) {
			for (String criterion : gdmp.criteria) {
				String[] values = lines.get(expert + "." + criterion).split(",");
				// Sized by the alternatives list: a line with more values than alternatives
				// throws, and one with fewer leaves the trailing cells null, which count as
				// missing.
				DecisionMatrix matrix = new DecisionMatrix(1, gdmp.alternatives.size());
				for (int alt = 0; alt < values.length; alt++) {
					String value = values[alt].trim();
					// Anything other than "?" must parse as a double, or NumberFormatException is
					// thrown.
					matrix.setValue(0, alt, value.equals("?") ? null : Double.valueOf(value));
				}
				gdmp.preferences.add(matrix);
			}
		}
		return gdmp;
	}

	private static List<String> names(String list) {
		// Splits on commas with any surrounding spaces: " a , b " gives [a, b]. An empty value
		// gives one empty name, not an empty list. The returned list is fixed-size.
		return Arrays.asList(list.trim().split("\\s*,\\s*"));
	}

	/** The file name without its extension. */
	public String getSimpleName() {
		String name = new File(file).getName();
		// Only the last extension is cut: "a.b.gdmp" gives "a.b".
		return name.substring(0, name.lastIndexOf('.'));
	}

	/** The absolute path of the file. */
	public String getFile() {
		return file;
	}

	public List<String> getExperts() {
		return experts;
	}

	public List<String> getAlternatives() {
		return alternatives;
	}

	public List<String> getCriteria() {
		return criteria;
	}

	/** One structure per expert and criterion, index expert * criteria + criterion. */
	public List<Structure> getPreferences() {
		return preferences;
	}

	public Structure getPreference(int expert, int criterion) {
		return preferences.get(expert * criteria.size() + criterion);
	}

	/** The structure id, "decisionmatrix". */
	public String getStructure() {
		return structure;
	}

	/**
	 * True when any cell of any expert's matrix is null, including cells left empty by a short
	 * line.
	 */
	public boolean hasMissingValues() {
		for (Structure preference : preferences)
			for (Object[] row : (Object[][]) preference.getPreferences())
				if (Arrays.asList(row).contains(null))
					return true;
		return false;
	}
}
