/*
 * Draws charts for the simulation service's current selection, one for each function name listed
 * in the simulation.chart.functions preference, side by side in a FillLayout. createControls
 * builds them once, and each SIMULATIONS/SELECTION event disposes every child of the parent and
 * runs createChart again.
 */
package brilato.simulation.gui.part;

import brilato.ase.Function;
import brilato.ase.service.IASEService;
import brilato.birt.service.IBIRTService;
import brilato.simulation.service.ISimulationService;

import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.runtime.preferences.BundleDefaultsScope;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SimulationChartsPart {
	
	public static final String ID = "brilato.simulation.chart.part";
	/**
	 * Prefix of the function keys: a name n from the preference is looked up as BIRTChart/n.
	 */
	private static final String BIRT_MODULE = "BIRTChart";
 
		private Composite parent;
		
		@Inject
		private IBIRTService birtService;
		
		@Inject
		private ISimulationService simulationService;		
		
		@Inject
		private IASEService aseService;

		/**
		 * Names separated by semicolons. For example, "a;b" looks up BIRTChart/a and then
		 * BIRTChart/b, and the charts appear in that order.
		 */
		@Inject
		@Preference(nodePath = ResultsPart.PLUGIN_ID, value = "simulation.chart.functions")
		private String functions;
		
		@PostConstruct
	public void createControls(Composite parent) {
		
		this.parent = parent;
		
		// FillLayout divides the part's area among all canvases created in createChart, one cell
		// each.
		parent.setLayout(new FillLayout());
		
		createChart();
		
	}
	
	

	/**
	 * Subscribes the topic "SIMULATIONS/SELECTION": the charts are drawn anew for the selection now.
	 * @param event
	 */
	@Inject
	@Optional
	private void subscribeTopicSimulationSelectionUpdated(@UIEventTopic("SIMULATIONS/SELECTION") Map<String,String> event) {
		// Disposing every old canvas first keeps charts from earlier selections from piling up
		// beside the new ones.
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
						.putVariable("simulation", simulationService.getSelection())
						.addLine(function.getScript())
						.eval();
				// Each evaluated function adds one canvas as the next child of parent, after its
				// script has run.
				birtService.createCanvas(parent, SWT.NONE);
			}
		}
	}

	private String getStructureModuleBinding() {
		return BundleDefaultsScope.INSTANCE.getNode(ResultsPart.PLUGIN_ID).get(
				this.getPreferenceModuleBindingKey(), 
				null);
	}

	private String getPreferenceModuleBindingKey() {
		return simulationService.getSelection() != null ? 
				simulationService.getSelection().getGDMP().getPreferences().get(0).getPreferencesKeys()[1]:
				"module.bindings" ;
	}

}
