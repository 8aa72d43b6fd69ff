// Quality metric: the consensus degree achieved.

function metric(simulation) {
	return simulation.getResult().get(Packages.brilato.consensusmodel.definition.EResultElements.consensus_degree_achieved);
}
