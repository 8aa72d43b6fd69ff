/*
 * Builds an SWT panel that plots, round by round, the 3D PCA points computed from the results of
 * the simulation selected in the simulation service, with buttons to step through rounds and save
 * the chart as a JPEG. setInput reads the selection, fills expertNames and roundsPCA, then
 * displayRound draws the chosen round through Oblique3DChart and updates the button states and the
 * title. The fields round and roundsPCA are shared by the button listeners and displayRound.
 * Selection events reload the data at once only while this panel's perspective is active;
 * otherwise the reload waits until that perspective is shown again.
 */
package brilato.simulation.gui.composite;

import brilato.ase.service.IASEService;
import brilato.consensusmodel.ConsensusEngine;
import brilato.consensusmodel.definition.EResultElements;
import brilato.simulation.Simulation;
import brilato.simulation.gui.icons.Icons;
import brilato.simulation.gui.l10n.Messages;
import brilato.simulation.service.ISimulationService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;
import org.swtchart.Chart;

public class PCA3DComposite extends Composite {

	/**
	 * CSS class name given to this composite through the styling engine.
	 */
	private static final String PCA_COMPOSITE = "PCAComposite";
	/**
	 * Bundle that ResourceManager loads the button icons from.
	 */
	private static final String PLUGIN_ID = "brilato.simulation.gui";

	private static final int MARGIN = 10;
	private static final int SPACING = 10;

	private Label titleLabel;

	private Chart chart;

	private Simulation simulation;
	/**
	 * One matrix per round, in the list order that round indexes into; empty when no simulation is
	 * selected.
	 */
	private List<double[][]> roundsPCA;
	private String[] expertNames;
	private Button goInitButton;
	private Button goBackButton;
	private Button goNextButton;
	private Button goEndButton;
	private Button saveChartButton;

	/**
	 * Index of the round on display; the button enabled states are what keep it within 0 to
	 * roundsPCA.size() - 1.
	 */
	private int round;
	/**
	 * Id of the perspective that was active when the panel was built, compared against later
	 * perspective switches.
	 */
	private String perspective;
	
	/**
	 * True while the recorded perspective is the active one.
	 */
	private boolean active = true;
	/**
	 * Set when a selection change arrives while inactive, so refresh reloads the data once the
	 * perspective comes back.
	 */
	private boolean needRefresh = true;

	@Inject
	private EModelService modelService;
	@Inject
	private IASEService aseService;
	@Inject @Translation
	private Messages messages;
	@Inject @Translation
	private Icons icons;
	@Inject
	private ISimulationService simulationService;

	@Inject
	private IStylingEngine engine;

	public PCA3DComposite(Composite parent, int style) {
		super(parent, style);
	}

	@PostConstruct
	private void createContents(MWindow window) {

		// Must run before setInput reads the active flag, and it needs the window injected into
		// this method.
		discoverPerspective(window);

		GridLayoutFactory.fillDefaults().spacing(SPACING, SPACING).margins(MARGIN, MARGIN).numColumns(1)
				.equalWidth(false).applyTo(this);

		styleComposite();
		createTitleLabel();
		create3DView();
		createButtons();
		setInput();
	}

	private void discoverPerspective(MWindow window) {
		MPerspective activePerspective = modelService.getActivePerspective(window);
		perspective = activePerspective.getElementId();
	}

	private void styleComposite() {
		engine.setClassname(this, PCA_COMPOSITE);
	}

	private void createTitleLabel() {
		titleLabel = new Label(this, SWT.CENTER);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(titleLabel);
	}

	private void create3DView() {
		Composite view3DControl=new Composite(this, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(view3DControl);
		// The wide bottom margin of 300 pixels keeps the chart's area above the button bar.
		GridLayoutFactory.swtDefaults().numColumns(20).equalWidth(true).extendedMargins(0, 20, 0, 300).applyTo(view3DControl);
		chart = Oblique3DChart.create(view3DControl);
	}
	
	private void createButtons() {
		Composite chartControlButtonsBar = new Composite(this, SWT.NONE);
		GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.BEGINNING).grab(true, false).applyTo(chartControlButtonsBar);
		// Each added button increases the column count
		GridLayoutFactory.swtDefaults().numColumns(0).equalWidth(false).applyTo(chartControlButtonsBar);
		
		/* Chart control buttons */
		addGoInitButton(chartControlButtonsBar);
		addGoBackButton(chartControlButtonsBar);
		addGoNextButton(chartControlButtonsBar);
		addGoEndButton(chartControlButtonsBar);
		addSaveChartButton(chartControlButtonsBar);
	}

	private void addGoInitButton(Composite parent) {
		goInitButton = addButton(parent, icons.start, messages.initial_preferences);
		goInitButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				round = 0;
				displayRound(round);
				titleLabel.redraw();
			}
		});
	}

	private Button addButton(Composite parent, String icon, String text) {
		((GridLayout) parent.getLayout()).numColumns++;
		Button b = new Button(parent, SWT.BORDER);
		b.setImage(ResourceManager.getPluginImage(PLUGIN_ID, icon));
		b.setToolTipText(text);
		return b;
	}
	
	private void addGoBackButton(Composite parent) {
		goBackButton = addButton(parent, icons.back, messages.previous_round);
		goBackButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// No lower bound check here, because the back button is disabled whenever round is
				// 0.
				round--;
				displayRound(round);
				titleLabel.redraw();
			}
		});
	}

	private void addGoNextButton(Composite parent) {
		goNextButton = addButton(parent, icons.next, messages.next_round);
		goNextButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				round++;
				displayRound(round);
				titleLabel.redraw();
			}
		});
	}

	private void addGoEndButton(Composite parent) {
		goEndButton = addButton(parent, icons.end, messages.final_preferences);
		goEndButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// An empty list would give -1 here, but the end button is disabled in that case.
				round = roundsPCA.size() - 1;
				displayRound(round);
				titleLabel.redraw();
			}
		});
	}

	private void addSaveChartButton(Composite parent) {
		saveChartButton = addButton(parent, icons.save_chart, messages.save_image);
		saveChartButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Shell shell = Display.getCurrent().getActiveShell();
				String file = requestFile(shell);
				// FileDialog.open returns null when the user cancels, so nothing is saved then.
				if (validFile(file)) {
					chart.save(file, SWT.IMAGE_JPEG);
					MessageDialog.openInformation(shell, messages.image_saved,
							MessageFormat.format(messages.image_saved_in_file_x, file));
				}
			}
		});
	}

	private String requestFile(Shell shell) {
		FileDialog fileDialog = configRequestFileDialog(shell);
		return fileDialog.open();
	}

	private FileDialog configRequestFileDialog(Shell shell) {
		FileDialog fileDialog = new FileDialog(shell, SWT.SAVE);
		fileDialog.setFilterNames(new String[] { messages.image_files });
		fileDialog.setFilterExtensions(new String[] { messages.image_valid_files });
		return fileDialog;
	}

	/**
	 * Rejects both null, which means a cancelled dialog, and an empty path.
	 */
	private static boolean validFile(String file) {
		if (file == null || file.isEmpty()) {
			return false;
		}
		return true;
	}

	private void displayRound(int round) {
		Oblique3DChart.draw(chart, roundsPCA, round, expertNames, messages.collective);
		modifyChartButtonsStatus(round);
		modifyChartTitle(round);
	}

	private void modifyChartButtonsStatus(int round) {
		// The null check covers any call made before createButtons has built the buttons.
		if (goInitButton != null) {
			// With no simulation every button is disabled; with one, the first two need round > 0
			// and the next two need round < size - 1, so with three rounds and round 2 only back
			// and init are enabled.
			goInitButton.setEnabled(simulation != null && round > 0);
			goBackButton.setEnabled(simulation != null && round > 0);
			goNextButton.setEnabled(simulation != null && round < roundsPCA.size() - 1);
			goEndButton.setEnabled(simulation != null && round < roundsPCA.size() - 1);
			saveChartButton.setEnabled(simulation != null);
		}
	}

	private void modifyChartTitle(int round) {
		String r = "";
		// Round 0 shows as 0A, round 1 as 0B, and every later round n as n - 1, so round 3 is
		// titled R2.
		if (round == 0) {
			r += Integer.toString(round) + "A";
		} else if (round == 1) {
			r += "0B";
		} else {
			r = Integer.toString(round - 1);	
		}

		// Without a simulation the title shows only the base text, with no round suffix.
		if (titleLabel != null) {
			titleLabel.setText(simulation != null
					? MessageFormat.format("{0} - R{1}", messages.preference_visualization, r)
					: messages.preference_visualization);
		}
	}

	/*****************************
	 * Simulation setting
	 */

	private void setInput() {
		// While the panel is hidden the data is not reloaded; the change is only marked for
		// refresh.
		if (active) {
			simulation = simulationService.getSelection();
			round = 0;
			computeExpertNames();
			computeRoundsPCA();
			// Each new selection starts again at the first round.
			displayRound(0);
			needRefresh = false;
		} else {
			needRefresh = true;
		}
	}

	private void computeExpertNames() {
		// The experts entry in the result is cast to String[]; with no simulation the names are an
		// empty array.
		expertNames = simulation != null ? (String[]) simulation.getResult().get(EResultElements.experts)
				: new String[0];
	}

	private void computeRoundsPCA() {
		if (simulation != null) {
			Map<EResultElements, Object> result = simulation.getResult();
			// The result map must hold the count entries as Integer values, because the int casts
			// unbox them.
			roundsPCA = ConsensusEngine.computeRoundsPCA_3D(aseService,
					(List) result.get(EResultElements.rounds_results),
					(int) result.get(EResultElements.number_of_experts),
					(int) result.get(EResultElements.number_of_alternatives),
					(int) result.get(EResultElements.number_of_criteria));
		} else {
			roundsPCA = new ArrayList<double[][]>();
		}
	}
	
	@Inject @Optional
	private void subscribeTopicSimulationSelectionUpdated(
			@UIEventTopic("SIMULATIONS/SELECTION") Map<String, String> event) {
		// The payload is ignored, since the selection is read again from the simulation service.
		setInput();
	}

	@Inject @Optional
	public void subscribeTopicSelectedElement(
			@UIEventTopic("org/eclipse/e4/ui/model/ui/ElementContainer/selectedElement/*") Map<String, String> event) {
		// Only perspective switches are handled here; selection changes in other element
		// containers fail the instanceof check.
		Object value = event.get("NewValue");
		if (value instanceof MPerspective) {
			String activePerspective = ((MPerspective) value).getElementId();
			// Switching to any other perspective makes the panel inactive, so later selection
			// events only set needRefresh.
			active = activePerspective.equals(perspective);
			refresh();
		}
	}
	
	private void refresh() {
		// Reloads only when a selection change was missed, so returning to the perspective does
		// not recompute PCA without need.
		if (active && needRefresh) {
			setInput();
		}
	}
}
