package brilato.birt.service;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.swtchart.Chart;
import org.swtchart.IAxis;
import org.swtchart.ILineSeries;
import org.swtchart.ISeries.SeriesType;

/**
 * Area charts drawn with SWTChart: createAreaChart keeps the chart's data until createCanvas puts
 * it on a parent; updateDataset replaces the data of the last chart on a parent.
 */
public class BIRTService implements IBIRTService {

	private static final String SERIES = "values";

	/**
	 * Set by createAreaChart and cleared by createCanvas. Null titles means no chart is prepared.
	 */
	private String[] titles;
	private String[] categories;
	private double[] values;

	@Override
	public void createAreaChart(String title, String xTitle, String yTitle, String[] categories, double[] values) {
		this.titles = new String[] { title, xTitle, yTitle };
		// The arrays are kept as given, not copied, until createCanvas reads them.
		this.categories = categories;
		this.values = values;
	}

	/**
	 * Does nothing when no chart is prepared; a prepared chart is put on one parent only.
	 */
	@Override
	public void createCanvas(Composite parent, int style) {
		if (titles == null)
			return;
		Chart chart = new Chart(parent, style);
		chart.getTitle().setText(titles[0]);
		chart.getAxisSet().getXAxis(0).getTitle().setText(titles[1]);
		chart.getAxisSet().getYAxis(0).getTitle().setText(titles[2]);
		chart.getLegend().setVisible(false);
		// The chart's only series; setDataset finds it again by this name.
		ILineSeries series = (ILineSeries) chart.getSeriesSet().createSeries(SeriesType.LINE, SERIES);
		series.enableArea(true);
		setDataset(chart, categories, values);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(chart);
		parent.layout();
		titles = null;
	}

	@Override
	public void updateDataset(String[] categories, double[] values, Composite parent) {
		Control[] children = parent.getChildren();
		// Searched from the last child, so the most recently added chart is updated. A parent with
		// no chart is left unchanged.
		for (int i = children.length - 1; i >= 0; i--) {
			if (children[i] instanceof Chart) {
				setDataset((Chart) children[i], categories, values);
				children[i].redraw();
				return;
			}
		}
	}

	private void setDataset(Chart chart, String[] categories, double[] values) {
		IAxis xAxis = chart.getAxisSet().getXAxis(0);
		// Category mode labels the x ticks with the category strings; categories and values are
		// paired by index.
		xAxis.enableCategory(true);
		xAxis.setCategorySeries(categories);
		chart.getSeriesSet().getSeries(SERIES).setYSeries(values);
		// Rescales both axes to fit the new data.
		chart.getAxisSet().adjustRange();
	}
}
