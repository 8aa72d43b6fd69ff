/*
 * Checks that the settings part, once shown, holds a table whose first two column headers read
 * Field and Value and each carry an image; it runs on the UI thread, pulls workbench services from
 * E4Test, shows the part, then walks its widget tree to reach the table.
 */
package brilato.simulation.gui.part;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import brilato.simulation.gui.uitest.E4Test;
import brilato.simulation.gui.uitest.OnUIThread;

/** The bundle's texts and icons reach a part of the model through @Translation. */
@ExtendWith(OnUIThread.class)
public class SettingsPartTest {

	@Test
	void settingsTableShowsTranslatedHeadersWithIcons() {
		MPart part = (MPart) E4Test.get(EModelService.class).find("brilato.simulation.settings.part",
				E4Test.get(MApplication.class));
		// The part is shown first so it is rendered and getWidget returns its composite for the
		// search.
		E4Test.get(EPartService.class).showPart(part, EPartService.PartState.VISIBLE);
		Table table = find((Composite) part.getWidget());
		assertEquals("Field", table.getColumn(0).getText());
		assertEquals("Value", table.getColumn(1).getText());
		assertNotNull(table.getColumn(0).getImage());
		assertNotNull(table.getColumn(1).getImage());
	}

	/**
	 * Depth-first search returning the first Table in child order, or null when none exists below.
	 */
	private static Table find(Composite composite) {
		for (Control child : composite.getChildren()) {
			// Table is tested before Composite because an SWT Table is itself a Composite and
			// would otherwise be searched into.
			Table table = child instanceof Table ? (Table) child
					: child instanceof Composite ? find((Composite) child) : null;
			if (table != null) {
				return table;
			}
		}
		return null;
	}
}
