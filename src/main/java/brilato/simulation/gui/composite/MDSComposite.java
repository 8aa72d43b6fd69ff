/*
 * Shows, for the simulation picked in the simulation service, a scatter chart of two-dimensional
 * coordinates for each consensus round, with one dot per expert plus one for the collective
 * result. When input arrives, setInput reads the expert names and the per-round coordinates from
 * the simulation result. It then sizes both axes to fit every round and draws round 0. The
 * navigation buttons move the shared round index, and each move redraws the chart and refreshes
 * the title and the button states through displayRound. Selection and perspective events reload
 * the input, but only while the window's perspective at creation is the active one; otherwise the
 * reload waits in needRefresh until that perspective is shown again.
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
import org.eclipse.e4.ui.workbench.UIEvents;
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
import org.eclipse.swt.graphics.Point;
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
import org.swtchart.ILineSeries.PlotSymbolType;
import org.swtchart.ISeries;
import org.swtchart.ISeries.SeriesType;
import org.swtchart.LineStyle;
import org.swtchart.Range;

public class MDSComposite extends Composite{
	
	private static final String MDS_COMPOSITE = "MDSComposite";
	private static final String PLUGIN_ID = "brilato.simulation.gui";
	
	private static final int FONT_SIZE = 9;
	private static final int MARGIN = 10;
	private static final int SPACING = 10;
	/**
	 * Row indices into each round's coordinate array; X also serves as the index of the chart's
	 * only x axis.
	 */
	private static final int X = 0;
	private static final int Y = 1;
	
	private Label titleLabel;
	private Chart chart;
	/**
	 * Half-width of the symmetric range shared by both axes, fixed once per input so dots of every
	 * round fit the same frame.
	 */
	private double axesRange;
	
	private Simulation simulation;
	/**
	 * One double[2][n] per round, where row X holds the x values and row Y the y values of n dots.
	 */
	private List<double[][]> roundsMDS;
	private String[] expertNames;
	

	private Button goInitButton;
	private Button goBackButton;
	private Button goNextButton;
	private Button goEndButton;
	private Button saveChartButton;
	
	/**
	 * Index into roundsMDS of the round on display; the button states keep it between 0 and
	 * roundsMDS.size()-1.
	 */
	private int round;

	/**
	 * Element id of the perspective that was active when the composite was built; it is compared
	 * with later perspective switches.
	 */
	private String perspective;
	private boolean active = true;
	
	/**
	 * Set when input changed while the perspective was inactive, so refresh reloads once it
	 * becomes active again.
	 */
	private boolean needRefresh = true;
	
	/**
	 * Pixel position of the dot nearest the last hover, painted as a yellow disc while highlight
	 * is true.
	 */
	private int highlightX;
	private int highlightY;
	private boolean highlight;
	/** The plot area's listeners are added with the first round drawn, and only then. */
	private boolean plotAreaListenersAdded;
	
	/* ===========================================================
	 * Injected dependencies
	 * ===========================================================
	 */
	
	@Inject 	private EModelService modelService;
	@Inject  	private IASEService aseService;
	@Inject @Translation 	private Messages messages;
	@Inject @Translation 	private Icons icons;
	
	@Inject  	private ISimulationService simulationService;
	
	@Inject  	private IStylingEngine engine;
	
	public MDSComposite(Composite parent, int style) {
		super(parent, style);
	}
	
    /**
     * Builds the widgets first and only then loads input, because setInput sets the chart axes and
     * the button states and so needs those widgets to exist.
     */
    @PostConstruct
    private void createContents(MWindow window) {
    	discoverPerspective(window);
    	GridLayoutFactory.fillDefaults().spacing(SPACING, SPACING).margins(MARGIN, MARGIN).numColumns(1).equalWidth(false).applyTo(this);
		styleComposite();
		createTitleLabel();
		createChart();
    	createButtons();
    	setInput();
    }
    
    /* ===========================================================
     * SWT UI creation
     * ===========================================================
     */
	
	private void discoverPerspective(MWindow window) {
		MPerspective activePerspective = modelService.getActivePerspective(window);
		this.perspective = activePerspective.getElementId();
		
	}

	private void styleComposite() {
		engine.setClassname(this, MDS_COMPOSITE);
	}
    
    private void createTitleLabel() {
    	titleLabel = new Label(this, SWT.CENTER);
    	GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).grab(true, false).applyTo(titleLabel);
	}
    
    private void createChart() {
    	chart = new Chart(this, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(chart);

	    chart.getTitle().setText("");
		chart.getAxisSet().getXAxis(X).getTitle().setText("");
		chart.getAxisSet().getYAxis(0).getTitle().setText("");
		chart.getLegend().setPosition(SWT.BOTTOM);
	}
	
	private void createButtons() {
		Composite chartControlButtonsBar = new Composite(this, SWT.NONE);
		GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.BEGINNING).grab(true, false).applyTo(chartControlButtonsBar);
		// Starts with zero columns; addButton adds a column per button so all five sit in a single
		// row.
		GridLayoutFactory.swtDefaults().numColumns(0).equalWidth(false).applyTo(chartControlButtonsBar);
		addGoInitButton(chartControlButtonsBar);
		addGoBackButton(chartControlButtonsBar);
		addGoNextButton(chartControlButtonsBar);
		addGoEndButton(chartControlButtonsBar);	
		addSaveChartButton(chartControlButtonsBar);
		
	}
	    
    private void addGoInitButton(Composite parent) {
    	goInitButton = addButton(parent, icons.start, messages.initial_preferences);
    	goInitButton .addSelectionListener(new SelectionAdapter() {
    		@Override public void widgetSelected(SelectionEvent e) { this.goInit();}
    		// round is reset on the enclosing composite, so later button presses and the hover
    		// listeners all see the new round; pack resizes the label to its new title text.
    		private void goInit() { round = 0; displayRound(round); chart.redraw(); titleLabel.pack(); titleLabel.redraw();}});
    }
	
	/**
	 * Creates an icon-only button with the text as its tooltip, after growing the parent's
	 * GridLayout by one column so it lands to the right of the previous button.
	 */
	private Button addButton(Composite parent, String icon, String text) {
		((GridLayout)parent.getLayout()).numColumns++;
		Button b = new Button(parent, SWT.BORDER);
		b.setImage(ResourceManager.getPluginImage(PLUGIN_ID, icon));
		b.setToolTipText(text);
		return b;
	}
	
	private void addGoBackButton(Composite parent) {
		goBackButton = addButton(parent, icons.back, messages.previous_round);
		goBackButton.addSelectionListener(new SelectionAdapter() {
    		@Override public void widgetSelected(SelectionEvent e) { this.goBack();}
    		// No lower bound is checked here, since modifyChartButtonsStatus disables this button
    		// at round 0.
    		private void goBack() { round -= 1; displayRound(round); chart.redraw(); titleLabel.pack(); titleLabel.redraw();}});
	}

	private void addGoNextButton(Composite parent) {
		goNextButton = addButton(parent, icons.next, messages.next_round);
		goNextButton.addSelectionListener(new SelectionAdapter() {
    		@Override public void widgetSelected(SelectionEvent e){ this.goNext();}
    		private void goNext() { round += 1; displayRound(round); chart.redraw(); titleLabel.pack(); titleLabel.redraw();}});
	}
	
	private void addGoEndButton(Composite parent) {
		goEndButton = addButton(parent, icons.end, messages.final_preferences);
		goEndButton.addSelectionListener(new SelectionAdapter() {
    		@Override public void widgetSelected(SelectionEvent e){ this.goEnd();}
    		// Jumps to the last round; with three rounds, round becomes 2.
    		private void goEnd() { round = roundsMDS.size()-1; displayRound(round); chart.redraw(); titleLabel.pack(); titleLabel.redraw();}});
	}
	
	private void addSaveChartButton(Composite parent) {
		saveChartButton = addButton(parent, icons.save_chart, messages.save_image);
		saveChartButton.addSelectionListener(new SelectionAdapter() {
    		@Override public void widgetSelected(SelectionEvent e) {
    			Shell shell = Display.getCurrent().getActiveShell();
				String file = requestFile(shell);
				if(validFile(file)){
					// Hides the legend and renders at a fixed size for the image file, then
					// restores the former size and legend so the on-screen chart is left as it
					// was.
					chart.getLegend().setVisible(false);
					
					Point preSize = chart.getSize();
					chart.setSize(501, 525);
							
					// The image is always written as JPEG, whatever extension the chosen name has.
					chart.save(file, SWT.IMAGE_JPEG);
					
					chart.setSize(preSize);
					
		    		chart.getLegend().setVisible(true);
    				chart.redraw();
					MessageDialog.openInformation(
						shell, messages.image_saved, 
						MessageFormat.format(messages.image_saved_in_file_x, file));
				}
		}});
	}
	
	private String requestFile(Shell shell) {
		FileDialog fileDialog = configRequestFileDialog(shell);
    	return fileDialog.open();
	}
	
	private FileDialog configRequestFileDialog(Shell shell) {
		FileDialog fileDialog = new FileDialog(shell, SWT.SAVE);    	 
		fileDialog.setFilterNames(new String[] { messages.image_files});
		fileDialog.setFilterExtensions(new String[] { messages.image_valid_files});
		return fileDialog;
	}
	
	/**
	 * A null name means the dialog was cancelled, and then nothing is saved.
	 */
	private static boolean validFile(String file) {
		return file != null && !file.isEmpty();
	}
	
	/* ===========================================================
	 * MDS UI Coordination
	 * ===========================================================
	 */
	
    private void displayRound(final int round) {
		// Order matters: the old series go first so the new round's dots do not pile onto them,
		// and the buttons and title then follow the same round index.
		clearChart();
		setChartRoundData(round);	
		modifyChartButtonsStatus(round);
		modifyChartTitle(round);
    }
    
    /**
     * Deletes each series by its id; setChartRoundData recreates them for the chosen round.
     */
    private void clearChart() {
		if(chart != null) {
			ISeries[] seriesCopy = chart.getSeriesSet().getSeries();
			
			for(ISeries series : seriesCopy){
				chart.getSeriesSet().deleteSeries(series.getId());
			}
		}
	}
    
    private void setChartRoundData(final int round) {
		if(simulation != null) {
			
			// one dot per expert plus the collective result
			for(int r = 0, g = 0, b = 0, dot = 0; dot <= expertNames.length; dot++) {
				
				double ySeries[] = new double[]{roundsMDS.get(round)[Y][dot]};
				double xSeries[] = new double[]{roundsMDS.get(round)[X][dot]};
				// The series id and its description are both this label, which the hover tooltip
				// and the paint labels read back.
				String seriesLabel = (dot < expertNames.length) ? expertNames[dot] : messages.collective;
				
				ILineSeries series = (ILineSeries) chart.getSeriesSet().createSeries(SeriesType.LINE, seriesLabel);
				
				series.setDescription(seriesLabel);
				
				// The colour steps forward on every dot and wraps modulo 255: the first dot gets
				// (25, 100, 200), the second (50, 200, 145) and the third (75, 45, 90), so each
				// dot keeps the same colour in every round.
				r = (r + 25) % 255; g = (g + 100) % 255; b = (b + 200) % 255;
				series.setSymbolColor(ResourceManager.getColor(r, g, b));
				
				series.setSymbolType(PlotSymbolType.DIAMOND);
				series.setSymbolSize(8);
				series.setLineStyle(LineStyle.NONE);
				series.setXSeries(xSeries);
				series.setYSeries(ySeries);
			}
	        
			// The listeners read the series and highlight of the round shown, so one set of them
			// serves every round.
			final Composite plotArea = chart.getPlotArea();
			if (plotAreaListenersAdded) {
				return;
			}
			plotAreaListenersAdded = true;
	        
	        plotArea.addMouseWheelListener(new MouseWheelListener() {
				public void mouseScrolled(MouseEvent e) {
					// A positive wheel count zooms in; any other count zooms out.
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
					IAxis xAxis = chart.getAxisSet().getXAxis(X);
			        IAxis yAxis = chart.getAxisSet().getYAxis(0);
			        
			        // Converts the mouse pixel position into data units so it can be compared with
			        // the series values.
			        double x = xAxis.getDataCoordinate(event.x);
					double y = yAxis.getDataCoordinate(event.y);

					ISeries[] series = chart.getSeriesSet().getSeries();
					
					double closestX = 0;
					double closestY = 0;
					// Linear search over every point of every series, the collective one included,
					// for the smallest Euclidean distance; the tooltip then names the nearest dot.
					double minDist = Double.MAX_VALUE;
					String expert = "";
					for(ISeries serie: series) {
						double[] xS = serie.getXSeries();
						double[] yS = serie.getYSeries();
						for(int i = 0; i < xS.length; i++) {
							
							double newDist = Math.sqrt(
									Math.pow((x - xS[i]), 2) +
									Math.pow((y - yS[i]), 2));
							
							if (newDist < minDist){
								minDist = newDist;
								closestX = xS[i];
								closestY = yS[i];
								expert = serie.getDescription();
							}
						}
					}
					plotArea.setToolTipText(expert);
					
					
					// The nearest dot is kept per chart, for its own paint listener.
					highlightX = xAxis.getPixelCoordinate(closestX);
					// Converts the nearest dot back to pixels for the paint listener, which draws
					// at that point instead of at the mouse position.
					highlightY = yAxis.getPixelCoordinate(closestY);
					highlight = true;
					
					plotArea.redraw();
				}
			});
	        
	        plotArea.addListener(SWT.Paint, new Listener() {
				@Override
				public void handleEvent(Event event) {
					GC gc = event.gc;

					IAxis xAxis = chart.getAxisSet().getXAxis(X);
			        IAxis yAxis = chart.getAxisSet().getYAxis(0);
					ISeries[] series = chart.getSeriesSet().getSeries();
					
					// Labels each expert dot with the first letter of its description followed by
					// a running number that starts at 1, so the third expert's label ends in 3;
					// the last series gets no label.
					for(int cont = 1, s = 0; s < series.length-1; s++) { //ommit the collective result (last serie)
						ISeries serie = series[s];
						double[] xS = serie.getXSeries();
						double[] yS = serie.getYSeries();
						for(int i = 0; i < xS.length; i++) {
							gc.setAlpha(120);
							// The x offset is in data units, so the label's pixel gap from its dot
							// changes as the axes zoom.
							gc.drawText(serie.getDescription().substring(0, 1) + cont++, 
								xAxis.getPixelCoordinate(xS[i]+0.05),
								yAxis.getPixelCoordinate(yS[i]),
								SWT.DRAW_TRANSPARENT);
						}	
					}
				}
			});
	        
	        
	        
	        // Any mouse movement clears the highlight; the next hover event sets it again on the
	        // nearest dot.
	        plotArea.addListener(SWT.MouseMove, new Listener() {
				@Override
				public void handleEvent(Event event) {
					highlight = false;
					plotArea.redraw();
				}
	        });
	        
	        plotArea.addListener(SWT.Paint, new Listener() {
				@Override
				public void handleEvent(Event event) {
					GC gc = event.gc;
					
					if(highlight){
						gc.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_YELLOW));
						gc.setAlpha(250);
						gc.fillOval(highlightX-5, highlightY-5, 10, 10);
					}
				}
	        });
	        
	        plotArea.addListener(SWT.Paint, new Listener() {
				@Override
				public void handleEvent(Event event) {
					GC gc = event.gc;
					
					if(highlight){
						gc.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_YELLOW));
						gc.setAlpha(250);
						gc.fillOval(highlightX-5, highlightY-5, 10, 10);
					}
				}
	        });
		} 
	}
    
    /**
     * Start and back need a round before this one, and next and end need one after it, so
     * navigation cannot leave the list; with no simulation every button is disabled.
     */
    private void modifyChartButtonsStatus(final int round) {
		if(goInitButton != null){
			goInitButton.setEnabled((simulation != null) && (round > 0));
			goBackButton.setEnabled((simulation != null) && (round > 0));
			goNextButton.setEnabled((simulation != null) && (round < roundsMDS.size()-1));
			goEndButton.setEnabled((simulation != null) && (round < roundsMDS.size()-1));
			saveChartButton.setEnabled((simulation != null));
		}
	}
	
	/**
	 * Maps round indices to labels: 0 gives "0A", 1 gives "0B" and any later round gives its index
	 * minus one, so round 4 shows "R3" after the title text.
	 */
	private void modifyChartTitle(final int round) {
		String r = "";
		if(round == 0) {
			r += Integer.toString(round) + "A";
		} else if(round == 1) {
			r += "0B";
		} else {
			r += Integer.toString(round-1);
		}
	    if(titleLabel != null){
	    	titleLabel.setText((simulation != null) ? MessageFormat.format("{0} - R{1}", messages.preference_visualization, r) : messages.preference_visualization);
	    }
	}
    
    /**
     * While the perspective is inactive, nothing is loaded; only needRefresh records that the
     * shown data is stale.
     */
    private void setInput() {
    	if(active) {
    		simulation = simulationService.getSelection();
    		// A new selection always starts again at the first round.
    		round = 0;
    		computeExpertNames();
    		computeRoundsMDS();
    		computeAxesRange();
    		setChartAxis();
    		displayRound(round);
    		needRefresh = false;
    	} else {
    		needRefresh = true;
    	}
	}
    
    @SuppressWarnings("unchecked")
	private void computeExpertNames() {
		// Without a simulation the list is empty, so setChartRoundData has no names to read.
		expertNames = (simulation != null) ? (String[]) simulation.getResult().get(EResultElements.experts) : new String[0];
	}
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
	private void computeRoundsMDS() {
		if(simulation != null) {
			Map<EResultElements, Object> result =  simulation.getResult();
			roundsMDS = ConsensusEngine.computeRoundsMDS(aseService, 
					(List) 				 result.get(EResultElements.rounds_results),
					(Integer) 	   	 	 result.get(EResultElements.number_of_experts), 
					(Integer) 		  	 result.get(EResultElements.number_of_alternatives), 
					(Integer) 			 result.get(EResultElements.number_of_criteria));
		} else {
			// An empty list keeps the size checks in modifyChartButtonsStatus working when nothing
			// is selected.
			roundsMDS = new ArrayList<double[][]>();
		}
	}
    
    /**
     * Uses the largest absolute x or y coordinate over all rounds and dots, then adds 10% margin;
     * a maximum of 2.0 gives a range of -2.2 to 2.2.
     */
    private void computeAxesRange() {
		axesRange = 0;
		
		if(simulation != null) {
			int dots = roundsMDS.get(0)[0].length;
	    	for(int round = 0; round < roundsMDS.size(); round++) {
	    		double[][] mds = roundsMDS.get(round);
	    		for(int dot = 0; dot < dots; dot++) {
	    			if(Math.abs(mds[X][dot]) > axesRange) { axesRange = Math.abs(mds[X][dot]); }
	    			if(Math.abs(mds[Y][dot]) > axesRange) { axesRange = Math.abs(mds[Y][dot]); }
	    		}
	    	}
		}
		// When every coordinate is zero, or there is no simulation, the range falls back to 2.2.
		axesRange = (axesRange == 0) ? 2.2 : axesRange*1.1;
	}
	
	/**
	 * Applies the same symmetric range and tick style to every axis, so the chart has equal scales
	 * and the origin at its centre.
	 */
	private void setChartAxis() {
		Range range = new Range(-axesRange, axesRange);
		for(IAxis axis : chart.getAxisSet().getAxes()) {
			axis.setRange(range); 
			axis.getTick().setForeground(ResourceManager.getColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
			axis.getTick().setFont(SWTResourceManager.getFont(messages.font, FONT_SIZE, SWT.NORMAL));
		}
	}
	
	/* ===========================================================
	 * Connection to the service
	 * ===========================================================
	 */
	@Inject @Optional
	private void subscribeTopicSimulationSelectionUpdated(@UIEventTopic("SIMULATIONS/SELECTION") Map<String, String> event) {
		// Each selection change reloads the input, and setInput defers the load while another
		// perspective is active.
		setInput();
	}
	
	@Inject @Optional
	public void subscribeTopicSelectedElement(@UIEventTopic("org/eclipse/e4/ui/model/ui/ElementContainer/selectedElement/*") Map<String, String> event){
		Object value = event.get(UIEvents.EventTags.NEW_VALUE);
		// Ignores elements that are not perspectives, such as part stacks that switch their
		// selected tab.
		if(value instanceof MPerspective){
			String activePerspective = ((MPerspective)value).getElementId();
			// Active only when the newly selected perspective is the one recorded at creation.
			active = activePerspective.equals(perspective);
			refresh();
		}
	}
	
	private void refresh() {
		// Reloads only when data changed while hidden, so switching back to an unchanged view does
		// not reset the round.
		if(active && needRefresh){
			setInput();
		}
	}
	
}
