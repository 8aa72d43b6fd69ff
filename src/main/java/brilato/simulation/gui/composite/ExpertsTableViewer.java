/*
 * Configures the element table for experts: "experts" picks gdmp.getExperts, rows are labelled e1,
 * e2 and so on, and clicks read and write the service's selected expert. A selected-expert event
 * re-lists the rows, so a selection made elsewhere shows here.
 */
package brilato.simulation.gui.composite;

import java.util.Map;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.swt.widgets.Composite;

/**
 * Experts list in the element table, tied to the simulation service's selected expert.
 */
public class ExpertsTableViewer extends ElementTableViewer {

	public ExpertsTableViewer(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	String getIconPath() {
		return icons.experts;
	}

	@Override
	String getLabelText() {
		return messages.experts;
	}

	@Override
	String getPrefix() {
		return "e";
	}

	@Override
	String getElement() {
		// Must match the "experts" case in the base class's getElements, or the table would list
		// alternatives.
		return "experts";
	}

	@Override
	void setSelection(String selection) {
		simulationService.setSelectedExpert(selection);
	}

	@Override
	String getServiceSelection() {
		return simulationService.getSelectedExpert();
	}

	@Inject
	@Optional
	private void subscribeTopicSimulationSelectedExpertUpdated(
			@UIEventTopic("SIMULATIONS/SIMULATION_SELECTED_EXPERT") Map<String, String> event) {
		// Rebuilding the rows also re-applies the service's selection to the table.
		setInput();
	}
}
