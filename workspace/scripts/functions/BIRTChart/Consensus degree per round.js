// Area chart of the consensus degree after each round of the selected simulation (variable
// "simulation", null when none is selected; absent in the simulations charts part): 1 - the mean
// absolute difference between the experts' values and the collective's (the last entry).
if (typeof simulation != "undefined" && simulation != null) {
	var definition = Packages.brilato.consensusmodel.definition;
	var rounds = simulation.getResult().get(definition.EResultElements.rounds_results);
	var labels = [], degrees = [];
	for (var r = 0; r < rounds.size(); r++) {
		var preferences = rounds.get(r).get(definition.ERoundResult.pos_preferences);
		var collective = preferences[preferences.length - 1].getPreferences();
		var sum = 0, count = 0;
		for (var e = 0; e < preferences.length - 1; e++) {
			var values = preferences[e].getPreferences();
			for (var i = 0; i < values.length; i++)
				for (var j = 0; j < values[i].length; j++) {
					sum += Math.abs(values[i][j] - collective[i][j]);
					count++;
				}
		}
		labels.push(String(r + 1));
		degrees.push(1 - sum / count);
	}
	birtService.createAreaChart("Consensus degree per round", "Round", "Consensus degree",
			labels, degrees);
}
