package brilato.simulation.gui.part;

import brilato.birt.service.IBIRTService;
import brilato.simulation.service.ISimulationService;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Part whose whole area is given to one chart through FillLayout.
 */
public class SimulationsChartsPart {
	
	public static final String ID = "brilato.simulations.chart.part";
	private static final String BIRT_MODULE = "BIRTChart";
 
		private Composite parent;
		
		@Inject
		private IBIRTService birtService;

		@Inject
		ISimulationService simulationService;
		
		@PostConstruct
	public void createControls(Composite parent) {
		
		this.parent = parent;
		
		parent.setLayout(new FillLayout());
		
		createChart();
		
	}
	
	

	private void createChart() {
	}

}
