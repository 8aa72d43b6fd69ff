package brilato.consensusmodel.definition;

/**
 * Keys of a simulation's result; the declaration order is the row order of the Settings and Results
 * tables.
 */
public enum EResultElements {
	/**
	 * Reordering these constants reorders the rows of the Settings and Results tables.
	 */
	consensus_model, number_of_experts, number_of_alternatives, number_of_criteria, experts, alternatives,
	consensus_threshold, maxround, initial_consensus_degree, consensus_degree_achieved, number_of_rounds_required,
	ranking_of_alternatives, classification_of_alternatives, solution_set_of_alternatives, preferences,
	rounds_results
}
