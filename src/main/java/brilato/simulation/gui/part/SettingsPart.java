/*
 * Shows the simulation service's current selection as a two-column field/value table with a
 * visible header, and reloads it on each SIMULATIONS/SELECTION event. The perspective active at
 * creation is stored. Updates that arrive while another perspective is selected only set
 * needRefresh, and selecting the stored perspective again performs the missed reload via refresh.
 * Every reload sizes the columns again: the value column gets its packed width and the field
 * column the remainder.
 */
package brilato.simulation.gui.part;

import brilato.simulation.gui.icons.Icons;
import brilato.simulation.gui.l10n.Messages;
import brilato.simulation.gui.part.provider.SettingFieldNameColumnLabelProvider;
import brilato.simulation.gui.part.provider.SettingFieldValueColumnLabelProvider;
import brilato.simulation.gui.part.provider.SettingsContentProvider;
import brilato.simulation.service.ISimulationService;

import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.wb.swt.ResourceManager;

public class SettingsPart {
	
	public static final String ID = "brilato.simulation.settings.part";
	public static final String PLUGIN_ID = "brilato.simulation.gui";

	private static final int VALUE_MIN_WIDTH = 80;

	private Composite parent;
	private TableViewer viewer;
	private TableColumnLayout tableLayout;
	/**
	 * Element id of the perspective active when the part was created, checked on each perspective
	 * selection.
	 */
	private String perspective;

	/**
	 * active turns false while a different perspective is selected; needRefresh notes that an
	 * update was skipped during that time.
	 */
	private boolean active = true;
	private boolean needRefresh = true;
	
	@Inject
	private EModelService modelService;

	@Inject
	private SettingsContentProvider settingsContentProvider;

	@Inject
	private SettingFieldNameColumnLabelProvider settingFieldNameColumnLabelProvider;

	@Inject
	private SettingFieldValueColumnLabelProvider settingFieldValueColumnLabelProvider;

	@Inject @Translation
	private Messages messages;

	@Inject @Translation
	private Icons icons;

	@Inject
	private ISimulationService simulationService;

	@Inject
	public SettingsPart(){
	}

	@PostConstruct
	public void createControls(Composite parent, MWindow window) {

		discoverPerspective(window);
		
		this.parent = parent;

		// The table must be the only child of a parent using TableColumnLayout for the column data
		// from layoutTableColumns to be applied.
		tableLayout = new TableColumnLayout();
		parent.setLayout(tableLayout);

		createSettingsViewer();

		// The first load happens after the viewer and content provider are set up, so
		// availableViewer succeeds.
		setInput() ;

	}

	private void discoverPerspective(MWindow window) {
		MPerspective activePerspective = modelService.getActivePerspective(window);
		perspective = activePerspective.getElementId();
	}

	private void createSettingsViewer() {
		viewer = new TableViewer(parent, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		// layoutTableColumns depends on this creation order: column 0 holds field names and column
		// 1 holds values.
		createSettingsViewerColumns();
		setSettingsViewerDesign();
		viewer.setContentProvider(settingsContentProvider);
		
		ColumnViewerToolTipSupport.enableFor(viewer);
	}

	private void createSettingsViewerColumns() {

		createTableViewerColumn(messages.field, icons.field, settingFieldNameColumnLabelProvider);
		createTableViewerColumn(messages.value, icons.value, settingFieldValueColumnLabelProvider);

	}

	private void createTableViewerColumn(String text, String icon, ColumnLabelProvider labelProvider) {
		TableViewerColumn tableViewerColumn = new TableViewerColumn(viewer, SWT.LEFT);
		TableColumn tableColumn = tableViewerColumn.getColumn();
		tableColumn.setResizable(true);
		tableColumn.setText(text);
		tableColumn.setImage(ResourceManager.getPluginImage(PLUGIN_ID, icon));
		tableViewerColumn.setLabelProvider(labelProvider);
	}

	private void setSettingsViewerDesign() {
		Table table = viewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		// Linux keeps the platform's default table font; all other systems get an explicit font.
		if (!"linux".equals(Platform.getOS())) {
			table.setFont(ResourceManager.getFont("Lucida Sans Unicode", 9, SWT.NORMAL));	
		}
		
	}

	private void setInput() {
		// Ignores events that come before the viewer exists or after its table has been disposed.
		if (availableViewer()) {
			if (active) {
				viewer.setInput(simulationService.getSelection());
				layoutTableColumns() ;
				needRefresh = false ;
			} else {
				// When this part's perspective is not selected, loading is deferred until refresh
				// runs on switching back.
				needRefresh = true ;
			}
		}
	}
	
	private boolean availableViewer(){
		if (viewer == null || viewer.getTable().isDisposed()) return false;
		return true;
	}

	private void layoutTableColumns() {
	
		TableColumn[] columns = viewer.getTable().getColumns();
		
		columns[1].pack(); // makes sure that the word wrapping applied to the value column is reset in order to get the actual width
		int width = columns[1].getWidth();
		
		// Weight 100 with no minimum lets the field column fill all width the value column does
		// not use.
		tableLayout.setColumnData(columns[0], new ColumnWeightData(100, 0));
		// The value column is pinned to its packed width, with 5 extra pixels on Linux, and
		// floored at VALUE_MIN_WIDTH. For example, packed 50 on Windows gives 80, and packed 100
		// on Linux gives 105.
		tableLayout.setColumnData(columns[1], new ColumnWeightData(0,  Math.max(VALUE_MIN_WIDTH, width + ("linux".equals(Platform.getOS())?5:0) )));
	}

	@Inject
	@Optional
	private void subscribeTopicSimulationSelectionUpdated(
			@UIEventTopic("SIMULATIONS/SELECTION") Map<String, String> event) {
		setInput();
	}

	@Inject
	@Optional
	public void subscribeTopicSelectedElement(@UIEventTopic("org/eclipse/e4/ui/model/ui/ElementContainer/selectedElement/*") Map<String, String> event) {
		// The wildcard topic reports selections in any container, so only perspective values are
		// acted on.
		Object value = event.get("NewValue");

		if (value instanceof MPerspective) {
			String activePerspective = ((MPerspective) value).getElementId();
			// Matching is by element id, so only the perspective recorded at creation makes the
			// part active.
			this.active = activePerspective.equals(perspective);
			this.refresh() ;
		}

	}
	
	private void refresh(){
		// Loads only when this part's perspective is selected again and an update was missed in
		// the meantime.
		if (this.active && this.needRefresh) this.setInput() ;
	}

}
