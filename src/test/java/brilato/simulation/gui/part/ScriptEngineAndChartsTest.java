/*
 * Tests the script engine service and the parts it feeds: report, chart, metrics and GDMP parts,
 * plus the preferences dialog. Each test runs the simulate command on a sample problem under the
 * Adjustment model, then checks parts re-rendered through the window's part service.
 * Preference-driven behavior is set on the bundle's instance preference node, sometimes with a
 * bundle default removed for the duration of a step. Modal dialogs are handled by onShell, which
 * must be called before the code that opens the dialog. It keeps any failure in the failure field
 * for check() to rethrow once the dialog has returned. logged collects error-level log entries, so
 * a test can assert that a step logged nothing.
 */
package brilato.simulation.gui.part;

import static brilato.simulation.gui.uitest.E4Test.context;
import static brilato.simulation.gui.uitest.E4Test.get;
import static brilato.simulation.gui.uitest.E4Test.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.inject.Inject;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.BundleDefaultsScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;
import org.eclipse.equinox.log.SynchronousLogListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.log.LogLevel;
import org.osgi.service.log.LogReaderService;
import org.swtchart.Chart;

import brilato.ase.FragmentBuilder;
import brilato.ase.Snippet;
import brilato.ase.gui.composite.ModuleBindingsComposite;
import brilato.ase.service.IASEService;
import brilato.consensusmodel.definition.EResultElements;
import brilato.consensusmodel.definition.ERoundResult;
import brilato.consensusmodel.service.IConsensusModelService;
import brilato.decisionmatrix.DecisionMatrix;
import brilato.gdmp.service.IGDMPService;
import brilato.simulation.Simulation;
import brilato.simulation.gui.l10n.Messages;
import brilato.simulation.gui.uitest.OnUIThread;
import brilato.simulation.service.ISimulationService;
import brilato.structure.Structure;

/**
 * The script engine's jobs (report, chart parts, preferences, module bindings, metrics) and its
 * rules, on the sample workspace's scripts. (The GDMP stack element's use of the consistency module
 * is checked by SimulationJobsTest.)
 */
@ExtendWith(OnUIThread.class)
public class ScriptEngineAndChartsTest {

	/**
	 * The two function names, used both as chart titles and as values of the functions
	 * preferences.
	 */
	private static final String DEGREES = "Consensus degree per round", ROUNDS = "Rounds per simulation";

	private final ISimulationService simulations = get(ISimulationService.class);
	private final IASEService ase = get(IASEService.class);
	/**
	 * The instance node of the GUI bundle; tests put keys here and remove them again so later
	 * tests are unaffected.
	 */
	private final IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode("brilato.simulation.gui");
	/**
	 * Set by an onShell timer when a dialog action throws, and read by check() on the same test
	 * instance.
	 */
	private Throwable failure;

	/** The program's messages. */
	static class Texts {
		/**
		 * Filled when ContextInjectionFactory.make builds a Texts object, with the program's
		 * translated messages.
		 */
		@Inject
		@Translation
		Messages messages;
	}

	@Test
	void reportChartsTheChosenRoundInterval() {
		// The report's x axis is expected to show one category per round, labelled 1 to rounds.
		int rounds = rounds(simulate());
		Composite report = (Composite) part("brilato.simulation.report.part").getWidget();
		waitUntil(() -> Arrays.equals(labels(1, rounds), chart(report).getAxisSet().getXAxis(0).getCategorySeries()),
				Duration.ofSeconds(5));
		// Setting the initial round to 1 moves the first label to 2.
		simulations.setInitialRound(1);
		waitUntil(() -> Arrays.equals(labels(2, rounds), chart(report).getAxisSet().getXAxis(0).getCategorySeries()),
				Duration.ofSeconds(5));
		// A cleared final round, or one before the initial round, leaves the chart as it is.
		assertEquals(new ArrayList<>(), logged(() -> {
			simulations.setFinalRound(null);
			simulations.setFinalRound(0);
		}));
		// The labels are still 2 to rounds after both rejected final rounds.
		assertTrue(Arrays.equals(labels(2, rounds), chart(report).getAxisSet().getXAxis(0).getCategorySeries()));
	}

	@Test
	void chartPartsDrawTheFunctionsThePreferencesName() {
		Simulation simulation = simulate();
		// Both parts are made anew so they draw the simulation that was just selected.
		Composite simulationPart = rendered("brilato.simulation.chart.part");
		Composite simulationsPart = rendered("brilato.simulations.chart.part");
		Chart degrees = chart(simulationPart);
		assertEquals(DEGREES, degrees.getTitle().getText());
		// The first series has one y value per round; the last must equal the consensus degree
		// achieved.
		double[] values = degrees.getSeriesSet().getSeries()[0].getYSeries();
		assertEquals(rounds(simulation), values.length);
		assertEquals((Double) simulation.getResult().get(EResultElements.consensus_degree_achieved), values[values.length - 1], 1e-9);

		Chart rounds = chart(simulationsPart);
		assertEquals(ROUNDS, rounds.getTitle().getText());
		values = rounds.getSeriesSet().getSeries()[0].getYSeries();
		// The second chart has one value per simulation on the stack, ending with this
		// simulation's round count.
		assertEquals(simulations.getSimulationStack().size(), values.length);
		assertEquals(((Number) simulation.getResult().get(EResultElements.number_of_rounds_required)).doubleValue(),
				values[values.length - 1]);

		// A second simulation (selected by Simulate), then a change of selection, reach both parts as they stand.
		for (Simulation selected : Arrays.asList(simulate("Hiring"), simulation)) {
			simulations.setSelection(selected);
			values = chart(simulationPart).getSeriesSet().getSeries()[0].getYSeries();
			assertEquals((Double) selected.getResult().get(EResultElements.consensus_degree_achieved), values[values.length - 1], 1e-9);
		}
		// The updates must not add a second chart to the part.
		assertEquals(1, charts(simulationPart).size());
		assertEquals(simulations.getSimulationStack().size(), chart(simulationsPart).getSeriesSet().getSeries()[0].getYSeries().length);

		// A function of the other part draws nothing here.
		preferences.put("simulation.chart.functions", ROUNDS);
		// The finally block removes the preference even when the assertion fails, so later tests
		// see the default.
		try {
			// Renders the part again so that it reads the changed preference.
			assertTrue(charts(rendered("brilato.simulation.chart.part")).isEmpty());
		} finally {
			preferences.remove("simulation.chart.functions");
		}
	}

	@Test
	void preferencesDialogListsBindingsAndFunctionsAndStoresDropsOrRestoresThem() throws Throwable {
		// Seeds the other part's functions so the dialog opens with a non-default selection.
		preferences.put("simulations.chart.functions", ROUNDS);
		// The bindings list is expected as the dialog shows it, using the stored value split on
		// ";".
		String bindings = Arrays.toString(preferences.get("module.bindings", "").split(";"));
		List<String> lists = new ArrayList<>();
		// Scheduled before the dialog opens, because the dialog is modal and the command does not
		// return until it closes.
		onShell(s -> s.getData() instanceof TitleAreaDialog, shell -> {
			// Lists in creation order: module bindings, this part's functions, the other part's
			// functions.
			List<org.eclipse.swt.widgets.List> widgets = find(shell, org.eclipse.swt.widgets.List.class);
			widgets.forEach(l -> lists.add(Arrays.toString(l.getItems()) + Arrays.toString(l.getSelection())));
			// Selecting every function and pressing Apply stores both names joined by ";".
			select(widgets.get(1), true);
			press(shell, 10); // Apply
			assertEquals(DEGREES + ";" + ROUNDS, preferences.get("simulation.chart.functions", null));
			// Deselecting the other part's functions and then pressing Cancel must leave the
			// seeded ROUNDS value, as checked after the dialog closes.
			select(widgets.get(2), false);
			press(shell, 1); // Cancel
		});
		preferencesDialog();
		// Rethrows any assertion that failed inside the dialog.
		check();
		assertEquals(Arrays.asList("[Cost metric, Minimum cost metric, Quality metric, consistency]" + bindings,
				"[" + DEGREES + ", " + ROUNDS + "][" + DEGREES + "]", "[" + DEGREES + ", " + ROUNDS + "][" + ROUNDS + "]"), lists);
		assertEquals(ROUNDS, preferences.get("simulations.chart.functions", null));

		onShell(s -> s.getData() instanceof TitleAreaDialog, shell -> {
			// Restore removes both functions keys.
			press(shell, 7); // Restore
			assertNull(preferences.get("simulation.chart.functions", null));
			assertNull(preferences.get("simulations.chart.functions", null));
			// Deselecting the other part's functions and pressing OK stores an empty value, not a
			// missing one.
			select(find(shell, org.eclipse.swt.widgets.List.class).get(2), false);
			press(shell, 0); // OK
		});
		preferencesDialog();
		check();
		assertEquals("", preferences.get("simulations.chart.functions", null));
		// Removes the empty value so later tests see the default.
		preferences.remove("simulations.chart.functions");
	}

	@Test
	void metricsAndGdmpPartsShowTheirModuleBindings() {
		Composite metrics = (Composite) part(MetricsPart.ID).getWidget();
		// Each binding shows as a name label followed by its script file label.
		assertEquals(Arrays.asList("Cost metric", "Cost metric.js", "Quality metric", "Quality metric.js",
				"Minimum cost metric", "Minimum cost metric.js"), texts(find(metrics, ModuleBindingsComposite.class).get(0)));

		simulate();
		MPart gdmp = part(GDMPPart.ID);
		ModuleBindingsComposite bindings = find((Composite) gdmp.getWidget(), ModuleBindingsComposite.class).get(0);
		assertEquals(Arrays.asList("consistency", "consistency.js"), texts(bindings));
		// An unknown binding name is shown with the not-supported message in place of a script
		// file.
		gdmp.getContext().modify("MODULE_BINDING_NAMES", new String[] { "consistency", "Lost" });
		assertEquals(Arrays.asList("consistency", "consistency.js", "Lost",
				ContextInjectionFactory.make(Texts.class, context()).messages.not_supported), texts(bindings));

		// Without a default for the structure's bindings the part is made anew and follows a new simulation.
		assertEquals(new ArrayList<>(), loggedWithoutDefault("decisionmatrix.module.bindings", () -> {
			Composite part = rendered(GDMPPart.ID);
			simulate("Hiring");
			// The new simulation's part shows no bindings when the structure's bindings have no
			// default.
			assertEquals(new ArrayList<>(), texts(find(part, ModuleBindingsComposite.class).get(0)));
		}));
	}

	@Test
	void metricsButtonShowsTheThreeMetricsOfTheSelectedSimulation() throws Throwable {
		Simulation simulation = simulate();
		Map<EResultElements, Object> result = simulation.getResult();
		// Initial preferences are round 0's pre-preferences; final preferences are the result's.
		Structure[] initial = (Structure[]) ((Map<?, ?>) ((List<?>) result.get(EResultElements.rounds_results)).get(0))
				.get(ERoundResult.pre_preferences);
		Structure[] last = (Structure[]) result.get(EResultElements.preferences);
		double cost = 0, minimum = 0;
		// Sums over every expert but the last. cost adds |initial − final| for each cell, and
		// minimum adds |initial − last expert's final|; initial 0.2 with final 0.5 adds 0.3.
		for (int e = 0; e < last.length - 1; e++) {
			Object[][] a = (Object[][]) initial[e].getPreferences(), b = (Object[][]) last[e].getPreferences(),
					c = (Object[][]) last[last.length - 1].getPreferences();
			for (int i = 0; i < a.length; i++)
				for (int j = 0; j < a[i].length; j++) {
					cost += Math.abs((Double) a[i][j] - (Double) b[i][j]);
					minimum += Math.abs((Double) a[i][j] - (Double) c[i][j]);
				}
		}
		StringBuilder text = new StringBuilder();
		// Both handlers are scheduled before the command runs. The second presses Metrics, and
		// while that message dialog is open the first one reads its labels and closes it.
		onShell(s -> s.getData() instanceof MessageDialog, shell -> {
			// Joins the message dialog's label texts into one string.
			text.append(find(shell, Label.class).stream().map(Label::getText).reduce("", String::concat));
			shell.close();
		});
		// Matches a shell with a parent that is not a message dialog.
		onShell(s -> s.getParent() != null && !(s.getData() instanceof MessageDialog), shell -> { // the SimulationDialog
			find(shell, Button.class).stream().filter(b -> b.getText().equals("Metrics")).findFirst().get()
					.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
			shell.close();
		});
		get(EHandlerService.class).executeHandler(get(ECommandService.class).createCommand("brilato.simulation.command.show_results", null));
		check();
		// Each metric is expected on its own line with four decimals; the quality metric equals
		// the consensus degree achieved.
		assertEquals(String.format("Cost metric: %.4f%nQuality metric: %.4f%nMinimum cost metric: %.4f%n", cost,
				result.get(EResultElements.consensus_degree_achieved), minimum), text.toString());
	}

	@Test
	void fragmentsSeeVariablesServicesAndModulesAndConvertTheirValue() {
		// Cell (1, 1) is never set, so the matrix has one missing cell.
		DecisionMatrix collective = new DecisionMatrix(2, 2);
		collective.setValue(0, 0, 0.5);
		collective.setValue(0, 1, 0.25);
		collective.setValue(1, 0, 1.0);
		// The test expects a missing value only when the row count reaches row 2, which holds the
		// unset cell.
		for (int rows = 1; rows <= 2; rows++) {
			assertEquals(rows == 2, ase.createFragmentBuilder().putVariable("collective", collective).putVariable("row", rows)
					.putVariable("col", 2).addLine("consistency.containsMissingValues(collective, row, col)")
					.setOutputType(Boolean.class.getName()).eval().getResult());
		}
		// The output type decides the result's type: the same sum comes back as an Integer or as
		// the string "3".
		assertEquals(Integer.valueOf(3), fragment("1 + 2").setOutputType(Integer.class.getName()).eval().getResult());
		assertEquals("3", fragment("1 + 2").setOutputType(String.class.getName()).eval().getResult());
		// The simulation service is bound in fragments as the same instance the test holds.
		assertSame(simulations, fragment("simulationService").eval().getResult());
		// A script error is thrown.
		assertThrows(RuntimeException.class, () -> fragment("consistency.noSuchFunction()").eval());
		assertThrows(RuntimeException.class, () -> fragment("if (").eval());
	}

	@Test
	void snippetIsFoundByItsWorkspacePath() {
		// Snippets are keyed by absolute file path under the workspace's scripts folder.
		Snippet snippet = ase.getSnippets().get(new File(Platform.getInstanceLocation().getURL().getFile(),
				"scripts/snippets/Get simulation information.script").getAbsolutePath());
		simulations.setSelection(null);
		// With no selection, each of the snippet's four values prints as null.
		assertEquals("null,null,null,null", ase.eval(snippet).getResult());
		Simulation simulation = simulate();
		simulations.setSelectedExpert(simulation.getGDMP().getExperts().get(1));
		// Expected: time stamp, selected expert, initial round 0 and final round rounds − 1.
		assertEquals(simulation.getTimeStamp() + "," + simulation.getGDMP().getExperts().get(1) + ",0," + (rounds(simulation) - 1),
				ase.eval(snippet).getResult());
	}

	@Test
	void preferencesAddonKeepsKnownModuleBindingsSorted() {
		// The unknown name is expected to be dropped and the rest sorted.
		preferences.put("module.bindings", "zz;Quality metric;consistency;Cost metric");
		assertEquals("Cost metric;Quality metric;consistency", preferences.get("module.bindings", null));
		// An empty value is expected to restore the full default list.
		preferences.put("module.bindings", "");
		assertEquals("Cost metric;Minimum cost metric;Quality metric;consistency", preferences.get("module.bindings", null));
		// Without a bundle default an emptied value stays empty.
		assertEquals(new ArrayList<>(), loggedWithoutDefault("module.bindings", () -> preferences.put("module.bindings", "")));
		assertEquals("", preferences.get("module.bindings", null));
		// Removes the key so later tests see the default again.
		preferences.remove("module.bindings");
	}

	// ---- helpers

	private Simulation simulate() {
		return simulate("Energy");
	}

	/** Simulates the problem with the Adjustment model and configuration; the simulation is selected. */
	private Simulation simulate(String problem) {
		IGDMPService gdmps = get(IGDMPService.class);
		IConsensusModelService models = get(IConsensusModelService.class);
		// findFirst().get() throws when no problem has this simple name.
		gdmps.setSelection(gdmps.getGDMPs().stream().filter(g -> g.getSimpleName().equals(problem)).findFirst().get());
		models.setSelection("Adjustment model");
		models.setConfiguration(models.getConfigurations().stream().filter(c -> c.getSimpleName().equals("Adjustment"))
				.findFirst().get());
		return (Simulation) get(EHandlerService.class)
				.executeHandler(get(ECommandService.class).createCommand("brilato.simulation.command.simulate", null));
	}

	/** The errors logged while code runs (a synchronous listener also hears the event broker's). */
	private static List<String> logged(Runnable code) {
		List<String> logged = new ArrayList<>();
		// The log reader is looked up through this test bundle's context.
		BundleContext bundles = FrameworkUtil.getBundle(ScriptEngineAndChartsTest.class).getBundleContext();
		LogReaderService log = bundles.getService(bundles.getServiceReference(LogReaderService.class));
		// Error-level entries only; a synchronous listener gets them before code.run() returns.
		SynchronousLogListener listener = entry -> {
			if (entry.getLogLevel() == LogLevel.ERROR)
				logged.add(entry.getMessage());
		};
		log.addLogListener(listener);
		try {
			code.run();
		} finally {
			// The listener is removed even when the code throws, so it cannot collect entries from
			// later tests.
			log.removeLogListener(listener);
		}
		return logged;
	}

	/** The errors logged while code runs with no bundle default for this key. */
	private static List<String> loggedWithoutDefault(String key, Runnable code) {
		IEclipsePreferences defaults = BundleDefaultsScope.INSTANCE.getNode("brilato.simulation.gui");
		// Keeps the default so the finally block can put it back.
		String kept = defaults.get(key, null);
		defaults.remove(key);
		try {
			return logged(code);
		} finally {
			defaults.put(key, kept);
		}
	}

	private FragmentBuilder fragment(String line) {
		return ase.createFragmentBuilder().addLine(line);
	}

	private static int rounds(Simulation simulation) {
		// The number of rounds is the size of the rounds results list.
		return ((List<?>) simulation.getResult().get(EResultElements.rounds_results)).size();
	}

	private static String[] labels(int from, int to) {
		// Bounds are inclusive: labels(2, 4) gives "2", "3" and "4".
		String[] labels = new String[to - from + 1];
		for (int i = 0; i < labels.length; i++)
			labels[i] = String.valueOf(from + i);
		return labels;
	}

	/** The window's part service (the application's needs an active window, which a closed dialog may leave unset). */
	private static EPartService parts() {
		return get(MApplication.class).getChildren().get(0).getContext().get(EPartService.class);
	}

	private static MPart part(String id) {
		EPartService partService = parts();
		// VISIBLE shows the part without activating it.
		return partService.showPart(partService.findPart(id), PartState.VISIBLE);
	}

	/** The widget of a part made anew, so that it draws with the present selection and preferences. */
	private static Composite rendered(String id) {
		EPartService partService = parts();
		// Hides the part before showing it, which the helper relies on to get a freshly made
		// widget.
		partService.hidePart(partService.findPart(id));
		return (Composite) part(id).getWidget();
	}

	private static Chart chart(Composite parent) {
		List<Chart> charts = charts(parent);
		// Null when the parent holds no chart.
		return charts.isEmpty() ? null : charts.get(0);
	}

	private static List<Chart> charts(Composite parent) {
		List<Chart> charts = new ArrayList<>();
		// Looks only at direct children, unlike find.
		for (Control child : parent.getChildren())
			if (child instanceof Chart)
				charts.add((Chart) child);
		return charts;
	}

	private static <T> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Matches are not searched further, and the parent itself is never included.
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			else if (child instanceof Composite)
				found.addAll(find((Composite) child, type));
		}
		return found;
	}

	private static List<String> texts(Composite composite) {
		List<String> texts = new ArrayList<>();
		// Label texts in tree order, as the binding assertions compare them.
		find(composite, Label.class).forEach(l -> texts.add(l.getText()));
		return texts;
	}

	private void preferencesDialog() {
		get(EHandlerService.class).executeHandler(get(ECommandService.class)
				.createCommand("brilato.simulation.gui.command.modify_simulation_preferences", null));
	}

	/** Selects all or none of a list's items as a user does. */
	private static void select(org.eclipse.swt.widgets.List list, boolean all) {
		if (all)
			list.selectAll();
		else
			list.deselectAll();
		// SWT sends no event for selectAll or deselectAll called in code, so the listeners are
		// notified explicitly.
		list.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	/** Presses the dialog button with this id. */
	private static void press(Shell shell, int id) {
		// JFace dialogs store each button's id as an Integer in its data, which is how the button
		// is found.
		find(shell, Button.class).stream().filter(b -> Integer.valueOf(id).equals(b.getData())).findFirst().get()
				.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	/**
	 * Once a shell that matches shows (a modal dialog opened by the code that runs next, within 10
	 * seconds), acts on it and closes it if the action left it open; a failure is kept for check().
	 */
	private void onShell(Predicate<Shell> match, Consumer<Shell> action) {
		// Needs the UI thread, which the OnUIThread extension provides.
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 10000;
		// A one-element array lets the lambda refer to itself when it reschedules.
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			for (Shell shell : display.getShells()) {
				// Acts on the first visible shell that matches, then stops polling.
				if (shell.isVisible() && match.test(shell)) {
					try {
						action.accept(shell);
					} catch (Throwable t) {
						// An exception cannot cross the timer callback, so it is kept for check().
						failure = t;
					} finally {
						// Closes the shell when the action did not, so the modal call that opened
						// it returns.
						if (!shell.isDisposed())
							shell.close();
					}
					return;
				}
			}
			// Polls every 50 ms until the deadline; after that it stops without recording
			// anything.
			if (System.currentTimeMillis() < end)
				display.timerExec(50, poll[0]);
		};
		// The first check runs after 50 ms, once the code that opens the dialog has started its
		// modal loop.
		display.timerExec(50, poll[0]);
	}

	/** Rethrows what failed in a dialog. */
	private void check() throws Throwable {
		// Rethrows the stored failure unchanged, so the dialog's assertion message reaches the
		// test report.
		if (failure != null)
			throw failure;
	}
}
