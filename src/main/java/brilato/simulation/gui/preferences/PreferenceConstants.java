/*
 * Names the preference node and the keys for stored module bindings and chart function lists,
 * whose items are joined with ";".
 */
package brilato.simulation.gui.preferences;

public interface PreferenceConstants {

	String NODEPATH = "brilato.simulation.gui";

	String MODULE_BINDINGS_KEY = "module.bindings";
	String MODULE_BINDING_SEPARATOR = ";";

	String SIMULATION_CHART_FUNCTIONS_KEY = "simulation.chart.functions";
	String SIMULATIONS_CHART_FUNCTIONS_KEY = "simulations.chart.functions";
	String CHARTS_SEPARATOR = ";";

}
