/*
 * Plots, for the simulation selected in the simulation service, each expert's preference and the
 * collective preference as dots in a two-coordinate plane, one round at a time, using the
 * per-round coordinates returned by ConsensusEngine.computeRoundsPCA. After injection,
 * createContents builds the title, chart and button bar, then setInput loads the selection,
 * computes names, coordinates and a symmetric axis range, and draws the first round through
 * displayRound. The navigation buttons change the shared round index and call displayRound again,
 * and a save button writes the chart to a JPEG file. A selection event reloads the data, but only
 * while this composite's perspective is active; otherwise needRefresh marks the reload as pending
 * and refresh performs it once the perspective returns.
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
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;
import org.swtchart.Chart;
import org.swtchart.IAxis;
import org.swtchart.ILineSeries;
import org.swtchart.ISeries;
import org.swtchart.LineStyle;
import org.swtchart.Range;

public class PCAComposite extends Composite {
	/**
	 * CSS class name set on this composite so the styling engine's theme rules can target it.
	 */
	private static final String PCA_COMPOSITE = "PCAComposite"; //$NON-NLS-1$
	private static final String PLUGIN_ID = "brilato.simulation.gui"; //$NON-NLS-1$
	private static final int FONT_SIZE = 9;
	private static final int MARGIN = 10;
	private static final int SPACING = 10;
	/**
	 * X and Y index the first dimension of each round's array: row X holds horizontal coordinates
	 * and row Y vertical ones, one column per dot.
	 */
	private static final int X = 0;
	private static final int Y = 1;

	private Label titleLabel;

	private Chart chart;
	/**
	 * Half-width of the symmetric range that setChartAxis applies to every axis.
	 */
	private double axesRange;

	private Simulation simulation;

	/**
	 * One array per round, indexed by round; columns 0 to n-1 are experts in expertNames order and
	 * column n is the collective preference.
	 */
	private List<double[][]> roundsPCA;
	private String[] expertNames;
	private Button goInitButton;
	private Button goBackButton;
	private Button goNextButton;
	private Button goEndButton;
	private Button saveChartButton;
	/**
	 * Index into roundsPCA of the round on screen; the button handlers change it before calling
	 * displayRound.
	 */
	private int round;
	/**
	 * Element id of the perspective that was active at creation, compared with later perspective
	 * switches to set active.
	 */
	private String perspective;
	private boolean active = true;
	/**
	 * Set when a selection update arrives while inactive, so refresh knows a reload was skipped.
	 */
	private boolean needRefresh = true;
	/**
	 * Pixel centre of the dot nearest the last hover, painted only while highlight is true.
	 */
	private int highlightX;
	private int highlightY;
	private boolean highlight;
	/** The plot area's listeners are added with the first round drawn, and only then. */
	private boolean plotAreaListenersAdded;

	@Inject
	private EModelService modelService;
	@Inject
	private IASEService aseService;
	@Inject
	@Translation
	private Messages messages;
	@Inject
	@Translation
	private Icons icons;
	@Inject
	private ISimulationService simulationService;

	@Inject
	private IStylingEngine engine;


	public PCAComposite(Composite parent, int style) {
		super(parent, style);

	}

	/**
	 * Runs after field injection, so the services, messages and icons used below are available;
	 * setInput goes last because it needs the chart, title and buttons.
	 */
	@PostConstruct
	private void createContents(MWindow window) {
		discoverPerspective(window);
		//Composite Layout
		GridLayoutFactory.fillDefaults().spacing(SPACING, SPACING).margins(MARGIN, MARGIN).numColumns(1).equalWidth(false).applyTo(this);

		styleComposite();
		createTitleLabel();
		createChart();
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

	private void createChart() {
		chart = new Chart(this, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(chart);
		// set titles
		chart.getTitle().setText(""); //$NON-NLS-1$
		chart.getAxisSet().getXAxis(0).getTitle().setText(""); //$NON-NLS-1$
		chart.getAxisSet().getYAxis(0).getTitle().setText(""); //$NON-NLS-1$

		// legend
		chart.getLegend().setPosition(SWT.BOTTOM);
	}

	private void createButtons() {
		Composite chartControlButtonsBar = new Composite(this, SWT.NONE);
		GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.BEGINNING).grab(true, false).applyTo(chartControlButtonsBar);
		// Starts with zero columns; addButton adds one per button, so all five buttons sit in a
		// single row.
		GridLayoutFactory.swtDefaults().numColumns(0).equalWidth(false).applyTo(chartControlButtonsBar);

		addGoInitButton(chartControlButtonsBar);
		addGoBackButton(chartControlButtonsBar);
		addGoNextButton(chartControlButtonsBar);
		addGoEndButton(chartControlButtonsBar);
		addSaveChartButton(chartControlButtonsBar);
	}

	private void addGoInitButton(Composite parent) {
		goInitButton = addButton(parent, icons.start, messages.initial_preferences);
		goInitButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The handlers do no bounds checks of their own; modifyChartButtonsStatus disables
				// each button whenever its move would leave the range of rounds.
				round = 0;
				displayRound(round);
				chart.redraw();
				titleLabel.redraw();
			}
		});

	}

	private Button addButton(Composite parent, String icon, String text) {
		// Add a column to the bar and a button with the given icon and tooltip
		((GridLayout)parent.getLayout()).numColumns++;
		Button b = new Button(parent, SWT.BORDER);
		b.setImage(ResourceManager.getPluginImage(PLUGIN_ID, icon));
		b.setToolTipText(text);
		return b;
	}

	private void addGoBackButton(Composite parent) {
		goBackButton = addButton(parent, icons.back, messages.previous_round);
		goBackButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				round--;
				displayRound(round);
				chart.redraw();
				titleLabel.redraw();
			}
		});

	}

	private void addGoNextButton(Composite parent) {
		goNextButton = addButton(parent, icons.next, messages.next_round);
		goNextButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				round++;
				displayRound(round);
				chart.redraw();
				titleLabel.redraw();
			}
		});

	}

	private void addGoEndButton(Composite parent) {
		goEndButton = addButton(parent, icons.end, messages.final_preferences);

		goEndButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				round = roundsPCA.size() - 1;

				displayRound(round);
				chart.redraw();
				titleLabel.redraw();
			}

		});
	}

	private void addSaveChartButton(Composite parent) {
		saveChartButton = addButton(parent, icons.save_chart, messages.save_image);
		saveChartButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The active shell parents both the file dialog and the confirmation message.
				Shell shell = Display.getCurrent().getActiveShell();
				String file = requestFile(shell);
				// FileDialog.open returns null when the user cancels, and validFile also rejects
				// an empty path, so nothing is written in either case.
				if (validFile(file)) {
					// save chart
					chart.save(file, SWT.IMAGE_JPEG);
					MessageDialog.openInformation(shell, messages.image_saved, MessageFormat.format(messages.image_saved_in_file_x, file));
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
		fileDialog.setFilterNames(new String[]{messages.image_files});
		fileDialog.setFilterExtensions(new String[]{messages.image_valid_files});
		return fileDialog;
	}

	private static boolean validFile(String file) {
		return file != null && !file.isEmpty();
	}

	private void displayRound(int round) {
		// Series from the previous round are removed first, so only this round's dots remain; then
		// the buttons and title are brought into line with the new round.
		clearChart();
		setChartRoundData(round);
		modifyChartButtonsStatus(round);
		modifyChartTitle(round);
	}

	private void clearChart() {
		if (chart != null) {
			// getSeries returns an array, so deleting series inside the loop does not disturb the
			// iteration.
			for (ISeries series : chart.getSeriesSet().getSeries()) {
				chart.getSeriesSet().deleteSeries(series.getId());
			}
		}
	}

	private void setChartRoundData(int round) {
		// With no selection the chart stays empty, and the plot-area listeners are not yet added.
		if (simulation != null) {
			int r =0 ;
			int g =0 ;
			int b =0 ;
			

			// one dot per expert plus a last one for the collective preference
			for (int dot = 0; dot <= expertNames.length; dot++) {
				// Each series holds a single point, so each dot gets its own legend entry and
				// colour.
				final double[] xSeries = new double[] {roundsPCA.get(round)[X][dot]};
				final double[] ySeries = new double[] {roundsPCA.get(round)[Y][dot]};
				String seriesLabel = dot < expertNames.length ? expertNames[dot] : messages.collective;
				
				// The label serves as both the series id and its description, which the hover
				// listener reads back for the tooltip.
				ILineSeries series = (ILineSeries)chart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, seriesLabel);
				series.setDescription(seriesLabel);
				// Colours advance per dot: the first is (25,100,200), the second (50,200,145)
				// because 400 % 255 is 145, and the third (75,45,90).
				r= (r+25)%255;
				g= (g+100)%255;
				b= (b+200)%255;
				series.setSymbolColor(ResourceManager.getColor(r, g, b));
				
				series.setSymbolType(ILineSeries.PlotSymbolType.DIAMOND);
				series.setSymbolSize(8);
				series.setLineStyle(LineStyle.NONE);
				series.setXSeries(xSeries);
				series.setYSeries(ySeries);

			}

			// zoom with the mouse wheel and highlight of the dot closest to the pointer; the
			// listeners read the round shown, so one set of them serves every round
			final Composite plotArea = chart.getPlotArea();
			// The listeners read the chart's current series and this object's fields, so the set
			// added with the first drawn round keeps working for later rounds.
			if (plotAreaListenersAdded) {
				return;
			}
			plotAreaListenersAdded = true;
			
			plotArea.addMouseWheelListener(new MouseWheelListener() {
				
				public void mouseScrolled(MouseEvent e) {
					// A positive count means the wheel turned forward, which zooms in; any other
					// value zooms out.
					if (e.count > 0) {
						chart.getAxisSet().zoomIn();
					} else {
						chart.getAxisSet().zoomOut();
					}

					plotArea.redraw();

					
				}            
				
				
			});
			
			
			plotArea.addListener(SWT.MouseHover, new Listener() {

				@Override
				public void handleEvent(Event event) {
					IAxis xAxis = chart.getAxisSet().getXAxis(0);
					IAxis yAxis = chart.getAxisSet().getYAxis(0);

					// The pointer's pixel position is converted to data units so that distances
					// can be compared with the series values.
					double x = xAxis.getDataCoordinate(event.x);
					double y = yAxis.getDataCoordinate(event.y);

					ISeries[] series = chart.getSeriesSet().getSeries();
					double closestX = 0, closestY = 0;
					// Starting from Double.MAX_VALUE lets the first point always win; with no
					// series the tooltip is empty and the highlight falls on the pixel of the data
					// origin.
					double minDist = Double.MAX_VALUE;
					String expert = "";
					for (ISeries serie : series) {
						double[] xS = serie.getXSeries();
						double[] yS = serie.getYSeries();

						for (int i = 0; i < xS.length; i++) {
							// Euclidean distance in data units; a pointer at (0,0) and a dot at
							// (3,4) are 5 apart.
							double newDist = Math.sqrt(Math.pow((x - xS[i]), 2) + Math.pow((y - yS[i]), 2));
							if (newDist < minDist) {
								minDist = newDist;
								closestX = xS[i];
								closestY = yS[i];
								expert = serie.getDescription();
							}
						}
					}
					plotArea.setToolTipText(expert);
					// The nearest dot is converted back to pixels for the Paint listener.
					highlightX = xAxis.getPixelCoordinate(closestX);
					highlightY = yAxis.getPixelCoordinate(closestY);
					highlight = true;

					plotArea.redraw();
				}

			});

			plotArea.addListener(SWT.MouseMove, new Listener() {
				@Override
				public void handleEvent(Event event) {
					// Any pointer movement hides the highlight until the next hover event.
					highlight = false;

					plotArea.redraw();
				}
			});

			plotArea.addListener(SWT.Paint, new Listener() {

				@Override
				public void handleEvent(Event event) {
					if (highlight) {
						GC gc = event.gc;
						gc.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_YELLOW));
						gc.setAlpha(250);

						// Offsetting by 5 centres the 10-pixel circle on the dot.
						gc.fillOval(highlightX - 5, highlightY - 5, 10, 10);
					}
				}
			});
		}
	}

	private void modifyChartButtonsStatus(int round) {
		if (goInitButton != null) {
			// Without a simulation every button is disabled; with 4 rounds, round 0 disables init
			// and back, and round 3 disables next and end.
			goInitButton.setEnabled(simulation != null && round > 0);
			goBackButton.setEnabled(simulation != null && round > 0);
			goNextButton.setEnabled(simulation != null && round < roundsPCA.size() - 1);
			goEndButton.setEnabled(simulation != null && round < roundsPCA.size() - 1);
			saveChartButton.setEnabled(simulation != null);
		}
	}

	private void modifyChartTitle(int round) {
    	// Round 0 is shown as R0A, round 1 as R0B, and any later round k as R(k-1), so round 3
    	// appears as R2.
    	String r ="";

    	if(round == 0){ 
    		r+= Integer.toString(round) + "A";
    	}else if(round == 1){
    		r += "0B";
    	}else{
    		r+= Integer.toString(round-1);
    	}

    	if(titleLabel != null) {
			// Without a simulation the title has no round suffix.
			titleLabel.setText(simulation != null ? MessageFormat.format("{0} - R{1}", messages.preference_visualization, r) : messages.preference_visualization); //$NON-NLS-1$
    	}
	}

	private void setInput() {
		// While another perspective is shown the reload is skipped and recorded in needRefresh.
		if(active) {
			simulation = simulationService.getSelection();
			// A new selection always starts from the first round.
			round = 0;
			computeExpertNames();
			computeRoundsPCA();
			// The range depends on roundsPCA, setChartAxis depends on the range, and displayRound
			// needs all of them, hence this order.
			computeAxesRange();
			setChartAxis();
			displayRound(round);
			needRefresh = false;
		} else {
			needRefresh = true;
		}
	}

	private void computeExpertNames() {
		// The stored experts entry is cast to String[]; without a simulation an empty array keeps
		// the dot loop bounded.
		expertNames = simulation != null ? (String[]) simulation.getResult().get(EResultElements.experts) : new String[0];
	}

	private void computeRoundsPCA() {
		if (simulation != null) {
			Map<EResultElements, Object> result = simulation.getResult();
			// The entries from the result map are cast to a raw List and Integers before being
			// passed to the engine.
			roundsPCA = ConsensusEngine.computeRoundsPCA(aseService, (List)result.get(EResultElements.rounds_results), 
					(Integer)result.get(EResultElements.number_of_experts),
					(Integer)result.get(EResultElements.number_of_alternatives),
					(Integer)result.get(EResultElements.number_of_criteria));
		} else {
			roundsPCA = new ArrayList<double[][]>();
		}
	}

	private void computeAxesRange() {
		// 1.1 factor to leave space between axis and dots
		axesRange = 0d;
		if (simulation != null) {
			// The dot count is taken from the first round, so a selected simulation needs at least
			// one round here.
			int dots = roundsPCA.get(0)[X].length;
	
			for (int round = 0; round < roundsPCA.size(); round++) {
				final double[][] pca = roundsPCA.get(round);
				for (int dot = 0; dot < dots; dot++) {
					if (Math.abs(pca[X][dot]) > axesRange) {
						axesRange = Math.abs(pca[X][dot]);
					}
					if (Math.abs(pca[Y][dot]) > axesRange) {
						axesRange = Math.abs(pca[Y][dot]);
					}
				}
			}
		}
		// If the largest magnitude is 2.0 the range becomes ±2.2; when every value is zero, or
		// there is no simulation, 2.2 is used directly.
		axesRange = axesRange == 0 ? 2.2 : axesRange * 1.1;
	}

	private void setChartAxis() {
		// set axis ranges
		Range range = new Range(-axesRange, axesRange);
		// All axes get the same symmetric range, which centres the origin in the plot.
		for (IAxis axis : chart.getAxisSet().getAxes()) {
			axis.setRange(range);
			// set font and color
			axis.getTick().setForeground(ResourceManager.getColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
			axis.getTick().setFont(SWTResourceManager.getFont(messages.font, FONT_SIZE, SWT.NORMAL));
		}
	}



	/**
	 * Event received when some simulation is selected
	 * 
	 * @param event
	 *            not used
	 */
	@Inject
	@Optional
	private void subscribeTopicSimulationSelectionUpdated(@UIEventTopic("SIMULATIONS/SELECTION") Map<String, String> event) {
		// Reloads for the new selection now, or defers the reload when this perspective is not
		// active.
		setInput();
	}

	/**
	 * Handles perspective changes, refreshing the contents
	 * when the perspective of this composite becomes active
	 */
	@Inject @Optional
	public void subscribeTopicSelectedElement(@UIEventTopic("org/eclipse/e4/ui/model/ui/ElementContainer/selectedElement/*") Map<String, String> event) {
		// The new selected element is read from the event map; only perspective changes matter
		// here.
		Object value = event.get("NewValue");
		if(value instanceof MPerspective) {
			String activePerspective =  ((MPerspective) value).getElementId();
			// active becomes true only when the perspective recorded at creation is selected
			// again.
			active = activePerspective.equals(perspective);
			refresh();
		}
	}

	private void refresh() {
		// A reload needs both conditions: the perspective is back and a selection update was
		// skipped while it was away.
		if(active && needRefresh) {
			setInput();
		}
	}
}
