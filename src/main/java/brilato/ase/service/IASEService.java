package brilato.ase.service;

import java.util.Map;

import brilato.ase.EvalResult;
import brilato.ase.FragmentBuilder;
import brilato.ase.Function;
import brilato.ase.ModuleBinding;
import brilato.ase.Snippet;

/**
 * The script engine: the workspace's module bindings, functions and snippets, and evaluations.
 */
public interface IASEService {

	/** By name. */
	Map<String, ModuleBinding> getModuleBindings();

	/** By category and name, "category/name". */
	Map<String, Function> getFunctions();

	/** By the snippet file's absolute path. */
	Map<String, Snippet> getSnippets();

	/**
	 * No variables are bound, and the value is not converted to a given type.
	 */
	EvalResult eval(Snippet snippet);

	/**
	 * A new builder on each call; its eval runs the lines added so far.
	 */
	FragmentBuilder createFragmentBuilder();
}
