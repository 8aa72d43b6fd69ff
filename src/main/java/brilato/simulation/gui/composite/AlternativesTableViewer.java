/*
 * Fills ElementTableViewer's hooks for alternatives: the icon, the label, the prefix "x" and the
 * element key "alternatives". It reads and writes the selection through the simulation service's
 * selected alternative, and reloads its input each time a selected alternative event arrives.
 */
package brilato.simulation.gui.composite;

import java.util.Map;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.swt.widgets.Composite;

public class AlternativesTableViewer extends ElementTableViewer {

	public AlternativesTableViewer(Composite parent, int style) {
		super(parent, style);
	}
	
	@Override
	String getIconPath() {
		return icons.alternatives;
	}
	
	@Override
	String getLabelText() {
		return messages.alternatives;
	}
	
	@Override
	String getPrefix() {
		return "x";
	}
	
	@Override
	String getElement() {
		return "alternatives";
	}

	@Override
	void setSelection(String selection) {
		simulationService.setSelectedAlternative(selection);
	}

	@Override
	String getServiceSelection() {
		return simulationService.getSelectedAlternative();
	}

    @Inject
    @Optional
    private void subscribeTopicSimulationSelectedAlternativeUpdated(
            @UIEventTopic("SIMULATIONS/SIMULATION_SELECTED_ALTERNATIVE") Map<String, String> event) {
        // Reloads from the service, so the table follows selections made elsewhere.
        setInput();
    }
}
