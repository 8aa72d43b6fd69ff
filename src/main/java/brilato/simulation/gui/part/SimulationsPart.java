/*
 * Shows the simulation service's stack of simulations in a one-column table and keeps the table's
 * selection and the service's selection in step in both directions. After injection,
 * createControls builds the viewer, fills it from the service and then pulls the service's current
 * selection into it. A user change to the table pushes the selected simulation back to the
 * service. The SIMULATIONS/ADDED topic refills the table and the SIMULATIONS/SELECTION topic pulls
 * the service's selection again. The preserved field carries the selected simulation across a
 * refill so it can be re-selected afterwards.
 */
package brilato.simulation.gui.part;

import brilato.simulation.Simulation;
import brilato.simulation.gui.icons.Icons;
import brilato.simulation.gui.l10n.Messages;
import brilato.simulation.gui.part.provider.SimulationLabelProvider;
import brilato.simulation.gui.part.provider.SimulationsContentProvider;
import brilato.simulation.service.ISimulationService;

import java.util.Arrays;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class SimulationsPart {
	public final static String ID = "brilato.simulation.simulations.part";
	public final static String PLUGIN_ID = "brilato.simulations.gui";
	private final static String POPUP_MENU_ID = "brilato.simulation.simulations.part.popupmenu.table";
	
	private Composite parent;
	private TableViewer viewer;
	private TableColumnLayout tableLayout;
	/**
	 * Holds a value only during setInput: it is set before the new input replaces the rows and
	 * cleared once it has been re-selected.
	 */
	private Simulation preserved;
	
	@Inject private SimulationsContentProvider simulationsContentProvider;
	@Inject private SimulationLabelProvider simulationLabelProvider;
	@Inject private EMenuService menuService;
	@Inject private ISimulationService simulationService;
	@Inject @Translation private Messages messages;
	@Inject @Translation private Icons icons;
	
	@PostConstruct
	public void createControls(Composite parent) {

		this.parent = parent;

		// Column layout that lets the table columns fill the part
		tableLayout = new TableColumnLayout();
		parent.setLayout(tableLayout);

		// Create the table in that parent
		createSimulationsViewer();
		// Input is set before the selection so that the service's selected simulation can be
		// matched against rows that already exist.
		setInput();
		setSelection();
	}

	/**
	 * This method is responsible of creating the table control and the column
	 * prototypes.
	 */
	private void createSimulationsViewer() {

		// SWT.SINGLE allows at most one selected row, which getSimulation relies on when it takes
		// only the first element.
		viewer = new TableViewer(parent, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);

		createSimulationsViewerColumns();
		setSimulationsViewerDesign();
		setSimulationSelectionListener();

		viewer.setContentProvider(simulationsContentProvider);

		registerContextMenu();
		ColumnViewerToolTipSupport.enableFor(viewer);
	}
	
	private void createSimulationsViewerColumns(){
		TableViewerColumn tableViewerColumn = new TableViewerColumn(viewer, SWT.LEFT);
		TableColumn tableColumn = tableViewerColumn.getColumn();
		// The user cannot resize the single column; its width comes from the weight set in
		// layoutTableColumns.
		tableColumn.setResizable(false);
		tableViewerColumn.setLabelProvider(simulationLabelProvider);
	}
	
	private void setSimulationsViewerDesign() {
		Table table = viewer.getTable();
		table.setLinesVisible(true);
	}

	private void setSimulationSelectionListener(){
		// JFace also fires this listener for programmatic selections made by setSelection and
		// recoverSelection, so those selections are pushed to the service as well.
		viewer.addSelectionChangedListener(event -> {
			TableViewer viewer = (TableViewer) event.getSource();
			Shell shell = viewer.getTable().getShell();
			// The display's shared cursors: nothing is created on a change, so nothing to dispose.
			shell.setCursor( shell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT) );
			selectSimulation();
			shell.setCursor( shell.getDisplay().getSystemCursor(SWT.CURSOR_ARROW) );
		});
	}
	
	private void selectSimulation(){
		// When nothing is selected, getSimulation returns null, so clearing the table selection
		// passes null to the service.
		simulationService.setSelection(getSimulation());
	}
	
	private void registerContextMenu() {
		menuService.registerContextMenu(viewer.getControl(), POPUP_MENU_ID);
	}

	private void setInput() {

		// Topic handlers can run before createControls has built the viewer, or after its table is
		// disposed; in either case a refill does nothing.
		if ( availableViewer() ){
			Map<Long, Simulation> input = simulationService.getSimulationStack();
			// The old selection is looked up in the new map before setInput replaces the rows. The
			// instance stored in preserved is the one from the new map, so it matches a row.
			// Example: if the selected simulation has timestamp 42 and the new map has key 42,
			// that entry is kept; if key 42 is absent, nothing is re-selected.
			preserveSelection(input, getSimulation());
			viewer.setInput( input );
			layoutTableColumns();
			recoverSelection();
		}
	}
	
	private boolean availableViewer(){
		if ( viewer != null && !viewer.getTable().isDisposed() ) return true;
		return false;
	}

	private void preserveSelection(Map<Long, Simulation> input, Simulation selection){
		preserved = getSimulationToPreserve(input, selection); 
	}

	private Simulation getSimulationToPreserve(Map<Long, Simulation> input, Simulation selection){
		// Looks up the selection's timestamp as a key in the stack map. Returns null when there is
		// no selection or when the key is missing.
		return (selection != null) ? input.get(selection.getTimeStamp()) : null;
	}

	private void layoutTableColumns(){
		TableColumn[] columns = viewer.getTable().getColumns();
		// Set the columns and fit the table
		Arrays.stream(columns).forEach(TableColumn::pack);
		// columns[0] is the only column that createSimulationsViewerColumns creates; a weight of
		// 100 with a minimum of 0 gives it the whole table width.
		tableLayout.setColumnData(columns[0], new ColumnWeightData(100, 0)); // name
	}

	private void recoverSelection(){
		if ( preserved != null ){
			viewer.setSelection(new StructuredSelection(preserved));
			// Clearing the field stops a later refill from restoring a stale simulation.
			preserved = null;
		}
	}

	private void setSelection(){
		Simulation oldSelection = getSimulation();
		Simulation newSelection = simulationService.getSelection();
		
		if ( isDifferentSelection(oldSelection, newSelection) ){
			// When the service has no selection, an empty StructuredSelection clears the table's
			// selection.
			viewer.setSelection((newSelection != null) ? new StructuredSelection(newSelection) : new StructuredSelection());	
		}
	}
	
	private boolean isDifferentSelection(Simulation oldSelection, Simulation newSelection){
		if ( oldSelection == null && newSelection == null ) return false;
		if ( (oldSelection == null && newSelection != null)
				|| (oldSelection != null && newSelection == null)) return true;
		// Compares by timestamp rather than by identity, so two distinct objects with timestamp 42
		// count as the same selection and the viewer is left untouched.
		if ( (newSelection.getTimeStamp().longValue() != oldSelection.getTimeStamp().longValue()) ) return true;
		return false;
	}
	
	@Inject @Optional
	private void subscribeTopicSimulationAdded(@UIEventTopic("SIMULATIONS/ADDED") Map<String, String> event) {
		setInput();
	}

	@Inject @Optional
	private void subscribeTopicSimulationSelectionUpdated(@UIEventTopic("SIMULATIONS/SELECTION") Map<String, String> event) {
		setSelection();
	}

	/**
	 * Returns null when the viewer is missing or disposed, or when no row is selected.
	 */
	public Simulation getSimulation(){
		return availableViewer() ? (Simulation) viewer.getStructuredSelection().getFirstElement() : null;
	}
}
