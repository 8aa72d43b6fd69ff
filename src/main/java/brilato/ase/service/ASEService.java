/*
 * Loads the workspace's scripts once after injection and evaluates scripts with Mozilla Rhino.
 * readWorkspace fills three sorted maps, and the getters return them as they are. eval is reached
 * from a snippet or from a fragment builder. Each evaluation builds a fresh top-level scope, so a
 * script's globals do not outlive its evaluation. Module scripts run again on every evaluation, so
 * their top-level code executes each time.
 */
package brilato.ase.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import brilato.ase.EvalResult;
import brilato.ase.FragmentBuilder;
import brilato.ase.Function;
import brilato.ase.ModuleBinding;
import brilato.ase.Snippet;
import brilato.behavior.service.IBehaviorService;
import brilato.birt.service.IBIRTService;
import brilato.consensusmodel.service.IConsensusModelService;
import brilato.gdmp.service.IGDMPService;
import brilato.simulation.service.ISimulationService;

/**
 * The script engine over Rhino. At start it reads the workspace's scripts folder: modules/*.js,
 * functions/&lt;category&gt;/*.js and snippets/*.script. Every evaluation runs in a new scope holding
 * the services and one object per module, whose members are the module's top-level functions.
 */
public class ASEService implements IASEService {

	/**
	 * The global names under which scripts see the services; each service is looked up in the
	 * Eclipse context when an evaluation starts.
	 */
	private static final Map<String, Class<?>> SERVICES = Map.of(
			"simulationService", ISimulationService.class,
			"gdmpService", IGDMPService.class,
			"consensusModelService", IConsensusModelService.class,
			"behaviorService", IBehaviorService.class,
			"birtService", IBIRTService.class);

	/**
	 * TreeMaps keep their keys sorted, so callers iterate modules, functions and snippets
	 * alphabetically.
	 */
	private final Map<String, ModuleBinding> moduleBindings = new TreeMap<>();
	private final Map<String, Function> functions = new TreeMap<>();
	private final Map<String, Snippet> snippets = new TreeMap<>();

	@Inject
	private IEclipseContext context;

	@PostConstruct
	private void readWorkspace() {
		// The workspace location's URL path is used as a file path; the folders below it may be
		// missing, and list returns an empty array for those.
		File scripts = new File(new File(Platform.getInstanceLocation().getURL().getFile()), "scripts");
		for (File file : list(new File(scripts, "modules"), ".js")) {
			String name = name(file, ".js");
			moduleBindings.put(name, new ModuleBinding(name, file, read(file)));
		}
		// An empty extension makes list return subfolders; each subfolder is a category, so
		// functions/stats/mean.js is keyed stats/mean.
		for (File category : list(new File(scripts, "functions"), "")) {
			for (File file : list(category, ".js")) {
				String name = name(file, ".js");
				functions.put(category.getName() + "/" + name, new Function(category.getName(), name, read(file)));
			}
		}
		for (File file : list(new File(scripts, "snippets"), ".script")) {
			snippets.put(file.getAbsolutePath(), new Snippet(read(file)));
		}
	}

	private static File[] list(File folder, String extension) {
		// An empty extension selects directories; any other extension selects entries whose name
		// ends with it.
		File[] files = folder.listFiles(file -> extension.isEmpty() ? file.isDirectory() : file.getName().endsWith(extension));
		// listFiles gives null for a missing or unreadable folder; sorting replaces the platform's
		// unspecified order with name order.
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	private static String name(File file, String extension) {
		// Strips the extension by its length, so report.js with .js gives report.
		return file.getName().substring(0, file.getName().length() - extension.length());
	}

	private static String read(File file) {
		try {
			return Files.readString(file.toPath());
		} catch (IOException e) {
			// An unreadable script is kept empty.
			e.printStackTrace();
			return "";
		}
	}

	@Override
	public Map<String, ModuleBinding> getModuleBindings() {
		return moduleBindings;
	}

	@Override
	public Map<String, Function> getFunctions() {
		return functions;
	}

	@Override
	public Map<String, Snippet> getSnippets() {
		return snippets;
	}

	@Override
	public EvalResult eval(Snippet snippet) {
		// A snippet has no variables and no output type, so its result is converted to Object.
		return eval(snippet.getScript(), Collections.emptyMap(), null);
	}

	@Override
	public FragmentBuilder createFragmentBuilder() {
		return new FragmentBuilder() {
			@Override
			public EvalResult eval() {
				// Reads the builder's fields when eval is called, so lines and variables added
				// before that call are included.
				return ASEService.this.eval(script.toString(), variables, outputType);
			}
		};
	}

	/**
	 * Runs the script in a new scope with the services, the modules and the variables; a script
	 * error is thrown as Rhino's RuntimeException.
	 */
	private EvalResult eval(String script, Map<String, Object> variables, String outputType) {
		// Context.enter binds a Rhino context to the current thread; the exit in finally must pair
		// with it even when evaluation throws.
		Context cx = Context.enter();
		try {
			cx.setLanguageVersion(Context.VERSION_ES6);
			cx.setApplicationClassLoader(getClass().getClassLoader());
			// Java strings and numbers handed back to scripts arrive as script primitives rather
			// than wrapped Java objects.
			cx.getWrapFactory().setJavaPrimitiveWrap(false);
			ScriptableObject scope = cx.initStandardObjects();
			// The services are fetched from the injected context on each evaluation, so a later
			// change in the context is seen by the next script.
			SERVICES.forEach((name, type) -> ScriptableObject.putProperty(scope, name, Context.javaToJS(context.get(type), scope)));
			for (ModuleBinding module : moduleBindings.values()) {
				// Each module runs in its own top-level object whose prototype is the global
				// scope. Its top-level declarations become that object's members, while it can
				// still read the standard objects and the services; this is what lets a script
				// call moduleName.fn().
				Scriptable object = cx.newObject(scope);
				object.setPrototype(scope);
				object.setParentScope(null);
				cx.evaluateString(object, module.getScript(), module.getFile().getName(), 1, null);
				// A module is bound after its own script runs, so a later module in name order can
				// use earlier ones while it loads, and a module named like a service replaces that
				// service.
				scope.put(module.getName(), scope, object);
			}
			// Variables are put last, so a variable overrides a service or module of the same
			// name.
			variables.forEach((name, value) -> ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope)));
			Object result = cx.evaluateString(scope, script, "fragment", 1, null);
			// The output class is loaded through this class's loader; an unknown name leaves as
			// IllegalArgumentException.
			Class<?> type = outputType != null ? Class.forName(outputType, true, getClass().getClassLoader()) : Object.class;
			// An undefined result, such as from a script ending in a declaration, becomes null
			// instead of being converted.
			return new EvalResult(result instanceof org.mozilla.javascript.Undefined ? null : Context.jsToJava(result, type));
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		} finally {
			Context.exit();
		}
	}
}
