package brilato.simulation.gui.part;

import brilato.birt.service.IBIRTService;
import brilato.simulation.service.ISimulationService;
import brilato.structure.Structure;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.runtime.preferences.BundleDefaultsScope;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Part whose whole area is given to one chart through FillLayout.
 */
public class SimulationChartsPart {
	
	public static final String ID = "brilato.simulation.chart.part";
	private static final String BIRT_MODULE = "BIRTChart";
 
		private Composite parent;
		
		@Inject
		private IBIRTService birtService;
		
		@Inject
		private ISimulationService simulationService;		
		
		@PostConstruct
	public void createControls(Composite parent) {
		
		this.parent = parent;
		
		parent.setLayout(new FillLayout());
		
		createChart();
		
	}
	
	

	private void createChart() {
	}

	/**
	 * Reads the module binding from the bundle defaults of the results plugin id. It returns null
	 * when no value is set.
	 */
	private String getStructureModuleBinding() {
		return BundleDefaultsScope.INSTANCE.getNode(ResultsPart.PLUGIN_ID).get(
				this.getPreferenceModuleBindingKey(), 
				null);
	}

	/**
	 * With a selection, the second key of the first Structure preference of the selection's GDMP
	 * is used. Without one, "module.bindings" is used.
	 */
	private String getPreferenceModuleBindingKey() {
		return simulationService.getSelection() != null ? 
				((Structure)simulationService.getSelection().getGDMP().getPreferences().get(0)).getPreferencesKeys()[1]:
				"module.bindings" ;
	}

}
