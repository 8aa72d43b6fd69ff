package brilato.simulation.gui.composite;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.ResourceManager;

import brilato.gdmp.GDMP;
import brilato.simulation.Simulation;
import brilato.simulation.gui.icons.Icons;
import brilato.simulation.gui.l10n.Messages;
import brilato.simulation.service.ISimulationService;

/**
 * A header and a table of one kind of element (experts, criteria, alternatives) of the selected
 * simulation's GDMP, each row its label (prefix and one-based index) and its name. A click on a row
 * selects that element in the simulation service; the table shows the service's selection.
 */
public abstract class ElementTableViewer extends Composite {

	private static final String PLUGIN_ID = "brilato.simulation.gui";

	private Table table;

	@Inject
	@Translation
	protected Icons icons;

	@Inject
	@Translation
	protected Messages messages;

	@Inject
	protected ISimulationService simulationService;

	public ElementTableViewer(Composite parent, int style) {
		super(parent, style);
	}

	@PostConstruct
	private void createContents() {
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(this);
		Label icon = new Label(this, SWT.NONE);
		icon.setImage(ResourceManager.getPluginImage(PLUGIN_ID, getIconPath()));
		Label label = new Label(this, SWT.NONE);
		label.setText(getLabelText());
		table = new Table(this, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		table.setLinesVisible(true);
		new TableColumn(table, SWT.LEFT);
		new TableColumn(table, SWT.LEFT);
		GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(table);
		// Setting the selection programmatically fires no SWT.Selection, so only a click gets here
		// and the service is not called back by its own refresh.
		table.addListener(SWT.Selection, e -> {
			// The row's data is the element name, not its label.
			String selection = (String) e.item.getData();
			// Skipping an unchanged selection avoids posting a topic that would rebuild this table
			// under the click.
			if (!selection.equals(getServiceSelection())) {
				setSelection(selection);
			}
		});
		setInput();
	}

	/** Path of the header's icon. */
	abstract String getIconPath();

	/** Text of the header. */
	abstract String getLabelText();

	/** Prefix of the rows' labels ("e", "c", "x"). */
	abstract String getPrefix();

	/** Which elements of the GDMP: "experts", "criteria" or "alternatives". */
	abstract String getElement();

	/** Selects the element in the simulation service. */
	abstract void setSelection(String selection);

	/** The element selected in the simulation service. */
	abstract String getServiceSelection();

	/**
	 * Lists the elements of the selected simulation's GDMP and shows the service's selection.
	 */
	void setInput() {
		// Topics can arrive after the widget is disposed.
		if (table.isDisposed()) {
			return;
		}
		table.removeAll();
		Simulation simulation = simulationService.getSelection();
		if (simulation != null) {
			List<String> elements = getElements(simulation.getGDMP());
			for (int i = 0; i < elements.size(); i++) {
				TableItem item = new TableItem(table, SWT.NONE);
				// Labels are one-based: the third criterion is "c3", while its data is the
				// criterion's name.
				item.setText(new String[] { getPrefix() + (i + 1), elements.get(i) });
				item.setData(elements.get(i));
			}
			// Matched by name, so with duplicate names the first one is marked; a null or unknown
			// selection marks no row.
			int selected = elements.indexOf(getServiceSelection());
			if (selected != -1) {
				table.setSelection(selected);
			}
		}
		// Columns are packed after every refill, also when the table is empty.
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}
	}

	private List<String> getElements(GDMP gdmp) {
		switch (getElement()) {
		case "experts":
			return gdmp.getExperts();
		case "criteria":
			return gdmp.getCriteria();
		// Any value other than "experts" or "criteria" lists the alternatives.
		default:
			return gdmp.getAlternatives();
		}
	}

	@Inject
	@Optional
	private void subscribeTopicSimulationSelectionUpdated(
			@UIEventTopic("SIMULATIONS/SELECTION") Map<String, String> event) {
		// A new simulation swaps the whole list.
		setInput();
	}
}
