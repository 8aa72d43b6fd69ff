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

/**
 * MDS3D Composite tool 
 */
public class MDS3DComposite extends Composite {
	/** ID of Composite to style. */
	private static final String MDS_COMPOSITE = "MDSComposite"; //$NON-NLS-1$
	
	/** Id of the plugin. */
	private static final String PLUGIN_ID = "brilato.simulation.gui";
		
	/** Size in pixels of the four composite edges. */
	private static final int MARGIN = 10;

	/** Size in pixels between composite widgets. */
	private static final int SPACING = 10;
		
	/** Composite window title. */
	private Label titleLabel;
	
	/** Chart. */
	private Chart chart;
	
	/** Selected simulation. */
	private Simulation simulation;

	/** Selected simulation rounds MDS. */
	private List<double[][]> roundsMDS;

	/** Expert's names */
	private String[] expertNames;

	/** Go to initial round button. */
	private Button goInitButton;

	/** Go to previous round button. */
	private Button goBackButton;

	/** Go to next round button. */
	private Button goNextButton;

	/** Go to final round button. */
	private Button goEndButton;

	/** Button for saving the chart. */
	private Button saveChartButton;
	
	/** Current round. */
	private int round;
			
	/** Current perspective id. */
	private String perspective;
	
	/** Perspective's composite currently active. */
	private boolean active = true;
	
	/** A refresh is needed. */
	private boolean needRefresh = true;
		
	/** Model service. */
	@Inject
	private EModelService modelService;
	
	/** ASE service. */
	@Inject
	private IASEService aseService;
	
	/** Translation service. */
	@Inject
	@Translation
	private Messages messages;
	
	/** Icons service. */
	@Inject
	@Translation
	private Icons icons;
	
	/** Simulation service. */
	@Inject
	private ISimulationService simulationService;

	/** CSS engine. */
    @Inject
    private IStylingEngine engine;
    
    
	/**
	 * Class constructor defining the element's parent
	 *
	 * @param parent
	 *            Element's parent.
	 * @param style
	 *            Element's style.
	 */
	public MDS3DComposite(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Method that create 3D composite contents.
	 * 
	 * @param window
	 *            The Application's window model element.
	 */
	@PostConstruct
	private void createContents(MWindow window) {
		// discover perspective
		discoverPerspective(window);
		// layout
		GridLayoutFactory.fillDefaults()
						 .spacing(SPACING, SPACING)
						 .margins(MARGIN, MARGIN)
						 .numColumns(1)
						 .equalWidth(false)
						 .applyTo(this);
		// style
		styleComposite();
		// title label
		createTitleLabel();
		// 3D view
		create3DView();
		// chart buttons
		createButtons();
		// set input
		setInput();
	}
	
	/**
	 * Discover the current perspective.
	 * 
	 * @param window Application' window model element.
	 */
	private void discoverPerspective(MWindow window) {
		// Remembers the perspective that owned this composite at creation; later perspective
		// switches are compared against it to decide whether to refresh.
		MPerspective activePerspective = modelService.getActivePerspective(window);
		this.perspective = activePerspective.getElementId();
	}

	/**
	 * Method that style the composite.
	 */
	private void styleComposite(){
		engine.setClassname(this, MDS_COMPOSITE);
	}
	
	
	/**
	 * Create title label
	 */
	private void createTitleLabel() {
		this.titleLabel = new Label(this, SWT.CENTER);
		GridDataFactory.fillDefaults()
					   .grab(true, false)
					   .applyTo(this.titleLabel);
	}	
	
	/**
	 * Create the 3D MDS View
	 */
	private void create3DView() {
		// This area holds no widgets; its large bottom margin reserves space below the title.
		Composite view3DControl = new Composite(this, SWT.NONE);		
		GridDataFactory.fillDefaults()
		   			   .grab(true, true)
		   			   .applyTo(view3DControl);
		GridLayoutFactory.swtDefaults()
						 .numColumns(1)
						 .equalWidth(true)
						 .extendedMargins(0, 20, 0, 300)
						 .applyTo(view3DControl);
		chart = Oblique3DChart.create(view3DControl);
		
	}
	
	/**
	 * Create buttons for 3D View.
	 */
	private void createButtons() {
		Composite chartControlButtonsBar = new Composite(this, SWT.NONE);
		GridDataFactory.swtDefaults()
					   .align(SWT.CENTER, SWT.BEGINNING)
					   .grab(true, false)
					   .applyTo(chartControlButtonsBar);
		// Starts with zero columns; addButton adds one column per button so all buttons sit in a
		// single row.
		GridLayoutFactory.swtDefaults()
	 				  	 .numColumns(0)
	 				  	 .equalWidth(false)
	 				  	 .applyTo(chartControlButtonsBar);
										
		// init button
		addGoInitButton(chartControlButtonsBar);
		// back button 
		addGoBackButton(chartControlButtonsBar);
		// next button
		addGoNextButton(chartControlButtonsBar);
		// end button
		addGoEndButton(chartControlButtonsBar);
		// save button
		addSaveChartButton(chartControlButtonsBar);
	}
	

	/**
	 * Add Go to initial round button.
	 * 
	 * @param parent
	 *            Composite where the Go to initial round button will be
	 *            established.
	 */
	private void addGoInitButton(Composite parent) {
		goInitButton = addButton(parent, icons.start, messages.initial_preferences);
		// add selection listener to the button
		goInitButton.addSelectionListener(new SelectionAdapter() {
			/**
			 * On widget selection.
			 */
			public void widgetSelected(SelectionEvent e) {
				// The initial round is index 0; displayRound then updates button states and title
				// for it.
				round = 0;
				displayRound(round);
				titleLabel.redraw();
			}
		});
	}

	/**
	 * Method that return an specific kind of button.
	 * 
	 * @param parent
	 *            Button's container.
	 * @param icon
	 *            Icon associated to the button.
	 * @param text
	 *            Text of the tooltip.
	 * @return Button widget.
	 */
	private Button addButton(Composite parent, String icon, String text) {
		((GridLayout) parent.getLayout()).numColumns++;
		Button b = new Button(parent, SWT.BORDER);
		b.setImage(ResourceManager.getPluginImage(PLUGIN_ID, icon));
		b.setToolTipText(text);
		return b;
	}

	/**
	 * Add Go to previous round button.
	 * 
	 * @param parent
	 *            Composite where the Go to previous round button will be
	 *            established.
	 */
	private void addGoBackButton(Composite parent) {
		goBackButton = addButton(parent, icons.back, messages.previous_round);
		// add selection listener to the button
		goBackButton.addSelectionListener(new SelectionAdapter() {
			/**
			 * On widget selection.
			 */
			public void widgetSelected(SelectionEvent e) {
				// No bounds check here; the back button is disabled at round 0 by
				// modifyChartButtonsStatus, which keeps round from going negative.
				round--;
				displayRound(round);
				titleLabel.redraw();
			}
		});
	}

	/**
	 * Add Go to next round button.
	 * 
	 * @param parent
	 *            Composite where the Go to next round button will be
	 *            established.
	 */
	private void addGoNextButton(Composite parent) {
		goNextButton = addButton(parent, icons.next, messages.next_round);

		// add selection listener to the button
		goNextButton.addSelectionListener(new SelectionAdapter() {
			/**
			 * On widget selection.
			 */
			public void widgetSelected(SelectionEvent e) {
				// The next button is disabled on the last round, which keeps round below
				// roundsMDS.size().
				round++;
				displayRound(round);
				titleLabel.redraw();
			}
		});
	}

	/**
	 * Add Go to final round button.
	 * 
	 * @param parent
	 *            Composite where the Go to final round button will be
	 *            established.
	 */
	private void addGoEndButton(Composite parent) {
		goEndButton = addButton(parent, icons.end, messages.final_preferences);

		// add selection listener to the button
		goEndButton.addSelectionListener(new SelectionAdapter() {
			/**
			 * On widget selection.
			 */
			public void widgetSelected(SelectionEvent e) {
				// Last index of the computed rounds; with an empty list this gives -1, but the
				// button is disabled when no simulation is selected.
				round = roundsMDS.size() - 1;
				displayRound(round);
				titleLabel.redraw();
			}
		});
	}

	/**
	 * Add save chart button.
	 * 
	 * @param parent
	 *            Composite where the save chart button will be established.
	 */
	private void addSaveChartButton(Composite parent) {
		saveChartButton = addButton(parent, icons.save_chart, messages.save_image);

		// add selection listener to the button
		saveChartButton.addSelectionListener(new SelectionAdapter() {
			/**
			 * On widget selection.
			 */
			public void widgetSelected(SelectionEvent e) {
				Shell shell = Display.getCurrent().getActiveShell();
				String file = requestFile(shell);
				// A cancelled dialog returns null, and an empty name is rejected too, so nothing
				// is written in either case.
				if(validFile(file)) {
					// save chart as jpeg file
					chart.save(file, SWT.IMAGE_JPEG);
					// information of image saved
					MessageDialog.openInformation(shell, messages.image_saved,
							MessageFormat.format(messages.image_saved_in_file_x, file));
				}
			}
		});
	}

	/**
	 * Request file to save image.
	 * 
	 * @param shell
	 *            Shell to request file.
	 * 
	 * @return Requested file.
	 */
	private String requestFile(Shell shell) {
		FileDialog fileDialog = configRequestFileDialog(shell);
		return fileDialog.open();
	}

	/**
	 * Method that configures the request file dialog.
	 * 
	 * @param shell
	 *            Shell to request file.
	 * @return Configured request file dialog.
	 */
	private FileDialog configRequestFileDialog(Shell shell) {
		FileDialog fileDialog = new FileDialog(shell, SWT.SAVE);
		fileDialog.setFilterNames(new String[] { messages.image_files });
		fileDialog.setFilterExtensions(new String[] { messages.image_valid_files });
		return fileDialog;
	}

	/**
	 * Valid the requested file.
	 * 
	 * @param file
	 *            File to save the image.
	 * 
	 * @return True if the input file is a valid file. Otherwise,
	 *         returns false.
	 */
	private static boolean validFile(String file) {
		return file != null && !file.isEmpty();
	}

	/**
	 * Displays the round in the chart.
	 * 
	 * @param round
	 *            Round to display.
	 */
	private void displayRound(int round) {
		Oblique3DChart.draw(chart, roundsMDS, round, expertNames, messages.collective);
		modifyChartButtonsStatus(round);
		modifyChartTitle(round);
	}

	/**
	 * Method that modify the status of the chart buttons' dependent on the
	 * round.
	 * 
	 * @param round
	 *            The displayed round.
	 */
	private void modifyChartButtonsStatus(int round) {
		if (goInitButton != null) {
			// goInitButton being non-null is taken to mean all buttons exist, since createButtons
			// makes them together.
			goInitButton.setEnabled(simulation != null && round > 0);
			goBackButton.setEnabled(simulation != null && round > 0);
			// Forward navigation is allowed only while a later round exists; e.g. with 5 rounds,
			// round 4 disables next and end.
			goNextButton.setEnabled(simulation != null && round < roundsMDS.size() - 1);
			goEndButton.setEnabled(simulation != null && round < roundsMDS.size() - 1);
			saveChartButton.setEnabled(simulation != null);
		}
	}

	/**
	 * Method that modify the chart title dependent on the round.
	 * 
	 * @param round
	 *            The displayed round.
	 */
	private void modifyChartTitle(int round) {
		// Round indices map to labels: 0 is "0A", 1 is "0B", and from 2 on the label is one less,
		// e.g. index 3 shows "R2".
		String r = "";
		if (round == 0) {
			r += Integer.toString(round) + "A";
		} else if (round == 1) {
			r = "0B";
		} else {
			r = Integer.toString(round - 1);
		}
		// The title may be set before the label is created, so a null label is skipped.
		if (titleLabel != null) {
			titleLabel.setText(simulation != null?
					MessageFormat.format("{0} - R{1}", messages.preference_visualization, r)
					: messages.preference_visualization);
		}
	}

	
	/**
	 * Set input of the composite
	 */
	private void setInput() {
		// While another perspective is active, loading is deferred and flagged so refresh() does
		// it when this perspective is shown again.
		if (active) {
			this.simulation = simulationService.getSelection();
			// A new input always restarts at the first round.
			this.round = 0;
			// Expert names and rounds must be computed before displayRound, which reads roundsMDS
			// for the button states.
			computeExpertNames();
			computeRoundsMDS();
			displayRound(this.round);
			needRefresh = false;
		} else {
			needRefresh = true;
		}
	}
	
	
	/**
	 * Compute the experts names
	 */
	private void computeExpertNames() {
		// With no simulation, an empty array keeps later code free of null checks.
		this.expertNames = simulation != null? (String[]) simulation.getResult().get(EResultElements.experts)
											 : new String[0];
	}
	
	
	/**
	 * Compute rounds MDS.
	 */
	private void computeRoundsMDS() {
		if (simulation != null) {
			Map<EResultElements, Object> result = simulation.getResult();
			// Computes one 3D MDS point set per round from the stored round results and problem
			// sizes.
			roundsMDS = ConsensusEngine.computeRoundsMDS_3D(aseService,
															(List) result.get(EResultElements.rounds_results),
										   	   			  	(Integer) result.get(EResultElements.number_of_experts),
										   	   			  	(Integer) result.get(EResultElements.number_of_alternatives),
										   	   			  	(Integer) result.get(EResultElements.number_of_criteria));
		} else {
			// An empty list keeps roundsMDS non-null when no simulation is selected.
			roundsMDS = new ArrayList<double[][]>();
		}
	}

	
	/**
	 * Method called when the simulation selection has changed.
	 * 
	 * @param event
	 *            Event data.
	 */
	@Inject
	@Optional
	private void subscribeTopicSimulationSelectionUpdated(
			@UIEventTopic("SIMULATIONS/SELECTION") Map<String, String> event) {
		setInput();
	}
	
	/**
	 * Method called when the element has been selected.
	 * 
	 * @param event
	 *            Event data.
	 */
	@Inject
	@Optional
	public void subscribeTopicSelectedElement(
			@UIEventTopic("org/eclipse/e4/ui/model/ui/ElementContainer/selectedElement/*") Map<String, String> event) {
		// Only perspective changes matter here; other element selections in the model are ignored.
		Object value = event.get("NewValue");
		if (value instanceof MPerspective) {
			String activePerspective = ((MPerspective) value).getElementId();
			this.active = activePerspective.equals(this.perspective);
			refresh();
		}
	}
	
	/**
	 * Method that refresh chart view.
	 */
	private void refresh() {
		// Reloads only when this composite's perspective is active and a selection change was
		// missed while it was hidden.
		if (active && needRefresh) {
			setInput();
		}
	}
}
