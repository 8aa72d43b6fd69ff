/*
 * Runs the workbench's simulation views against one simulation of the Energy problem. The first
 * setup call builds that simulation through the simulate command and keeps it in a static field,
 * so later tests reuse it. Each test shows a part through the window's part service, walks its SWT
 * widget tree with find, and fires synthetic events at it. It then polls with until, since a
 * widget may change only after the event or service call is handled. Expected values are
 * recomputed from the simulation's per-round results and compared with table texts, chart series
 * and exported files. The tests share the simulation service's selection, so setup restores it
 * before every test.
 */
package brilato.simulation.gui.composite;

import static brilato.simulation.gui.uitest.E4Test.context;
import static brilato.simulation.gui.uitest.E4Test.get;
import static brilato.simulation.gui.uitest.E4Test.waitUntil;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.swtchart.Chart;
import org.swtchart.IAxis;
import org.swtchart.ISeries;
import org.swtchart.Range;

import brilato.ase.service.IASEService;
import brilato.behavior.service.IBehaviorService;
import brilato.consensusmodel.ConsensusEngine;
import brilato.consensusmodel.definition.EResultElements;
import brilato.consensusmodel.definition.ERoundResult;
import brilato.consensusmodel.service.IConsensusModelService;
import brilato.gdmp.GDMP;
import brilato.gdmp.service.IGDMPService;
import brilato.simulation.Simulation;
import brilato.simulation.gui.dialog.ExportPreferencesDialog;
import brilato.simulation.gui.l10n.Messages;
import brilato.simulation.gui.part.provider.ESettingElement;
import brilato.simulation.gui.part.provider.SettingFieldValueColumnLabelProvider;
import brilato.simulation.gui.uitest.OnUIThread;
import brilato.simulation.service.ISimulationService;
import brilato.structure.Structure;
import brilato.structure.ranking.AlternativeRanking;

/**
 * The views over a selected simulation, driven through the running workbench with a
 * simulation of Energy (4 experts, 3 alternatives, 2 criteria) under the feedback model.
 */
@ExtendWith(OnUIThread.class)
class SimulationViewsTest {

	/**
	 * Limit handed to waitUntil by every until call in this class.
	 */
	private static final Duration WAIT = Duration.ofSeconds(10);
	/**
	 * Static so that it outlives the per-test instances JUnit creates by default, and the simulate
	 * command runs once per class load; it stays null until the first setup.
	 */
	private static Simulation simulation;

	/**
	 * Resolved from the workbench context when each test instance is constructed.
	 */
	private final ISimulationService service = get(ISimulationService.class);
	private GDMP gdmp;
	/**
	 * One map per round, indexed by round number, taken from the result in setup; preferences()
	 * reads it.
	 */
	private List<Map<ERoundResult, Object>> rounds;

	@BeforeEach
	@SuppressWarnings("unchecked")
	void selectSimulation() {
		// Only the first test pays for the simulation; the problem, model, configuration and
		// behavior chosen below apply to that run only.
		if (simulation == null) {
			IGDMPService gdmps = get(IGDMPService.class);
			// findFirst().get() throws when no problem has that simple name, which fails the
			// setup.
			gdmps.setSelection(gdmps.getGDMPs().stream().filter(g -> g.getSimpleName().equals("Energy")).findFirst().get());
			IConsensusModelService models = get(IConsensusModelService.class);
			models.setSelection("Feedback model");
			models.setConfiguration(models.getConfigurations().stream()
					.filter(c -> c.getSimpleName().equals("Feedback")).findFirst().get());
			IBehaviorService behaviors = get(IBehaviorService.class);
			behaviors.setSelection("Cooperative");
			behaviors.setAttitude(behaviors.getAttitudes().stream()
					.filter(a -> a.getSimpleName().equals("Reluctant")).findFirst().get());
			// The simulate handler's return value is the new simulation, so the cast relies on
			// that handler returning a Simulation.
			simulation = (Simulation) get(EHandlerService.class).executeHandler(
					get(ECommandService.class).createCommand("brilato.simulation.command.simulate", null));
		}
		// The selection is set on every run because the export test clears it and then selects
		// another problem.
		service.setSelection(simulation);
		gdmp = simulation.getGDMP();
		get(IGDMPService.class).setSelection(gdmp);
		// The rounds results are stored untyped in the result map; the unchecked warning of this
		// cast is suppressed on the method.
		rounds = (List<Map<ERoundResult, Object>>) simulation.getResult().get(EResultElements.rounds_results);
		// The tests compare the first round with the last and step the maps through rounds, so a
		// single round would prove nothing.
		assertTrue(rounds.size() > 1, "the simulation needs several rounds");
	}

	@Test
	void gdmpPartListsTheElementsKeepsTheirSelectionsAndDeselects() {
		Composite part = show("brilato.simulation.gdmp.part");
		// The loop below expects the panels in creation order, paired with experts, criteria and
		// alternatives in turn.
		List<ElementPanelComposite> panels = find(part, ElementPanelComposite.class);
		List<List<String>> elements = List.of(gdmp.getExperts(), gdmp.getCriteria(), gdmp.getAlternatives());
		// Short ids shown in column 0: the second row of the expert table reads "e2", with the
		// element's name in column 1.
		String[] prefixes = { "e", "c", "x" };
		for (int i = 0; i < 3; i++) {
			Table table = find(panels.get(i), Table.class).get(0);
			int count = elements.get(i).size();
			// The table may still be empty when the part first shows, so the test waits for one
			// row per element.
			until(() -> table.getItemCount() == count);
			assertEquals(prefixes[i] + "2", table.getItem(1).getText(0));
			assertEquals(elements.get(i).get(1), table.getItem(1).getText(1));
			// A click on a row selects it in the service.
			Event click = new Event();
			// The selection listener gets the row from event.item, so the item must be set for the
			// click to select anything.
			click.item = table.getItem(1);
			table.notifyListeners(SWT.Selection, click);
		}
		assertEquals(List.of(gdmp.getExperts().get(1), gdmp.getCriteria().get(1), gdmp.getAlternatives().get(1)),
				Arrays.asList(service.getSelectedExpert(), service.getSelectedCriterion(), service.getSelectedAlternative()));
		// The service's selection shows in the table.
		service.setSelectedExpert(gdmp.getExperts().get(2));
		Table experts = find(panels.get(0), Table.class).get(0);
		// A selection made through the service must move the expert table's highlight to row 2.
		until(() -> experts.getSelectionIndex() == 2);
		// Each panel's button runs its deselect command.
		for (ElementPanelComposite panel : panels) {
			// Fires the first tool item of the panel's first toolbar.
			find(panel, ToolBar.class).get(0).getItem(0).notifyListeners(SWT.Selection, new Event());
		}
		until(() -> service.getSelectedExpert() == null && service.getSelectedCriterion() == null
				&& service.getSelectedAlternative() == null);
		for (ElementPanelComposite panel : panels) {
			// Each table must also show no selected row, reported by SWT as -1.
			until(() -> find(panel, Table.class).get(0).getSelectionIndex() == -1);
		}
	}

	@Test
	void preferencesCompositeShowsTheStructureOfEachCaseAndAClickSelectsAnAlternative() throws Exception {
		Composite part = show("brilato.simulation.gdmp.part");
		PreferencesComposite composite = find(part, PreferencesComposite.class).get(0);
		// The private messages field is read by reflection so the expected titles use the same
		// localized strings as the composite.
		Messages messages = (Messages) field(composite, "messages");
		// Initial values are the pre-preferences of round 0; final values are the post-preferences
		// of the last round.
		Structure[] initial = preferences(0, ERoundResult.pre_preferences);
		Structure[] last = preferences(rounds.size() - 1, ERoundResult.pos_preferences);
		int experts = gdmp.getExperts().size(), criteria = gdmp.getCriteria().size();
		String e2 = MessageFormat.format(messages.expert_x, "e2");
		String c2 = MessageFormat.format(messages.criterion_x, "c2");
		// {expert, criterion, title, first row's criterion}: a selected criterion leaves its one row.
		Object[][] cases = { { null, null, messages.collective, 0 }, { 1, null, e2, 0 },
				{ null, 1, MessageFormat.format(messages.criterion_x, "c2 - " + messages.collective), 1 }, { 1, 1, e2 + " - " + c2, 1 } };
		// Runs the four combinations of selected expert and criterion in turn, reusing the same
		// composite.
		for (Object[] c : cases) {
			Integer expert = (Integer) c[0];
			int firstRow = (Integer) c[3];
			service.setSelectedExpert(expert == null ? null : gdmp.getExperts().get(expert));
			// Only the null test of c[1] matters here; when a criterion is selected it is always
			// index 1.
			service.setSelectedCriterion(c[1] == null ? null : gdmp.getCriteria().get(1));
			Label title = find(composite, Label.class).get(0);
			// Waits for both the title and the row count to match: every criterion gets a row when
			// no criterion is selected, and only one row otherwise.
			until(() -> title.getText().equals(c[2]) && table(composite).getItemCount() == (c[1] == null ? criteria : 1));
			Table table = table(composite);
			for (int row = 0; row < table.getItemCount(); row++) {
				for (int alt = 0; alt < gdmp.getAlternatives().size(); alt++) {
					// A cell reads "final (initial)"; splitting on " (" gives the final value
					// first and, when present, the initial value with its closing bracket.
					String[] cell = table.getItem(row).getText(alt + 1).split(" \\(");
					double[] expected = new double[2];
					// Index 0 accumulates the expected initial value and index 1 the expected
					// final value.
					for (int round = 0; round < 2; round++) {
						Structure[] structures = round == 0 ? initial : last;
						// The collective is the experts' mean.
						for (int exp = 0; exp < experts; exp++) {
							// With no expert selected every expert adds value/4, giving the mean:
							// 0.2, 0.4, 0.6 and 0.8 give 0.5. A selected expert adds only its own
							// value, divided by 1.
							if (expert == null || expert == exp) {
								// firstRow shifts the structure row: with criterion 1 selected,
								// table row 0 shows structure row 1.
								expected[round] += (Double) structures[exp].getValue(firstRow + row, alt)
										/ (expert == null ? experts : 1);
							}
						}
					}
					String where = Arrays.toString(c) + " row " + row + " x" + (alt + 1);
					// The tolerance allows for values rounded on display.
					assertEquals(expected[1], Double.parseDouble(cell[0]), 0.006, where);
					// A cell without a bracket must match both the final and the initial value.
					assertEquals(expected[0], Double.parseDouble(cell.length > 1 ? cell[1].replace(")", "") : cell[0]),
							0.006, where);
				}
			}
		}
		// A click on a cell of x1 selects that alternative and marks its column.
		until(() -> table(composite).getSize().y > 0);
		Table table = table(composite);
		// Column 1 is the first alternative's column, because column 0 holds the row label.
		Rectangle cell = table.getItem(0).getBounds(1);
		Event click = new Event();
		// The click lands in the middle of that cell, since the MouseDown listener is given only
		// coordinates.
		click.x = cell.x + cell.width / 2;
		click.y = cell.y + cell.height / 2;
		table.notifyListeners(SWT.MouseDown, click);
		until(() -> gdmp.getAlternatives().get(0).equals(service.getSelectedAlternative()));
		// The selected column is marked when x1's cell background differs from x2's in the same
		// row.
		until(() -> !table(composite).getItem(0).getBackground(1).equals(table(composite).getItem(0).getBackground(2)));
	}

	@Test
	void rankingShowsTheFinalRankingWithTheInitialInBrackets() {
		Composite part = show("brilato.simulation.gdmp.part");
		Text text = find(find(part, AlternativesRankingComposite.class).get(0), Text.class).get(0);
		// Uses the last expert, whose ranking the next assertion requires to change.
		int expert = gdmp.getExperts().size() - 1;
		service.setSelectedExpert(gdmp.getExperts().get(expert));
		String initial = ranking(preferences(0, ERoundResult.pre_preferences)[expert]);
		String last = ranking(preferences(rounds.size() - 1, ERoundResult.pos_preferences)[expert]);
		// With equal rankings the bracketed text could not tell initial from final.
		assertNotEquals(initial, last, "the last expert's ranking should move");
		// Expected text is the final ranking, three spaces, then the initial ranking in brackets.
		until(() -> text.getText().equals(last + "   (" + initial + ")"));
	}

	@Test
	void settingsAndResultsShowEveryValueAsText() {
		// Gathers keys from both parts, so the closing check passes when each key appears in
		// either table.
		List<Object> keys = new ArrayList<>();
		for (String id : List.of("brilato.simulation.settings.part", "brilato.simulation.results.part")) {
			Table table = find(show(id), Table.class).get(0);
			until(() -> table.getItemCount() > 0);
			for (TableItem item : table.getItems()) {
				// Each row's data is an entry whose value is itself a key-value entry, the same
				// shape setting() builds.
				Object field = ((Map.Entry<?, ?>) item.getData()).getValue();
				Object key = ((Map.Entry<?, ?>) field).getKey();
				String text = item.getText(1);
				assertFalse(text.isEmpty(), key.toString());
				keys.add(key);
				// Identity comparison is enough because the keys are enum constants.
				if (key == EResultElements.number_of_experts) {
					assertEquals("4", text);
				} else if (key == EResultElements.solution_set_of_alternatives) {
					// One or more of x1 to x3, separated by ", ", since the problem has three
					// alternatives.
					assertTrue(text.matches("x[1-3](, x[1-3])*"), text);
				}
			}
		}
		assertTrue(keys.containsAll(List.of(EResultElements.number_of_experts, EResultElements.solution_set_of_alternatives)));
	}

	@Test
	void valueTextsOfArraysAndOfTheSolutionSet() {
		// Made through injection so that the provider's injected fields are filled from the
		// workbench context.
		SettingFieldValueColumnLabelProvider provider = ContextInjectionFactory
				.make(SettingFieldValueColumnLabelProvider.class, context());
		// Alternative indices 0 and 2 are shown as the 1-based ids x1 and x3.
		assertEquals("x1, x3", provider.getText(setting(EResultElements.solution_set_of_alternatives, new Integer[] { 0, 2 })));
		// An empty solution set gives an empty text.
		assertEquals("", provider.getText(setting(EResultElements.solution_set_of_alternatives, new Integer[0])));
		assertEquals("Ana, Ben", provider.getText(setting(EResultElements.experts, new String[] { "Ana", "Ben" })));
		assertEquals("0.85", provider.getText(setting(EResultElements.consensus_threshold, 0.85)));
		// A configuration setting shows the value of its inner entry.
		assertEquals("Feedback model", provider.getText(
				new SimpleEntry<>(ESettingElement.Configuration, new SimpleEntry<>("Consensus model", "Feedback model"))));
	}

	@Test
	void mapsStepThroughTheRoundsTitledByRoundAndSaveAJpeg() throws Exception {
		// Suffixes of the part ids; those ending in "3d" get the projection check, the others get
		// the zoom check.
		String[] ids = { "mds", "pca", "mds3d", "pca3d" };
		int experts = gdmp.getExperts().size();
		for (String id : ids) {
			Composite part = show("brilato.simulation." + id + ".part");
			Chart chart = find(part, Chart.class).get(0);
			// Returns the first map composite kind found in the part.
			Composite map = findMap(part);
			// Buttons in creation order: the test uses index 2 to step forward and index 0 to go
			// back to the start.
			List<Button> buttons = find(map, Button.class);
			Label title = find(map, Label.class).get(0);
			// Waits for the first snapshot and for the chart to be laid out taller than 50 pixels.
			until(() -> title.getText().endsWith(" - R0A") && chart.getSize().y > 50);
			// Snapshots: round 0 before (R0A) and after (R0B), then each later round after.
			List<String> titles = new ArrayList<>();
			titles.add(title.getText());
			// Steps until the forward button disables at the last snapshot.
			while (buttons.get(2).isEnabled()) {
				buttons.get(2).notifyListeners(SWT.Selection, new Event());
				// Keeps only the round label after the last " - ".
				titles.add(title.getText().replaceAll(".* - ", ""));
				// Every snapshot must draw one series per expert plus one more, not counting
				// series whose id starts with "axis ".
				assertEquals(experts + 1, Arrays.stream(chart.getSeriesSet().getSeries())
						.filter(s -> !s.getId().startsWith("axis ")).count(), id);
			}
			// With 3 rounds the snapshots are R0A, R0B, R1 and R2, which is rounds.size() + 1
			// titles.
			assertEquals(rounds.size() + 1, titles.size(), id);
			assertEquals("R0B", titles.get(1), id);
			assertEquals("R" + (rounds.size() - 1), titles.get(rounds.size()), id);
			if (id.endsWith("3d")) {
				// The oblique projection: (x, y, z) drawn at (x + z/2 cos 45°, y + z/2 sin 45°).
				IASEService ase = get(IASEService.class);
				// Recomputes the coordinates with the same engine call; index rounds.size() is the
				// last snapshot, the one on screen after stepping. The arrays are indexed by
				// coordinate, then by expert.
				double[][] points = (id.startsWith("mds") ? ConsensusEngine.computeRoundsMDS_3D(ase, rounds, experts, 3, 2)
						: ConsensusEngine.computeRoundsPCA_3D(ase, rounds, experts, 3, 2)).get(rounds.size());
				ISeries first = chart.getSeriesSet().getSeries(gdmp.getExperts().get(0));
				// sqrt(0.125) equals 0.5 × cos 45° (about 0.3536), so z is scaled by that before
				// it is added to x and y.
				assertEquals(points[0][0] + points[2][0] * Math.sqrt(0.125), first.getXSeries()[0], 1e-9, id);
				assertEquals(points[1][0] + points[2][0] * Math.sqrt(0.125), first.getYSeries()[0], 1e-9, id);
			}
			if (!id.endsWith("3d")) {
				// One wheel notch zooms in one step, however many rounds were shown.
				IAxis x = chart.getAxisSet().getXAxis(0);
				Range range = x.getRange();
				Event wheel = new Event();
				wheel.count = 1;
				// A single wheel notch on the plot area.
				chart.getPlotArea().notifyListeners(SWT.MouseWheel, wheel);
				Range wheeled = x.getRange();
				// Puts back the range from before the wheel, then zooms once through the axis API;
				// both must give the same upper bound.
				x.setRange(range);
				x.zoomIn();
				assertEquals(x.getRange().upper, wheeled.upper, 1e-9, id);
			}
			// The first button returns the map to its first snapshot.
			buttons.get(0).notifyListeners(SWT.Selection, new Event());
			assertTrue(title.getText().endsWith(" - R0A"), id);
			File jpeg = File.createTempFile(id, ".jpg");
			chart.save(jpeg.getPath(), SWT.IMAGE_JPEG);
			byte[] bytes = Files.readAllBytes(jpeg.toPath());
			// Checks for a non-trivial size and the two start-of-image bytes that open every JPEG
			// file.
			assertTrue(bytes.length > 1000 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8, id);
			jpeg.delete();
		}
	}

	@Test
	void exportPreferencesWritesBothLayoutsAndNeedsASimulation() throws Exception {
		EHandlerService handlers = get(EHandlerService.class);
		ParameterizedCommand export = get(ECommandService.class)
				.createCommand("brilato.consensusmodel.gui.command.modify_consensusmodel_preferences_export", null);
		// The export handler is enabled only while a simulation is selected.
		service.setSelection(null);
		assertFalse(handlers.canExecute(export));
		service.setSelection(simulation);
		assertTrue(handlers.canExecute(export));

		IEclipseContext context = context().createChild();
		// The dialog is parented to the display's first shell.
		context.set(IServiceConstants.ACTIVE_SHELL, Display.getCurrent().getShells()[0]);
		context.set(IStylingEngine.class, null); // its engine is optional
		ExportPreferencesDialog dialog = ContextInjectionFactory.make(ExportPreferencesDialog.class, context);
		// create() builds the shell without open(), so no modal loop blocks this UI-thread test.
		dialog.create();
		assertEquals(((Messages) field(dialog, "messages")).export_preferences, dialog.getShell().getText());
		dialog.close();
		Structure[] last = preferences(rounds.size() - 1, ERoundResult.pos_preferences);
		// Initial: one 1 x alternatives structure per expert and criterion; final: one per expert,
		// named after the simulation's problem whichever problem is selected.
		IGDMPService gdmps = get(IGDMPService.class);
		// Each row holds the private writer's name, the structures to write, the value expected on
		// the checked line, and the GDMP to select first.
		Object[][] layouts = { { "writeInitialPreferences", gdmp.getPreferences().toArray(new Structure[0]), "0.3", gdmp },
				{ "writeFinalPreferences", simulation.getResult().get(EResultElements.preferences),
						String.valueOf(last[1].getValue(1, 2)), gdmps.getGDMPs().stream().filter(g -> g != gdmp).findFirst().get() } };
		for (Object[] layout : layouts) {
			gdmps.setSelection((GDMP) layout[3]);
			File file = File.createTempFile("export", ".txt");
			// The writers are private, so they are reached by reflection.
			Method write = ExportPreferencesDialog.class.getDeclaredMethod((String) layout[0], String.class, Structure[].class);
			write.setAccessible(true);
			write.invoke(dialog, file.getPath(), layout[1]);
			List<String> lines = Files.readAllLines(file.toPath());
			// 4 experts × 2 criteria × 3 alternatives gives 24 entry lines, plus one more line.
			assertEquals(4 * 2 * 3 + 1, lines.size(), (String) layout[0]);
			// The first entry is the first expert, criterion and alternative, colon-separated.
			assertEquals("Ana:Cost:Solar:", lines.get(0).substring(0, 15));
			// Lines run expert, then criterion, then alternative: 6 × 1 + 3 × 1 + 2 = 11 is the
			// second expert, second criterion and third alternative, which matches
			// last[1].getValue(1, 2).
			assertEquals("Ben:Impact:Gas:" + layout[2], lines.get(6 + 3 + 2), (String) layout[0]);
			file.delete();
		}
		// Disposes the child context created for the dialog.
		context.dispose();
	}

	// ****************************************************************************************

	private Structure[] preferences(int round, ERoundResult when) {
		// Cast because round maps hold their values untyped.
		return (Structure[]) rounds.get(round).get(when);
	}

	private static String ranking(Structure structure) {
		// Orders the structure's alternatives ranking and formats it, the same way the ranking
		// text is compared.
		return AlternativeRanking.orderedAlternativesRankingToString(
				AlternativeRanking.orderRanking(structure.createRanking().getAlternativesRanking()));
	}

	private static Map.Entry<?, ?> setting(EResultElements key, Object value) {
		// Wraps a key and value the same way the settings and results tables hold their row data.
		return new SimpleEntry<>(ESettingElement.ProblemElement, new SimpleEntry<>(key, value));
	}

	private static Table table(PreferencesComposite composite) {
		return find(composite, Table.class).get(0);
	}

	private static Composite findMap(Composite part) {
		// Returns the first map composite kind present in the part, or null when there is none.
		for (Class<? extends Composite> c : List.of(MDSComposite.class, PCAComposite.class, MDS3DComposite.class, PCA3DComposite.class)) {
			if (!find(part, c).isEmpty()) {
				return find(part, c).get(0);
			}
		}
		return null;
	}

	private static Composite show(String partId) {
		// Uses the part service of the application's first window.
		EPartService parts = get(MApplication.class).getChildren().get(0).getContext().get(EPartService.class);
		// ACTIVATE creates the part if needed and brings it forward; its widget is the part's root
		// composite.
		return (Composite) parts.showPart(partId, PartState.ACTIVATE).getWidget();
	}

	private static void until(BooleanSupplier condition) {
		waitUntil(condition, WAIT);
	}

	private static Object field(Object object, String name) throws ReflectiveOperationException {
		// getDeclaredField searches only the object's own class, not its superclasses.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/** The controls of a class under root, depth first in creation order. */
	private static <T> List<T> find(Control root, Class<T> type) {
		List<T> found = new ArrayList<>();
		// The root itself counts when it matches.
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		// Disposed composites are skipped, since their children cannot be read.
		if (root instanceof Composite && !root.isDisposed()) {
			for (Control child : ((Composite) root).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}
}
