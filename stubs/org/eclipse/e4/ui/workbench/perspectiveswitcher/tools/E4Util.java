/*
 * Stand-in for the helper of the same name from a third-party e4 perspective switcher, which no
 * registry serves: only the member the plug-in calls, written from its caller.
 */
package org.eclipse.e4.ui.workbench.perspectiveswitcher.tools;

import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;

/**
 * Model helpers.
 */
public class E4Util {

	/**
	 * Selects the element in each parent container up to its window, so that it becomes visible.
	 */
	@SuppressWarnings("unchecked")
	public static void setWindowSelectedElement(MUIElement element) {
		MUIElement child = element;
		while (child != null && !(child instanceof MWindow)) {
			MElementContainer<MUIElement> parent = child.getParent();
			if (parent != null) {
				parent.setSelectedElement(child);
			}
			child = parent;
		}
	}
}
