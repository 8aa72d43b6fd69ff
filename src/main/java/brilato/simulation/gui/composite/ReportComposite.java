package brilato.simulation.gui.composite;

import brilato.ase.Snippet;
import brilato.ase.service.IASEService;
import brilato.birt.service.IBIRTService;
import brilato.simulation.gui.l10n.Messages;

import java.io.File;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows a consistency area chart over the selected simulation's round interval. It uses the same
 * perspective gating and deferred refresh as PreferencesComposite.
 */
public class ReportComposite extends Composite {

	private static final String REPORT_COMPOSITE = "reportComposite";
	private String perspective;
	private boolean active;
	private boolean simulationGroupUpdate;
	private boolean needRefresh;
	private boolean chartCreated;
	/**
	 * Snippet results are text, so an unset round arrives as the word "null" rather than a null
	 * reference.
	 */
	private static final String NULL = "null";
	private static final int MARGIN = 0;
	private static final int SPACING = 0;
	/**
	 * Kept because the chart canvas is created on, and updated through, the parent rather than
	 * this composite.
	 */
	private Composite parent;

	@Inject 
	private EModelService modelService;
	@Inject
	private IStylingEngine engine;
	@Inject
	private IBIRTService birtService;
	@Inject
	private IASEService aseService;
	@Inject
	@Translation
	private Messages messages;

	public ReportComposite(Composite parent, int style) {
		super(parent, style);
		this.parent = parent;
		active = true;
		needRefresh = true;
		simulationGroupUpdate = false;
		chartCreated = false;
	}
	
	@PostConstruct
	private void createContents(MWindow window) {
		discoverPerspective(window);
		GridLayoutFactory.fillDefaults().spacing(SPACING, SPACING).margins(MARGIN, MARGIN).numColumns(1).equalWidth(false).applyTo(this);
		styleComposite();
		
		// The snippet result needs at least four comma-separated fields. Field 2 is the initial
		// round and field 3 the final round, both zero-based.
		String[] info = getSimulationInfo();
		createChart(info);
	}

	/**
	 * Sets the CSS style.
	 */
	private void styleComposite() {
		engine.setClassname(this,REPORT_COMPOSITE);
	}

	/**
	 * Discovers the perspective of the composite.
	 * @param window
	 */
	private void discoverPerspective(MWindow window) {
		MPerspective activePerspective = modelService.getActivePerspective(window);
		perspective = activePerspective.getElementId();
	}

	/**
	 * Evaluates the simulation information snippet and splits its comma separated result.
	 */
	private String[] getSimulationInfo() {
		Snippet simulationInfo = aseService.getSnippets().get(new File(Platform.getInstanceLocation().getURL().getFile(), "scripts/snippets/Get simulation information.script").getAbsolutePath());
		return ((String) aseService.eval(simulationInfo).getResult()).split(",");
	}

	private void createChart(String[] info) {
		String iRound = info[2];
		String fRound = info[3];
		// No chart without an interval. chartCreated stays false, so a later setInput tries to
		// create it again.
		if (validInterval(iRound, fRound)) {
			String[] intervalRounds = createIntervalRounds(iRound, fRound);

			birtService.createAreaChart(messages.consistency_evolution, messages.round_x, messages.consistency, intervalRounds, createMockDataset(intervalRounds.length));
			birtService.createCanvas(parent, SWT.BORDER);
			chartCreated = true;
		}
	}

	/**
	 * One value per round label, each in [0, 1), and different on every call.
	 */
	private double[] createMockDataset(int size) {
		double[] mock = new double[size];
		for (int i = 0; i < size; i++) {
			mock[i] = Math.random();
		}
		return mock;
	}

	/**
	 * True when both rounds are set and the initial round is not after the final round, as a user
	 * may pick them in the two round tables.
	 */
	private boolean validInterval(String iRound, String fRound) {
		return !iRound.equals(NULL) && !fRound.equals(NULL) && Integer.parseInt(iRound) <= Integer.parseInt(fRound);
	}

	/**
	 * Builds the one-based labels of the rounds between the given zero-based rounds, both included.
	 */
	private String[] createIntervalRounds(String iRound, String fRound) {
		// Both rounds must be numeric, and fRound must not be below iRound (validInterval). For
		// example, "2" and "4" give the labels "3", "4", "5".
		int initialRound = Integer.parseInt(iRound);
		int finalRound = Integer.parseInt(fRound);
		String[] interval = new String[(finalRound-initialRound)+1];
		int cont = 0;
		for (int i = initialRound; i <= finalRound; i++) {
			interval[cont] = Integer.toString(i+1);
			cont++;
		}
		return interval;
	}
	
	private void setInput() {
		if (canBeUpdated()) {
			// The chart is created once and afterwards updated in place. The simulation info is
			// reread on every pass.
			if (chartCreated) {
				String[] info = getSimulationInfo();
				updateChart(info);
			} else {
				String[] info = getSimulationInfo();
				createChart(info);
			}
			needRefresh = false;
		} else
			needRefresh = true;
	}

	private void updateChart(String[] info) {
		String iRound = info[2];
		String fRound = info[3];
		// Without an interval the chart keeps the one it shows.
		if (validInterval(iRound, fRound)) {
			String[] intervalRounds = createIntervalRounds(iRound, fRound);
			birtService.updateDataset(intervalRounds, createMockDataset(intervalRounds.length), parent);
		}
	}

	/**
	 * @return true if the composite can be updated
	 */
	public boolean canBeUpdated() {
		if (simulationGroupUpdate || !active)
			return false;
		return true;
	}
	
	/**
	 * Subscribes the topic "SIMULATIONS/SIMULATION_SELECTED_EXPERT".
	 * @param event
	 */
	@Inject
	@Optional
	private void subscribeTopicSimulationExpertsSelectionUpdated(@UIEventTopic("SIMULATIONS/SIMULATION_SELECTED_EXPERT") Map<String,String> event) {
		setInput();
	}

	/**
	 * Subscribes the topic "SIMULATIONS/SIMULATION_INITIAL_ROUND".
	 * @param event
	 */
	@Inject
	@Optional
	private void subscribeTopicSimulationInitialRoundUpdated(@UIEventTopic("SIMULATIONS/SIMULATION_INITIAL_ROUND") Map<String,String> event) {
		setInput();
	}

	/**
	 * Subscribes the topic "SIMULATIONS/SIMULATION_FINAL_ROUND".
	 * @param event
	 */
	@Inject
	@Optional
	private void subscribeTopicSimulationFinalRoundUpdated(@UIEventTopic("SIMULATIONS/SIMULATION_FINAL_ROUND") Map<String,String> event) {
		setInput();
	}
	
	/**
	 * Subscribes the topic "SIMULATIONS/GROUP_UPDATES".
	 * @param event
	 */
	@Inject
	@Optional
	private void subscribeTopicSimulationGroupUpdates(@UIEventTopic("SIMULATIONS/GROUP_UPDATES") Map<String,String> event) {
		// While grouped, updates are deferred; when grouping ends, refresh replays a deferred one.
		simulationGroupUpdate = Boolean.parseBoolean(event.get("grouped"));
		refresh();
	}
	
	/**
	 * Subscribes the selected perspective.
	 * @param event
	 */
	@Inject
	@Optional
	public void subscribeTopicSelectedElement(@UIEventTopic("org/eclipse/e4/ui/model/ui/ElementContainer/selectedElement/*") Map<String, String> event) {
		Object value = event.get("NewValue");
		if (value instanceof MPerspective) {
			final MPerspective perspective = (MPerspective) value;
			String activePerspective = perspective.getElementId();
			// Leaving this composite's perspective blocks updates. Returning to it runs refresh.
			active = activePerspective.equals(this.perspective);
			refresh();
		}
	}

	/**
	 * Refresh the composite if required.
	 */
	private void refresh() {
		// Rebuilds only when an earlier update was skipped.
		if (canBeUpdated() && needRefresh)
			setInput();
	}
}
