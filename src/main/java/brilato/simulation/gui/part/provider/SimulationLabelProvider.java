/*
 * Renders Simulation rows in a column viewer: the label is the run's time of day with a plugin
 * icon, and a custom tooltip lists date, GDMP class name and consensus model id, plus behavior id
 * when the model's registry flags WithFeedback. The tooltip look is fixed: non-native, shifted 5
 * pixels, shown after 1 second for 60 seconds, in a 10-point monospace font with fixed colors.
 * Non-Simulation elements get null text, image and tooltip.
 */
package brilato.simulation.gui.part.provider;

import brilato.consensusmodel.definition.EElements;
import brilato.consensusmodel.service.IConsensusModelService;
import brilato.simulation.Simulation;
import brilato.simulation.gui.icons.Icons;
import brilato.simulation.gui.l10n.Messages;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.wb.swt.ResourceManager;

@Creatable
public class SimulationLabelProvider extends ColumnLabelProvider {

	private static final String PLUGIN_ID = "brilato.simulation.gui";
	/**
	 * Time of day only, without the date; a timestamp at 14:03:07.250 local time renders as
	 * "14:03:07.250".
	 */
	private static final String HOUR_FORMAT = "HH:mm:ss.SSS";
	private static final int TOOL_TIP_PADDING = 5;
	private static final int TOOL_TIP_DELAY = 1000;
	private static final int TOOL_TIP_TIME_DISPLAYED = 60000;

	@Inject
	@Translation
	private Icons icons;

	@Inject
	@Translation
	private Messages messages;

	@Inject
	private IConsensusModelService consensusModelService;

	/**
	 * Created on the first tooltip request and reused for every later one.
	 */
	private Font toolTipFont;

	@Override
	public String getText(Object element) {
		if (element instanceof Simulation) {
			return date(((Simulation) element).getTimeStamp());
		}
		return null;
	}

	private String date(final long time) {
		// A fresh formatter is built on each call rather than shared; it formats in the JVM
		// default time zone.
		final SimpleDateFormat sdf = new SimpleDateFormat(HOUR_FORMAT);
		final Date date = new Date(time);
		return sdf.format(date);
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof Simulation) {
			return ResourceManager.getPluginImage(PLUGIN_ID, icons.simulation);
		}
		return null;
	}

	@Override
	public String getToolTipText(final Object element) {
		if (element instanceof Simulation) {
			return generateText((Simulation) element);
		}
		return null;
	}

	private String generateText(final Simulation simulation) {
		final String entryFormat = "{0}: {1}";
		// Each line is "label: value" from entryFormat, joined by newlines; with feedback a fourth
		// behavior line is added, otherwise only date, GDMP and model appear.
		return withFeedback(simulation)
				? MessageFormat.format("{0}\n{1}\n{2}\n{3}",
						// @formatter:off
								MessageFormat.format(entryFormat, messages.date, date(simulation.getTimeStamp())),
								MessageFormat.format(entryFormat, messages.gdmp, simulation.getGDMP().getSimpleName()),
								MessageFormat.format(entryFormat, messages.consensus_model,
										simulation.getConsensusModelId()),
								MessageFormat.format(entryFormat, messages.behavior, simulation.getBehaviorId()))
				// @formatter:on
				: MessageFormat.format("{0}\n{1}\n{2}",
						// @formatter:off
								MessageFormat.format(entryFormat, messages.date, date(simulation.getTimeStamp())),
								MessageFormat.format(entryFormat, messages.gdmp, simulation.getGDMP().getSimpleName()),
								MessageFormat.format(entryFormat, messages.consensus_model,
										simulation.getConsensusModelId()));
		// @formatter:on
	}

	private boolean withFeedback(Simulation simulation) {
		// Same check as in the settings provider: only the exact string "true" shows the behavior
		// line.
		return consensusModelService.getRegistry(simulation.getConsensusModelId()).getElement(EElements.WithFeedback)
				.equals(Boolean.TRUE.toString());
	}

	@Override
	public boolean useNativeToolTip(Object object) {
		return false;
	}

	@Override
	public Point getToolTipShift(Object object) {
		return new Point(TOOL_TIP_PADDING, TOOL_TIP_PADDING);
	}

	@Override
	public int getToolTipDisplayDelayTime(Object object) {
		return TOOL_TIP_DELAY;
	}

	@Override
	public int getToolTipTimeDisplayed(Object object) {
		return TOOL_TIP_TIME_DISPLAYED;
	}

	@Override
	public Color getToolTipBackgroundColor(Object object) {
		return ResourceManager.getColor(255, 244, 230);
	}

	@Override
	public Color getToolTipForegroundColor(Object object) {
		return ResourceManager.getColor(60, 47, 47);
	}

	@Override
	public Font getToolTipFont(Object object) {
		return getToolTipFont();
	}

	private Font getToolTipFont() {
		if (toolTipFont == null) {
			toolTipFont = ResourceManager.getFont("Monospace", 10, SWT.NORMAL);
		}
		return toolTipFont;
	}
}
