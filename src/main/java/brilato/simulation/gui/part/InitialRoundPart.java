/*
 * Lists the rounds of the selected simulation in a one-column table and mirrors its single
 * selection against the service's initial round. A user selection is turned back into a zero-based
 * round and stored through setInitialRound; a SIMULATIONS/SIMULATION_INITIAL_ROUND event pulls the
 * stored round back into the table, and a SIMULATIONS/SELECTION event reloads the rows. getRound
 * casts the selected element to Integer, so the content provider must supply Integer rows.
 */
package brilato.simulation.gui.part;

import brilato.simulation.gui.icons.Icons;
import brilato.simulation.gui.l10n.Messages;
import brilato.simulation.gui.part.provider.RoundContentProvider;
import brilato.simulation.gui.part.provider.RoundLabelProvider;
import brilato.simulation.service.ISimulationService;

import java.util.Arrays;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class InitialRoundPart {

	public static final String ID = "brilato.simulation.round.initial.part";

	private Composite parent;
	private TableViewer viewer;
	private TableColumnLayout tableLayout;
	
	@Inject
	private RoundContentProvider roundContentProvider;
	
	@Inject
	private RoundLabelProvider roundLabelProvider;
	
	@Inject
	private ISimulationService simulationService;
	
	@Inject
	@Translation
	private Messages messages;
	
	@Inject
	@Translation
	private Icons icons;
	
	/**
	 * setInput has to follow createRoundsViewer and come before setSelection, because selecting
	 * needs the rows to be loaded.
	 */
	@PostConstruct
	public void createControls(Composite parent) {
		this.parent = parent;
		tableLayout = new TableColumnLayout();
		parent.setLayout(tableLayout);
		createRoundsViewer();
		setInput();
		setSelection();
	}
	
	private void createRoundsViewer() {
		viewer = new TableViewer(parent, 	SWT.SINGLE
										|	SWT.BORDER
										|	SWT.FULL_SELECTION);
		createRoundsViewerColumns();
		setRoundsViewerDesign();
		setRoundsSelectionListener();
		viewer.setContentProvider(roundContentProvider);
	}
	
	private void createRoundsViewerColumns() {
		TableViewerColumn tableViewerColumn = new TableViewerColumn(viewer, SWT.LEFT);
		TableColumn tableColumn = tableViewerColumn.getColumn();
		tableColumn.setResizable(false);
		tableViewerColumn.setLabelProvider(roundLabelProvider);
	}
	
	private void setRoundsViewerDesign() {
		Table table = viewer.getTable();
		table.setLinesVisible(true);
	}
	
	/**
	 * The listener also fires when setSelection changes the table programmatically, which sends
	 * the same round back to setInitialRound; the difference check in setSelection limits this to
	 * real changes.
	 */
	private void setRoundsSelectionListener() {
		viewer.addSelectionChangedListener(e -> {
			Shell shell = ((TableViewer)e.getSource()).getTable().getShell();
			// The display's shared cursors: nothing is created on a change, so nothing to dispose.
			shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
			selectInitialRound();
			shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
		});
	}
	
	private void selectInitialRound() {
		simulationService.setInitialRound(getRound());
	}
	
	/**
	 * Guarded because the event handlers may be called while the viewer is still null or its table
	 * is already disposed.
	 */
	private void setInput() {
		if (availableViewer()) {
			viewer.setInput(simulationService.getSelection());
			layoutTableColumns();
		}
	}
	
	private boolean availableViewer() {
		if (	viewer != null
			&&	!viewer.getTable().isDisposed()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Indexes columns[0], so the one column from createRoundsViewerColumns must exist; packing
	 * first and then giving it weight 100, minimum 0, stretches it across the table.
	 */
	private void layoutTableColumns() {
		// Adjust the columns to the requested columns of the content fo the
		// struct viewer.
		TableColumn[] columns = viewer.getTable().getColumns();
		Arrays.stream(columns).forEach(TableColumn::pack);
		tableLayout.setColumnData(columns[0], new ColumnWeightData(100, 0));
	}
	
	/**
	 * Maps the stored round to the row element by adding one, e.g. initial round 0 selects element
	 * 1; with no stored round the table selection is emptied.
	 */
	private void setSelection() {
		Integer oldSelection = getRound();
		Integer newSelection = simulationService.getInitialRound();
		if (isDifferentSelection(oldSelection, newSelection)) {
			viewer.setSelection((newSelection != null)? new StructuredSelection(newSelection + 1) : new StructuredSelection());
		}
	}
	
	/**
	 * Returns false when both are null or both hold the same int, true otherwise; intValue is
	 * compared rather than the references, since two Integer objects of one value need not be the
	 * same object.
	 */
	private boolean isDifferentSelection(Integer oldSelection, Integer newSelection) {
		if (oldSelection == null && newSelection == null) {
			return false;
		}
		if (oldSelection != null && newSelection != null) {
			if (newSelection.intValue() != oldSelection.intValue()) {
				return true;
			}
			return false;
		}
		return true;
	}
	
	@Inject
	@Optional
	private void subscribeTopicSimulationSelectionUpdated(
		@UIEventTopic("SIMULATIONS/SELECTION")
			Map<String, String> event) {
		setInput();
	}
	
	@Inject
	@Optional
	private void subscribeTopicInitialRoundUpdated(
		@UIEventTopic("SIMULATIONS/SIMULATION_INITIAL_ROUND")
			Map<String, String> event) {
		setSelection();
	}
	
	public Integer getRound() {
		if (availableViewer()) {
			// The table shows rounds starting at 1, the service counts from 0.
			Integer selection = (Integer) viewer.getStructuredSelection().getFirstElement();
			if (selection != null) {
				return selection - 1;
			}
		}
		return null;
	}
}
