/*
 * GUI tests that run on the UI thread of an E4 workbench with the sample workspace. They drive the
 * services for problems, consensus models, behaviors and simulations, both through their setters
 * and by sending selection events to the parts' tables. Then they check the parts that follow
 * those services: the input stack and its statuses, when the simulate and results commands can
 * run, the simulations table, the round tables, the report chart, and the events fired when
 * another simulation is selected. Each test first sets all five inputs, directly or through
 * simulate, so its outcome does not rest on the selections another test left.
 */
package brilato.simulation.gui.composite;

import static brilato.simulation.gui.uitest.E4Test.context;
import static brilato.simulation.gui.uitest.E4Test.get;
import static brilato.simulation.gui.uitest.E4Test.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledMenuItem;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Widget;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.service.event.EventHandler;
import org.swtchart.Chart;

import brilato.behavior.Attitude;
import brilato.behavior.service.IBehaviorService;
import brilato.consensusmodel.Configuration;
import brilato.consensusmodel.definition.EResultElements;
import brilato.consensusmodel.service.IConsensusModelService;
import brilato.gdmp.GDMP;
import brilato.gdmp.service.IGDMPService;
import brilato.simulation.Simulation;
import brilato.simulation.gui.l10n.Messages;
import brilato.simulation.gui.part.FinalRoundPart;
import brilato.simulation.gui.part.InitialRoundPart;
import brilato.simulation.gui.part.provider.SimulationLabelProvider;
import brilato.simulation.service.ISimulationService;
import brilato.simulation.gui.uitest.OnUIThread;

/**
 * The jobs of choosing the inputs, simulating and following the simulations, on the sample
 * workspace: problems Energy, Hiring, Incomplete (a missing value); configurations Feedback,
 * Adjustment, NoAdjustment (lacks a variable); attitudes Open, Reluctant of behavior Cooperative.
 */
@ExtendWith(OnUIThread.class)
public class SimulationJobsTest {

	/**
	 * The ids under which the sample models and behavior are listed.
	 */
	private static final String FEEDBACK = "Feedback model", ADJUSTMENT = "Adjustment model", BEHAVIOR = "Cooperative";

	/**
	 * The services are looked up from the running application each time a test instance is made.
	 */
	private final IGDMPService gdmps = get(IGDMPService.class);
	private final IConsensusModelService models = get(IConsensusModelService.class);
	private final IBehaviorService behaviors = get(IBehaviorService.class);
	private final ISimulationService simulations = get(ISimulationService.class);

	@Test
	void stackShowsEachInputWithItsStatusAndGoesToItsPart() {
		// With every input cleared, the stack shows one element per input: problem, model,
		// configuration, behavior and attitude.
		inputs(null, null, null, null, null);
		List<StackElement> stack = stack();
		Messages m = stack.get(0).messages;
		// The statuses string has one digit from getStatus per element, in stack order.
		assertEquals("11222", statuses(stack));
		assertEquals(m.no_gdmp_selected, message(stack.get(0)));
		assertEquals(m.no_model_selected, message(stack.get(1)));
		assertEquals("", message(stack.get(2)));

		// Choosing a problem with a missing value keeps status 1, now with the missing-values
		// message.
		click(table("brilato.workspace.problems.part"), "Incomplete");
		assertEquals("Incomplete", selection(stack.get(0)));
		assertEquals(m.gdmp_contains_missing_values, message(stack.get(0)));
		// A problem without preferences counts as one with missing values.
		gdmps.setSelection(new GDMP() {
			@Override
			public String getSimpleName() {
				return "Empty";
			}
		});
		// The stack reacts to the service's selection as it does to a click.
		assertEquals(1, stack.get(0).getStatus());
		click(table("brilato.workspace.problems.part"), "Energy");
		click(table("brilato.workspace.consensusmodels.part"), ADJUSTMENT);
		// The click selects the very GDMP instance the service lists.
		assertSame(gdmp("Energy"), gdmps.getSelection());
		assertEquals("00122", statuses(stack));
		assertEquals(m.no_configuration_selected, message(stack.get(2)));
		Table configurations = table("brilato.workspace.configurations.part");
		// Only the configurations of the selected Adjustment model are listed, so Feedback is
		// absent.
		assertEquals(Arrays.asList("Adjustment", "NoAdjustment"), texts(configurations));
		click(configurations, "NoAdjustment");
		// An invalid configuration leaves the status at 1, with a different message.
		assertEquals("00122", statuses(stack));
		assertEquals(m.invalid_configuration, message(stack.get(2)));
		click(configurations, "Adjustment");
		// The configuration reaches 0, while behavior and attitude stay at 2, as they were with
		// nothing chosen.
		assertEquals("00022", statuses(stack));

		// Another model drops the configuration that is not its own.
		models.setSelection(FEEDBACK);
		// The configuration goes back to 1 and the behavior element now reports 1. The Feedback
		// model needs a behavior, unlike the Adjustment model.
		assertEquals("00112", statuses(stack));
		assertEquals(m.no_behavior_selected, message(stack.get(3)));
		models.setConfiguration(configuration("Feedback"));
		behaviors.setSelection(BEHAVIOR);
		assertEquals("00001", statuses(stack));
		assertEquals(m.no_attitude_selected, message(stack.get(4)));
		// The attitudes listed are those of the selected behavior.
		assertEquals(Arrays.asList("Open", "Reluctant"), texts(table("brilato.workspace.attitudes.part")));
		click(table("brilato.workspace.attitudes.part"), "Reluctant");
		assertEquals("00000", statuses(stack));
		assertEquals(Arrays.asList("Energy", FEEDBACK, "Feedback", BEHAVIOR, "Reluctant"),
				stack.stream().map(SimulationJobsTest::selection).collect(Collectors.toList()));

		// The go-to button brings up the part where the input is chosen.
		EPartService partService = partService();
		// Another part is activated first, so reaching the configurations part shows that the
		// button moved the focus.
		partService.activate(part("brilato.workspace.consensusmodels.part"));
		((ToolBar) ((Composite) stack.get(2).getChildren()[2]).getChildren()[0]).getItem(0)
				.notifyListeners(SWT.Selection, new Event());
		MPart configurationsPart = partService.findPart("brilato.workspace.configurations.part");
		// Activation may complete after the event returns, so the test waits for it for up to five
		// seconds.
		waitUntil(() -> partService.getActivePart() == configurationsPart, Duration.ofSeconds(5));
	}

	@Test
	void simulateRunsReportsItsTimeAndIsDisabledWhileInputsAreIncomplete() {
		ParameterizedCommand simulate = get(ECommandService.class).createCommand("brilato.simulation.gui.command.simulate", null);
		EHandlerService handlers = get(EHandlerService.class);
		inputs(gdmp("Hiring"), ADJUSTMENT, null, null, null);
		// Without a configuration the handler refuses to run.
		assertFalse(handlers.canExecute(simulate));
		models.setConfiguration(configuration("Adjustment"));
		assertTrue(handlers.canExecute(simulate));

		// The handler opens a modal dialog. closingDialog closes it and returns its texts.
		String dialog = closingDialog(() -> handlers.executeHandler(simulate));
		Simulation simulation = simulations.getSelection();
		// The stack keys each simulation by its time stamp, and the new run is the selected one.
		assertSame(simulation, simulations.getSimulationStack().get(simulation.getTimeStamp()));
		assertSame(gdmp("Hiring"), simulation.getGDMP());
		// The dialog reports the run's time stamp to the millisecond.
		assertTrue(dialog.contains(new java.text.SimpleDateFormat("HH:mm:ss.SSS").format(simulation.getTimeStamp())), dialog);
	}

	@Test
	void simulationsListNewestFirstWithTooltipsAndFollowsTheSelectionBothWays() {
		Simulation feedback = simulate(gdmp("Energy"), FEEDBACK, "Feedback", "Open");
		Simulation adjustment = simulate(gdmp("Energy"), ADJUSTMENT, "Adjustment", null);
		Table table = table("brilato.simulation.simulations.part");
		// Rows list the newest simulation first. The run just made is also the table's selected
		// row.
		assertSame(adjustment, table.getItem(0).getData());
		assertSame(feedback, table.getItem(1).getData());
		assertEquals(table.getItemCount(), simulations.getSimulationStack().size());
		assertSame(adjustment, table.getSelection()[0].getData());

		SimulationLabelProvider labels = ContextInjectionFactory.make(SimulationLabelProvider.class, context());
		// The Adjustment run has no attitude and its tooltip has three lines. The Feedback run
		// with an attitude has one line more.
		assertEquals(3, labels.getToolTipText(adjustment).split("\n").length);
		assertEquals(4, labels.getToolTipText(feedback).split("\n").length);

		// Selecting in the service moves the table's selection.
		simulations.setSelection(feedback);
		assertSame(feedback, table.getSelection()[0].getData());
		Cursor cursor = table.getShell().getCursor();
		// Clicking a row selects its simulation in the service.
		click(table, table.getItem(0).getText());
		assertSame(adjustment, simulations.getSelection());
		// The shell must hold the same cursor object after the change as before it.
		assertSame(cursor, table.getShell().getCursor(), "a change makes no new cursor");
	}

	@Test
	void roundTablesFollowTheSelectedSimulationBothWays() {
		Simulation simulation = simulate(gdmp("Energy"), ADJUSTMENT, "Adjustment", null);
		int rounds = rounds(simulation);
		assertTrue(rounds > 1);
		Table initialTable = table("brilato.simulation.round.initial.part");
		Table finalTable = table("brilato.simulation.round.final.part");
		InitialRoundPart initial = (InitialRoundPart) part("brilato.simulation.round.initial.part").getObject();
		FinalRoundPart last = (FinalRoundPart) part("brilato.simulation.round.final.part").getObject();
		// Both round tables list one row per round. The initial part starts at round 0 and the
		// final part at the last round.
		assertEquals(rounds, initialTable.getItemCount());
		assertEquals(rounds, finalTable.getItemCount());
		assertEquals(Integer.valueOf(0), initial.getRound());
		assertEquals(Integer.valueOf(rounds - 1), last.getRound());

		click(initialTable, initialTable.getItem(0).getText());
		// Row 0 holds the last round, so rows run from the newest round down. With 4 rounds, row 0
		// sets round 3.
		assertEquals(Integer.valueOf(rounds - 1), simulations.getInitialRound());
		Cursor cursor = initialTable.getShell().getCursor();
		// Setting the round in the service updates the final round's part.
		simulations.setFinalRound(0);
		assertEquals(Integer.valueOf(0), last.getRound());
		assertSame(cursor, initialTable.getShell().getCursor(), "a change makes no new cursor");
	}

	@Test
	void reportFollowsASelectedSimulationWithFewerRoundsAndLogsNothing() {
		Simulation fewer = simulate(gdmp("Energy"), FEEDBACK, "Feedback", "Open");
		// Hiring with the Adjustment model is selected last, so the final round's table shows its
		// larger number of rounds.
		int rounds = rounds(simulate(gdmp("Hiring"), ADJUSTMENT, "Adjustment", null));
		assertTrue(rounds(fewer) < rounds);
		assertEquals(rounds, table("brilato.simulation.round.final.part").getItemCount());
		MPart report = part("brilato.simulation.report.part");
		List<IStatus> logged = new ArrayList<>();
		// Every status logged while switching simulations is collected, so any logged error fails
		// the test.
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		try {
			// The final round's table drops its last row on the way, inside the group update.
			simulations.setSelection(fewer);
			assertEquals(new ArrayList<>(), logged);
			Chart chart = Arrays.stream(((Composite) report.getWidget()).getChildren()).filter(Chart.class::isInstance)
					.map(Chart.class::cast).findFirst().get();
			// The chart's categories are "1" to the round count of the newly selected simulation.
			assertEquals(IntStream.rangeClosed(1, rounds(fewer)).mapToObj(String::valueOf).collect(Collectors.toList()),
					Arrays.asList(chart.getAxisSet().getXAxis(0).getCategorySeries()));
		} finally {
			Platform.removeLogListener(listener);
			partService().hidePart(report); // the other tests here run without the report
		}
	}

	@Test
	void resultsOpenFromThePopupMenuWithTheSelectedSimulation() {
		Simulation simulation = simulate(gdmp("Hiring"), ADJUSTMENT, "Adjustment", null);
		// The first item of the simulations part's first popup menu carries the results command.
		MHandledMenuItem results = (MHandledMenuItem) part("brilato.simulation.simulations.part").getMenus().get(0)
				.getChildren().get(0);
		ParameterizedCommand command = get(ECommandService.class).createCommand(results.getCommand().getElementId(), null);
		String dialog = closingDialog(() -> get(EHandlerService.class).executeHandler(command));
		assertTrue(dialog.contains(ADJUSTMENT), dialog);
		assertTrue(dialog.contains((String) simulation.getResult().get(EResultElements.ranking_of_alternatives)), dialog);
		assertTrue(dialog.contains("Kim"), dialog);

		// With no simulation selected, the results command cannot run.
		simulations.setSelection(null);
		assertFalse(get(EHandlerService.class).canExecute(command));
	}

	@Test
	void simulateNeedsEveryInput() {
		ParameterizedCommand simulate = get(ECommandService.class).createCommand("brilato.simulation.command.simulate", null);
		EHandlerService handlers = get(EHandlerService.class);
		// Each row sets all five inputs from scratch. The Feedback model also needs a behavior and
		// an attitude, while the Adjustment model does not, and a problem with a missing value
		// never runs.
		Object[][] cases = { // GDMP, model, configuration, behavior, attitude, can execute
				{ null, ADJUSTMENT, "Adjustment", null, null, false },
				{ "Incomplete", ADJUSTMENT, "Adjustment", null, null, false },
				{ "Energy", null, null, null, null, false },
				{ "Energy", ADJUSTMENT, null, null, null, false },
				{ "Energy", ADJUSTMENT, "NoAdjustment", null, null, false },
				{ "Energy", ADJUSTMENT, "Adjustment", null, null, true },
				{ "Energy", FEEDBACK, "Feedback", null, null, false },
				{ "Energy", FEEDBACK, "Feedback", BEHAVIOR, null, false },
				{ "Energy", FEEDBACK, "Feedback", BEHAVIOR, "Open", true } };
		for (Object[] c : cases) {
			// A null name finds nothing and so sets a null input.
			inputs(gdmp((String) c[0]), (String) c[1], configuration((String) c[2]), (String) c[3], attitude((String) c[4]));
			assertEquals(c[5], handlers.canExecute(simulate), Arrays.toString(c));
		}
	}

	@Test
	void selectingASimulationGroupsItsUpdatesAndResetsTheRounds() {
		Simulation simulation = simulate(gdmp("Energy"), ADJUSTMENT, "Adjustment", null);
		simulate(gdmp("Hiring"), ADJUSTMENT, "Adjustment", null);
		// Non-default rounds and chosen names are set first, so the new selection is seen to reset
		// them.
		simulations.setInitialRound(1);
		simulations.setFinalRound(1);
		simulations.setSelectedExpert("Eva");
		simulations.setSelectedAlternative("Kim");
		simulations.setSelectedCriterion("Fit");
		List<String> topics = new ArrayList<>();
		// Records each topic without its SIMULATIONS/ prefix, with the grouped property appended
		// when present.
		EventHandler handler = event -> topics.add(event.getTopic().substring("SIMULATIONS/".length())
				+ (event.getProperty("grouped") != null ? "=" + event.getProperty("grouped") : ""));
		get(IEventBroker.class).subscribe("SIMULATIONS/*", handler);
		// The selection switches from the Hiring run, the last one made, to the Energy run.
		simulations.setSelection(simulation);
		get(IEventBroker.class).unsubscribe(handler);

		// The group starts first and the selection comes next. The group ends last, and the other
		// updates fall between in any order.
		assertEquals("GROUP_UPDATES=true", topics.get(0));
		assertEquals("SELECTION", topics.get(1));
		assertEquals("GROUP_UPDATES=false", topics.get(topics.size() - 1));
		assertTrue(topics.containsAll(Arrays.asList("SIMULATION_INITIAL_ROUND", "SIMULATION_FINAL_ROUND",
				"SIMULATION_SELECTED_EXPERT", "SIMULATION_SELECTED_ALTERNATIVE", "SIMULATION_SELECTED_CRITERION")), topics.toString());
		assertEquals(Integer.valueOf(0), simulations.getInitialRound());
		// The rounds reset to the full span of the new simulation, and the chosen expert,
		// alternative and criterion are cleared.
		assertEquals(Integer.valueOf(rounds(simulation) - 1), simulations.getFinalRound());
		assertNull(simulations.getSelectedExpert());
		assertNull(simulations.getSelectedAlternative());
		assertNull(simulations.getSelectedCriterion());
	}

	// ---- helpers

	private void inputs(GDMP gdmp, String model, Configuration configuration, String behavior, Attitude attitude) {
		// The model is set before its configuration because a model change drops a configuration
		// that is not its own.
		gdmps.setSelection(gdmp);
		models.setSelection(model);
		models.setConfiguration(configuration);
		behaviors.setSelection(behavior);
		behaviors.setAttitude(attitude);
	}

	/** Runs the simulate command's handler on these inputs and returns the simulation it selected. */
	private Simulation simulate(GDMP gdmp, String model, String configuration, String attitude) {
		// A behavior is chosen only when an attitude is given, as the Adjustment model runs
		// without one.
		inputs(gdmp, model, configuration(configuration), attitude != null ? BEHAVIOR : null, attitude(attitude));
		// The handler returns the simulation it created.
		Simulation simulation = (Simulation) get(EHandlerService.class)
				.executeHandler(get(ECommandService.class).createCommand("brilato.simulation.command.simulate", null));
		assertSame(simulation, simulations.getSelection());
		return simulation;
	}

	private static int rounds(Simulation simulation) {
		return ((List<?>) simulation.getResult().get(EResultElements.rounds_results)).size();
	}

	private GDMP gdmp(String name) {
		// Returns null when no name matches, which includes a null name.
		return gdmps.getGDMPs().stream().filter(g -> g.getSimpleName().equals(name)).findFirst().orElse(null);
	}

	private Configuration configuration(String name) {
		return models.getConfigurations().stream().filter(c -> c.getSimpleName().equals(name)).findFirst().orElse(null);
	}

	private Attitude attitude(String name) {
		return behaviors.getAttitudes().stream().filter(a -> a.getSimpleName().equals(name)).findFirst().orElse(null);
	}

	private static EPartService partService() {
		// The part service of the first workbench window.
		return get(MApplication.class).getChildren().get(0).getContext().get(EPartService.class);
	}

	private static MPart part(String id) {
		// Shows the part, creating it if needed, so its widget and object exist.
		return partService().showPart(id, PartState.VISIBLE);
	}

	/** The table of a part, shown first. */
	private static Table table(String partId) {
		// The part's first child is taken as its table.
		return (Table) ((Composite) part(partId).getWidget()).getChildren()[0];
	}

	private static List<StackElement> stack() {
		// Every child of the simulation part is cast to a stack element, one per input.
		return Arrays.stream(((Composite) part("brilato.simulation.part").getWidget()).getChildren())
				.map(StackElement.class::cast).collect(Collectors.toList());
	}

	private static String statuses(List<StackElement> stack) {
		return stack.stream().map(e -> String.valueOf(e.getStatus())).collect(Collectors.joining());
	}

	private static String selection(StackElement element) {
		// Child 1 is a scrolled composite whose label shows the chosen input's name.
		return ((Label) ((ScrolledComposite) element.getChildren()[1]).getContent()).getText();
	}

	private static String message(StackElement element) {
		// Child 2 holds the go-to toolbar first and then the control whose tooltip carries the
		// status message.
		return ((Composite) element.getChildren()[2]).getChildren()[1].getToolTipText();
	}

	private static List<String> texts(Table table) {
		return Arrays.stream(table.getItems()).map(TableItem::getText).collect(Collectors.toList());
	}

	/** Selects the row with this text as a click does. */
	private static void click(Table table, String text) {
		// get throws if no row has this text.
		TableItem item = Arrays.stream(table.getItems()).filter(i -> i.getText().equals(text)).findFirst().get();
		// In SWT, setting a selection from code sends no Selection event, so the event is sent by
		// hand with the row as its item.
		table.setSelection(item);
		Event event = new Event();
		event.item = item;
		table.notifyListeners(SWT.Selection, event);
	}

	/** Runs code that opens a modal dialog; closes the dialog once it shows and returns its texts. */
	private static String closingDialog(Runnable code) {
		Display display = Display.getCurrent();
		StringBuilder texts = new StringBuilder();
		// One-element arrays let the lambdas change the flag and refer to themselves.
		boolean[] done = { false };
		Runnable[] closer = new Runnable[1];
		// Every 100 ms the timer looks for a visible shell with a parent, taken as the dialog. It
		// collects that shell's texts, closes it, and stops rescheduling once one is closed or the
		// code has returned.
		closer[0] = () -> {
			for (Shell shell : display.getShells()) {
				if (shell.getParent() != null && shell.isVisible()) {
					collect(shell, texts);
					shell.close();
					return;
				}
			}
			if (!done[0]) {
				display.timerExec(100, closer[0]);
			}
		};
		display.timerExec(100, closer[0]);
		// Under Xvfb no window manager gives the focus back once a dialog closes: the handlers'
		// active shell comes from the active workbench window.
		((Shell) get(MApplication.class).getChildren().get(0).getWidget()).forceActive();
		// Pending events are dispatched before the code runs, so the focus change takes effect
		// first.
		while (display.readAndDispatch()) {
			// drain
		}
		// The timer keeps firing while the dialog's modal loop blocks this call.
		code.run();
		done[0] = true;
		return texts.toString();
	}

	/**
	 * Walks the widget tree depth first. Labels and shell titles give their text, and tables give
	 * column 1 of each row.
	 */
	private static void collect(Widget widget, StringBuilder texts) {
		if (widget instanceof Shell) {
			texts.append(((Shell) widget).getText()).append('\n');
		} else if (widget instanceof Label) {
			texts.append(((Label) widget).getText()).append('\n');
		} else if (widget instanceof Table) {
			Arrays.stream(((Table) widget).getItems()).forEach(i -> texts.append(i.getText(1)).append('\n'));
		}
		if (widget instanceof Composite) {
			for (Control child : ((Composite) widget).getChildren()) {
				collect(child, texts);
			}
		}
	}
}
