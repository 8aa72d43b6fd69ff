/*
 * Holds string values that e4's @Translation injection fills in by field name. The parts pass them
 * as the first argument of ElementPanelComposite.addCommand, next to a label taken from Messages.
 */
package brilato.simulation.gui.icons;

public class Icons {
	public String export_preferences;
	public String value;
	public String field;
	public String close;
	public String simulation;
	public String ok_status;
	public String next;
	public String back;
	public String criteria;
	public String experts;
	public String alternatives;
	public String deselect;
	public String start;
	public String end;
	public String go;
	public String report;
	public String wrong_status;
	public String not_applicable_status;
	public String save_chart;
	public String export_preferences_dialog;
	public String modify_preferences;
	public String behavior_field;
	public String configuration_field;
	public String setting_field;
	public String metrics;
}
