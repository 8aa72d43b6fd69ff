// Area chart of the rounds each simulation of the stack (variable "simulations", absent in the
// simulation charts part) needed.
var stack = typeof simulations != "undefined" ? simulations.toArray() : [];
if (stack.length > 0) {
	var labels = [], rounds = [];
	for (var s = 0; s < stack.length; s++) {
		labels.push(String(s + 1));
		rounds.push(stack[s].getResult().get(Packages.brilato.consensusmodel.definition.EResultElements.number_of_rounds_required));
	}
	birtService.createAreaChart("Rounds per simulation", "Simulation", "Rounds",
			labels, rounds);
}
