package brilato.ase;

/**
 * A script of the workspace's functions/&lt;category&gt;/ folder, evaluated as a whole.
 */
public class Function {

	/**
	 * The folder name under functions/; with the name it forms the key "category/name".
	 */
	private final String category;
	private final String name;
	private final String script;

	public Function(String category, String name, String script) {
		this.category = category;
		this.name = name;
		this.script = script;
	}

	public String getCategory() {
		return category;
	}

	public String getName() {
		return name;
	}

	public String getScript() {
		return script;
	}
}
