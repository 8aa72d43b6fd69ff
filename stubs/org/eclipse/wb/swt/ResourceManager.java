/*
 * Stand-in for the WindowBuilder-generated helper of the same name, which no registry serves:
 * only the members the plug-in calls, written from their callers.
 */
package org.eclipse.wb.swt;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;

/**
 * Images from a bundle path, fonts and colours, created once and cached.
 */
public class ResourceManager {

	private static final Map<String, Image> IMAGES = new HashMap<>();
	private static final Map<String, Font> FONTS = new HashMap<>();
	private static final Map<String, Color> COLORS = new HashMap<>();

	/**
	 * Returns the image at the path inside the plug-in, or null when it has none there.
	 */
	public static Image getPluginImage(String pluginId, String path) {
		return IMAGES.computeIfAbsent(pluginId + '/' + path, key -> {
			Bundle bundle = Platform.getBundle(pluginId);
			URL url = bundle != null ? bundle.getEntry(path) : null;
			if (url == null) {
				return null;
			}
			try (InputStream stream = url.openStream()) {
				return new Image(Display.getCurrent(), stream);
			} catch (IOException e) {
				return null;
			}
		});
	}

	public static Font getFont(String name, int height, int style) {
		return FONTS.computeIfAbsent(name + '|' + height + '|' + style,
				key -> new Font(Display.getCurrent(), new FontData(name, height, style)));
	}

	public static Color getColor(int r, int g, int b) {
		return COLORS.computeIfAbsent(r + "," + g + "," + b, key -> new Color(Display.getCurrent(), r, g, b));
	}

	public static Color getColor(int systemColorId) {
		return Display.getCurrent().getSystemColor(systemColorId);
	}
}
