package brilato.structure.gui.service;

import org.eclipse.swt.widgets.Composite;

import brilato.structure.gui.composite.StructureComposite;

/**
 * Makes the widgets of the structures this program knows: the decision matrix.
 */
public class UIStructureService implements IUIStructureService {

	@Override
	public StructureComposite createSimulationComposite(String structureId, Composite parent) {
		// Any id other than "decisionmatrix", null included, gives null instead of a widget.
		return "decisionmatrix".equals(structureId) ? new StructureComposite(parent) : null;
	}
}
