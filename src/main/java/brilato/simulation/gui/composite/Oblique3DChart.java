package brilato.simulation.gui.composite;

import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.wb.swt.ResourceManager;
import org.swtchart.Chart;
import org.swtchart.IAxis;
import org.swtchart.ILineSeries;
import org.swtchart.ILineSeries.PlotSymbolType;
import org.swtchart.ISeries;
import org.swtchart.ISeries.SeriesType;
import org.swtchart.LineStyle;
import org.swtchart.Range;

/**
 * The chart of the 3D maps (MDS3DComposite, PCA3DComposite): each round's points drawn as the 2D
 * maps draw them, one dot per expert and the collective last, the third coordinate shown by an
 * oblique (cabinet) projection: (x, y, z) is drawn at (x + z/2 cos 45°, y + z/2 sin 45°), with the
 * three axes through the origin.
 */
final class Oblique3DChart {

	/**
	 * Half depth along 45°: cos 45° equals sin 45°, so one factor (about 0.354) serves both x and
	 * y.
	 */
	private static final double DEPTH = 0.5 * Math.cos(Math.PI / 4);
	private static final String AXIS = "axis ";

	private Oblique3DChart() {
	}

	/**
	 * Creates the chart filling the parent's grid, with the labels of the experts' dots.
	 */
	static Chart create(Composite parent) {
		Chart chart = new Chart(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true)
				.span(((GridLayout) parent.getLayout()).numColumns, 1).applyTo(chart);
		chart.getTitle().setText("");
		chart.getAxisSet().getXAxis(0).getTitle().setText("");
		chart.getAxisSet().getYAxis(0).getTitle().setText("");
		chart.getLegend().setPosition(SWT.BOTTOM);
		chart.getPlotArea().addListener(SWT.Paint, e -> label(chart, e));
		return chart;
	}

	/**
	 * Draws the round (an index of rounds, each {x, y, z} rows by dot); with no rounds it only
	 * clears the chart. Axes keep one range over all rounds.
	 */
	static void draw(Chart chart, List<double[][]> rounds, int round, String[] expertNames, String collective) {
		// All series go, the axes too, so each draw starts from an empty chart.
		for (ISeries series : chart.getSeriesSet().getSeries()) {
			chart.getSeriesSet().deleteSeries(series.getId());
		}
		if (rounds.isEmpty()) {
			chart.redraw();
			return;
		}
		// The largest absolute coordinate over all rounds, not just the one drawn, so the axes
		// keep one scale while rounds change.
		double range = 0;
		for (double[][] points : rounds) {
			for (double[] coordinates : points) {
				for (double value : coordinates) {
					range = Math.max(range, Math.abs(value));
				}
			}
		}
		// With every coordinate 0, the axes still span ±2.
		range = range == 0 ? 2 : range;
		String[] axes = { "x", "y", "z" };
		for (int axis = 0; axis < 3; axis++) {
			double[] from = new double[3], to = new double[3];
			from[axis] = -range;
			to[axis] = range;
			// Axis series ids carry the AXIS prefix; label() relies on it to tell axes from dots.
			ILineSeries series = (ILineSeries) chart.getSeriesSet().createSeries(SeriesType.LINE, AXIS + axes[axis]);
			series.setDescription(axes[axis]);
			series.setSymbolType(PlotSymbolType.NONE);
			series.setLineColor(ResourceManager.getColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
			series.setXSeries(new double[] { projectX(from), projectX(to) });
			series.setYSeries(new double[] { projectY(from), projectY(to) });
			series.setVisibleInLegend(false);
		}
		// The round must be a valid index. Its points are three rows (x, y, z), each with one
		// column per expert and a last column for the collective.
		double[][] points = rounds.get(round);
		// "<=" includes the collective, drawn last, which label() leaves unnamed.
		for (int r = 0, g = 0, b = 0, dot = 0; dot <= expertNames.length; dot++) {
			double[] point = { points[0][dot], points[1][dot], points[2][dot] };
			// The label is also the series id, so a name starting with AXIS would be labelled as
			// an axis.
			String label = (dot < expertNames.length) ? expertNames[dot] : collective;
			ILineSeries series = (ILineSeries) chart.getSeriesSet().createSeries(SeriesType.LINE, label);
			series.setDescription(label);
			// Colours step per dot modulo 255: the first dot is (25, 100, 200), the second (50,
			// 200, 145).
			r = (r + 25) % 255; g = (g + 100) % 255; b = (b + 200) % 255;
			series.setSymbolColor(ResourceManager.getColor(r, g, b));
			series.setSymbolType(PlotSymbolType.DIAMOND);
			series.setSymbolSize(8);
			series.setLineStyle(LineStyle.NONE);
			series.setXSeries(new double[] { projectX(point) });
			series.setYSeries(new double[] { projectY(point) });
		}
		// A projected coordinate reaches at most range·(1 + DEPTH), plus a 10% margin; a range of
		// 2 gives about ±2.98.
		Range axesRange = new Range(-range * (1 + DEPTH) * 1.1, range * (1 + DEPTH) * 1.1);
		for (IAxis axis : chart.getAxisSet().getAxes()) {
			// X and Y get the same range, so the depth axis keeps its 45° slope in data units.
			axis.setRange(axesRange);
		}
		chart.redraw();
	}

	private static double projectX(double[] point) {
		return point[0] + DEPTH * point[2];
	}

	private static double projectY(double[] point) {
		return point[1] + DEPTH * point[2];
	}

	/**
	 * Names the axes at their positive ends and each expert's dot as the 2D maps do: the first
	 * letter of the name and a running number (the collective, last, is left unnamed).
	 */
	private static void label(Chart chart, Event event) {
		IAxis xAxis = chart.getAxisSet().getXAxis(0);
		IAxis yAxis = chart.getAxisSet().getYAxis(0);
		ISeries[] series = chart.getSeriesSet().getSeries();
		// Labels are half transparent.
		event.gc.setAlpha(120);
		// The last series, the collective, is skipped. The axes come first, so cont counts only
		// experts. Expert names must not be empty.
		for (int cont = 1, s = 0; s < series.length - 1; s++) {
			double[] xS = series[s].getXSeries();
			double[] yS = series[s].getYSeries();
			boolean axis = series[s].getId().startsWith(AXIS);
			String text = axis ? series[s].getDescription() : series[s].getDescription().substring(0, 1) + cont++;
			// The last point is an axis's positive end, or a dot's only point.
			int i = xS.length - 1;
			event.gc.drawText(text, xAxis.getPixelCoordinate(xS[i]) + 4, yAxis.getPixelCoordinate(yS[i]),
					SWT.DRAW_TRANSPARENT);
		}
	}
}
