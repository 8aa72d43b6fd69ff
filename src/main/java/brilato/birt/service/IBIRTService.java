package brilato.birt.service;

import org.eclipse.swt.widgets.Composite;

/**
 * Charts: one is prepared, then put on a parent, whose data can be replaced.
 */
public interface IBIRTService {

	void createAreaChart(String title, String xTitle, String yTitle, String[] categories, double[] values);

	/**
	 * Uses the chart prepared by createAreaChart; with none prepared, nothing is drawn.
	 */
	void createCanvas(Composite parent, int style);

	void updateDataset(String[] categories, double[] values, Composite parent);
}
