/*
 * Configures the element table for criteria: "criteria" picks gdmp.getCriteria, rows are labelled
 * c1, c2 and so on, and clicks read and write the service's selected criterion. A
 * selected-criterion event re-lists the rows, so a selection made elsewhere shows here.
 */
package brilato.simulation.gui.composite;

import java.util.Map;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.swt.widgets.Composite;

/**
 * Criteria list in the element table, tied to the simulation service's selected criterion.
 */
public class CriteriaTableViewer extends ElementTableViewer {

	public CriteriaTableViewer(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	String getIconPath() {
		return icons.criteria;
	}

	@Override
	String getLabelText() {
		return messages.criteria;
	}

	@Override
	String getPrefix() {
		return "c";
	}

	@Override
	String getElement() {
		// Must match a case in the base class's getElements switch, since any other string falls
		// through to the alternatives.
		return "criteria";
	}

	@Override
	void setSelection(String selection) {
		simulationService.setSelectedCriterion(selection);
	}

	@Override
	String getServiceSelection() {
		return simulationService.getSelectedCriterion();
	}

	@Inject
	@Optional
	private void subscribeTopicSimulationSelectedCriterionUpdated(
			@UIEventTopic("SIMULATIONS/SIMULATION_SELECTED_CRITERION") Map<String, String> event) {
		// Rebuilding the rows also re-applies the service's selection to the table.
		setInput();
	}
}
