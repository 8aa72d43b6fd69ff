// Minimum cost metric: the total absolute distance from each expert's initial preferences to the
// final collective.

function metric(simulation) {
	var definition = Packages.brilato.consensusmodel.definition;
	var result = simulation.getResult();
	var initial = result.get(definition.EResultElements.rounds_results).get(0).get(definition.ERoundResult.pre_preferences);
	var last = result.get(definition.EResultElements.preferences);
	var collective = last[last.length - 1].getPreferences();
	var cost = 0;
	for (var e = 0; e < initial.length - 1; e++) {
		var x = initial[e].getPreferences();
		for (var i = 0; i < x.length; i++)
			for (var j = 0; j < x[i].length; j++)
				cost += Math.abs(x[i][j] - collective[i][j]);
	}
	return cost;
}
