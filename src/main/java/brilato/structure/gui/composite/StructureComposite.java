package brilato.structure.gui.composite;

import java.text.DecimalFormat;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.ResourceManager;

import brilato.structure.Structure;

/**
 * A decision matrix shown initial against final: one row per criterion, one column per
 * alternative, each cell the final value followed by the initial one in brackets where they
 * differ. A click on a cell fires SWT.Selection on the domain composite with the detail set to the
 * cell's alternative index (-1 for the label column) and the index to its criterion's.
 */
public class StructureComposite {

	/**
	 * Two decimals, e.g. 0.5 as "0.50".
	 */
	private static final DecimalFormat FORMAT = new DecimalFormat("0.00");

	private Composite parent;
	private Composite domainComposite;
	private Table table;

	private int criteria;
	/**
	 * -1 means nothing selected.
	 */
	private int selectedAlternative = -1;
	private int selectedCriterion = -1;

	public StructureComposite(Composite parent) {
		this.parent = parent;
	}

	/**
	 * Must run before setElements or the setters, which use the table.
	 */
	public void createContents() {
		domainComposite = new Composite(parent, SWT.NONE);
		domainComposite.setLayout(new FillLayout());
		table = new Table(domainComposite, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.addListener(SWT.MouseDown, e -> {
			TableItem item = table.getItem(new Point(e.x, e.y));
			if (item != null) {
				int column = 0;
				// A click past the last column leaves column equal to the count, which gives -1
				// below.
				while (column < table.getColumnCount() && !item.getBounds(column).contains(e.x, e.y)) {
					column++;
				}
				Event event = new Event();
				// Column 0 holds the labels and yields -1; column 2 is alternative index 1.
				event.detail = (column > 0 && column < table.getColumnCount()) ? column - 1 : -1;
				// With one row per criterion, the row is the criterion; otherwise the rows stand
				// for the selected criterion.
				event.index = table.getItemCount() == criteria ? table.indexOf(item) : selectedCriterion;
				domainComposite.notifyListeners(SWT.Selection, event);
			}
		});
		// Cells are marked by colour, not by the table's own row selection.
		table.addListener(SWT.Selection, e -> table.deselectAll());
	}

	public Composite getDomainComposite() {
		return domainComposite;
	}

	/**
	 * @param elements {initial Structure, final Structure (either may be null), alternatives
	 *            (List&lt;String&gt;), criteria (List&lt;String&gt;)}
	 */
	public void setElements(Object[] elements) {
		// The criteria count comes from the list and the rows from the structure; they can differ.
		criteria = ((List<?>) elements[3]).size();
		table.removeAll();
		// Columns are rebuilt because the number of alternatives can change.
		while (table.getColumnCount() > 0) {
			table.getColumn(0).dispose();
		}
		Structure initial = (Structure) elements[0];
		Structure last = (Structure) elements[1];
		List<?> alternatives = (List<?>) elements[2];
		new TableColumn(table, SWT.LEFT);
		for (int alt = 0; alt < alternatives.size(); alt++) {
			TableColumn column = new TableColumn(table, SWT.CENTER);
			column.setText("x" + (alt + 1));
			column.setToolTipText(alternatives.get(alt).toString());
		}
		Structure shown = last != null ? last : initial;
		// With both structures null there are no rows.
		int rows = shown != null ? ((Object[][]) shown.getPreferences()).length : 0;
		for (int row = 0; row < rows; row++) {
			TableItem item = new TableItem(table, SWT.NONE);
			for (int alt = 0; alt < alternatives.size(); alt++) {
				String finalText = text(last, row, alt);
				String initialText = text(initial, row, alt);
				// Final 0.75 and initial 0.50 show as "0.75 (0.50)". With one side null, only the
				// other is shown. A missing value is "?".
				item.setText(alt + 1, last == null ? initialText : initial == null
						|| finalText.equals(initialText) ? finalText : finalText + " (" + initialText + ")");
			}
		}
		// Labels are set before packing so the label column fits them.
		mark();
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}
		table.requestLayout();
	}

	private static String text(Structure structure, int row, int alt) {
		Object value = structure != null ? structure.getValue(row, alt) : null;
		// A present value must be a Number for the format, or it throws.
		return value != null ? FORMAT.format(value) : "?";
	}

	public void setSelectionIndexAlternative(int index) {
		selectedAlternative = index;
		mark();
	}

	public void setSelectionIndexCriterion(int index) {
		selectedCriterion = index;
		mark();
	}

	/**
	 * Labels the rows with their criteria and colours the selected alternative's column and the
	 * selected criterion's row. A single row standing for one of several criteria is the selected
	 * criterion's.
	 */
	private void mark() {
		Color column = ResourceManager.getColor(255, 236, 200);
		Color cross = ResourceManager.getColor(255, 200, 140);
		TableItem[] items = table.getItems();
		for (int row = 0; row < items.length; row++) {
			// With fewer or more rows than criteria, every row is labelled with the selected
			// criterion; -1 leaves it blank.
			int criterion = items.length == criteria ? row : selectedCriterion;
			items[row].setText(0, criterion >= 0 ? "c" + (criterion + 1) : "");
			boolean markedRow = criterion >= 0 && criterion == selectedCriterion;
			for (int col = 1; col < table.getColumnCount(); col++) {
				boolean markedColumn = col - 1 == selectedAlternative;
				// The crossing cell is darker; the rest of the row and column share the lighter
				// colour.
				items[row].setBackground(col, markedRow && markedColumn ? cross
						: markedRow || markedColumn ? column : null);
			}
		}
	}
}
