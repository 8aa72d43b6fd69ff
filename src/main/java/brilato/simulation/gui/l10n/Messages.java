/*
 * Carries the user-facing texts of the simulation GUI as public String fields, which e4's
 * @Translation injection fills per field name from the translation resources, so each field's name
 * is its lookup key. Parts receive a filled instance through @Inject @Translation and read the
 * fields directly, for example deselect as the label of the deselect commands.
 */
package brilato.simulation.gui.l10n;

/**
 * Fields have no initializer and stay null in an instance not created by the translation service,
 * so readers should obtain this class through injection.
 */
public class Messages {
	/**
	 * Renaming a field changes which resource entry it reads, so the entry has to be renamed with
	 * it.
	 */
	public String close;
	public String configure_simulation;
	public String configure_simulation_description;
	public String no_gdmp_selected;
	public String no_behavior_selected;
	public String no_attitude_selected;
	public String no_configuration_selected;
	public String gdmp;
	public String behavior;
	public String button_ok;
	public String button_cancel;
	public String no_model_selected;
	public String model;
	public String attitude;
	public String name;
	public String module_bindings;
	public String font;
	public String button_apply;
	public String button_restore;
	public String preferences;
	public String invalid_configuration;
	public String problem_settings_alternatives;
	public String problem_settings;
	public String problem_settings_number_of_experts;
	public String problem_settings_maxround;
	public String problem_settings_consensus_threshold;
	public String initial_preferences;
	public String image_files;
	public String image_valid_files;
	public String image_saved;
	public String preferences_x_flush_fail;
	public String preferences_x_clear_fail;
	public String consensus_model;
	public String consensus_model_chosen;
	public String out_memory;
	public String out_memory_fail;
	public String simulate_fail;
	public String gdmp_contains_missing_values;
	public String maxround;
	public String consensus_threshold;
	public String go_to_viewer;
	public String results;
	public String configuration;
	public String number_of_alternatives;
	public String number_of_rounds_required;
	public String consensus_degree_achieved;
	public String initial_consensus_degree;
	public String alternatives;
	public String expert_x;
	/**
	 * Read by GDMPPart for the experts, criteria and alternatives panels, paired with
	 * Icons.deselect.
	 */
	public String deselect;
	public String date;
	public String id;
	public String value;
	public String consistency;
	public String consistency_evolution;
	public String round_x;
	public String metrics;
	public String classification_of_alternatives;
	public String simulations_charts;
	public String number_of_experts;
	public String preference_visualization;
	public String next_round;
	public String previous_round;
	public String not_supported;
	public String criteria;
	public String ranking;
	public String final_preferences;
	public String rounds_results;
	public String ranking_of_alternatives;
	public String no_multicriteria_selected;
	public String multicriteria_selected;
	public String results_consensus_degree_achieved;
	public String results_initial_consensus_degree;
	public String results_number_of_rounds_required;
	public String results_ranking_of_alternatives;
	public String results_the_solution_set_of_alternatives;
	public String command_executed;
	public String command_can_executed_result;
	public String experts;
	public String collective;
	public String solution_set_of_alternatives;
	public String no_feasible;
	public String no_feasible_fail;
	public String criterion_x;
	public String no_information_supported;
	public String save_image;
	public String image_saved_in_file_x;
	public String simulation_done;
	public String simulation_x_done;
	/**
	 * Icons has a field of the same name; each class is injected on its own, so the two values are
	 * independent of each other.
	 */
	public String export_preferences;
	public String export_preferences_description;
	public String field;
	public String simulation_charts;
}
