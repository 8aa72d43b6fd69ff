package brilato.ase;

import java.io.File;

/**
 * A module of the script engine: a script file whose top-level functions are reachable, in every
 * evaluation, as members of an object bound under the module's name.
 */
public class ModuleBinding {

	/**
	 * The file name without ".js", and the name its object is bound under in every scope.
	 */
	private final String name;
	private final File file;
	/**
	 * The file's text, or empty when it could not be read.
	 */
	private final String script;

	public ModuleBinding(String name, File file, String script) {
		this.name = name;
		this.file = file;
		this.script = script;
	}

	public String getName() {
		return name;
	}

	/** The module file that implements this binding. */
	public File getFile() {
		return file;
	}

	public String getScript() {
		return script;
	}
}
