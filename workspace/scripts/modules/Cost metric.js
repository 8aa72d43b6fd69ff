// Cost metric: the total absolute change between each expert's initial and final preferences.

function metric(simulation) {
	var definition = Packages.brilato.consensusmodel.definition;
	var result = simulation.getResult();
	var initial = result.get(definition.EResultElements.rounds_results).get(0).get(definition.ERoundResult.pre_preferences);
	var last = result.get(definition.EResultElements.preferences);
	var cost = 0;
	// The last entry is the collective.
	for (var e = 0; e < last.length - 1; e++)
		cost += distance(initial[e], last[e]);
	return cost;
}

// The sum of the absolute differences between the values of two structures of the same shape.
function distance(a, b) {
	var x = a.getPreferences(), y = b.getPreferences(), d = 0;
	for (var i = 0; i < x.length; i++)
		for (var j = 0; j < x[i].length; j++)
			d += Math.abs(x[i][j] - y[i][j]);
	return d;
}
