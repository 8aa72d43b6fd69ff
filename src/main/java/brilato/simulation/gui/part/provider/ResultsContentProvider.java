/*
 * Turns a simulation's result map into table rows. Only entries whose key is one of the five kinds
 * in VALID_ELEMENTS, and whose value is not the string "undefined", are kept. Each kept entry is
 * wrapped as the pair (ProblemElement, original entry), which is the shape the setting label
 * provider reads.
 */
package brilato.simulation.gui.part.provider;

import brilato.consensusmodel.definition.EResultElements;
import brilato.simulation.Simulation;
import brilato.simulation.gui.l10n.Messages;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.jface.viewers.IStructuredContentProvider;

@Creatable
public class ResultsContentProvider implements IStructuredContentProvider {
	
	static final private EResultElements[] VALID_ELEMENTS = new EResultElements[] {
			EResultElements.consensus_degree_achieved,
			EResultElements.number_of_rounds_required,
			EResultElements.classification_of_alternatives,
			EResultElements.ranking_of_alternatives,
			EResultElements.solution_set_of_alternatives
	};
	
	@Inject @Translation
	private Messages messages;

	
	
	public Object[] getElements(Object inputElement) {
		if ( inputElement instanceof Simulation ){
			Simulation simulation = (Simulation) inputElement;
			List<Map.Entry<?, ?>> result = getResultsElements(simulation);
			return result.toArray();
		}
		// Any input that is not a Simulation produces no rows.
		return new Object[0];
	}

	private List<Map.Entry<?, ?>> getResultsElements(Simulation simulation){
		// Sorting by key uses the declaration order of EResultElements, not the order in
		// VALID_ELEMENTS.
		return simulation.getResult()
				.entrySet()
				.stream()
				.filter(this::validField)
				.sorted(Map.Entry.<EResultElements, Object>comparingByKey())
				.<Map.Entry<?, ?>>map(entry -> new AbstractMap.SimpleEntry<>(ESettingElement.ProblemElement, entry))
				.collect(Collectors.toList());
	}
	
    private boolean validField(Map.Entry<EResultElements,Object> field){
    	// equals is called on the literal, so a null value or a non-string value always passes
    	// this test.
    	if ( Arrays.asList(VALID_ELEMENTS).contains(field.getKey()) && !"undefined".equals(field.getValue()) ) return true;
    	return false;
    }
    
}
