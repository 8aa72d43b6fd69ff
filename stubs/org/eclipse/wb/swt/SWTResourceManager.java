/*
 * Stand-in for the WindowBuilder-generated helper of the same name, which no registry serves:
 * only the member the plug-in calls, written from its callers.
 */
package org.eclipse.wb.swt;

import org.eclipse.swt.graphics.Font;

/**
 * Cached fonts.
 */
public class SWTResourceManager {

	/**
	 * Returns the cached font of the name, height and style.
	 */
	public static Font getFont(String name, int height, int style) {
		return ResourceManager.getFont(name, height, style);
	}
}
