package brilato.ase;

/**
 * A script of the workspace's snippets/ folder; its value is the value of its last statement.
 */
public class Snippet {

	/**
	 * Read once at start; later edits to the file are not seen.
	 */
	private final String script;

	public Snippet(String script) {
		this.script = script;
	}

	public String getScript() {
		return script;
	}
}
