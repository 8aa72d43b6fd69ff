package brilato.ase;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a script from lines and variables, and evaluates it; the value of its last line is
 * converted to the output type when one is set.
 */
public abstract class FragmentBuilder {

	/**
	 * Insertion-ordered, so variables are bound in the order first put; putting a name again
	 * replaces its value but keeps its place.
	 */
	protected final Map<String, Object> variables = new LinkedHashMap<>();
	protected final StringBuilder script = new StringBuilder();
	protected String outputType;

	public FragmentBuilder putVariable(String name, Object value) {
		variables.put(name, value);
		return this;
	}

	public FragmentBuilder addLine(String line) {
		// Each line ends with a newline, so two lines never run into one.
		script.append(line).append('\n');
		return this;
	}

	/** The name of the class the result is converted to. */
	public FragmentBuilder setOutputType(String className) {
		outputType = className;
		return this;
	}

	/** A script error is thrown as a RuntimeException. */
	public abstract EvalResult eval();
}
