package brilato.structure.gui.service;

import org.eclipse.swt.widgets.Composite;

import brilato.structure.gui.composite.StructureComposite;

/**
 * Widgets for each kind of structure.
 */
public interface IUIStructureService {

	/**
	 * Makes the widget for the structure named by structureId inside parent.
	 */
	StructureComposite createSimulationComposite(String structureId, Composite parent);
}
