package brilato.simulation.gui.part;

import brilato.ase.Function;
import brilato.ase.service.IASEService;
import brilato.birt.service.IBIRTService;
import brilato.simulation.service.ISimulationService;

import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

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
		
		@Inject
		private IASEService aseService;

		@Inject
		@Preference(nodePath = ResultsPart.PLUGIN_ID, value = "simulations.chart.functions")
		private String functions;
		
		@PostConstruct
	public void createControls(Composite parent) {
		
		this.parent = parent;
		
		parent.setLayout(new FillLayout());
		
		createChart();
		
	}
	
	

	/**
	 * Subscribes the topic "SIMULATIONS/ADDED": the charts are drawn anew for every simulation
	 * run so far.
	 * @param event
	 */
	@Inject
	@Optional
	private void subscribeTopicSimulationAdded(@UIEventTopic("SIMULATIONS/ADDED") Map<String,String> event) {
		for (Control chart : parent.getChildren())
			chart.dispose();
		createChart();
	}

	/**
	 * Evaluates each chart function the preference names, then puts the chart it prepared on the
	 * parent; a name no function has any more is passed over.
	 */
	private void createChart() {
		for (String name : functions.split(";")) {
			Function function = aseService.getFunctions().get(BIRT_MODULE + "/" + name);
			if (function != null) {
				aseService.createFragmentBuilder()
						.putVariable("simulations", simulationService.getSimulationStack().values())
						.addLine(function.getScript())
						.eval();
				birtService.createCanvas(parent, SWT.NONE);
			}
		}
	}

}
