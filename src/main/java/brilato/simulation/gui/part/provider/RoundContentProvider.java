/*
 * Produces one Integer row per entry in a simulation's rounds_results list, numbered from the
 * round count down to 1.
 */
package brilato.simulation.gui.part.provider;

import brilato.consensusmodel.definition.EResultElements;
import brilato.simulation.Simulation;

import java.util.List;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.viewers.IStructuredContentProvider;

@Creatable
public class RoundContentProvider implements IStructuredContentProvider {
	
	@Override
	public Object[] getElements(Object inputElement) {
		return initialize( new Integer[ getNumberOfRounds(inputElement) ] );
	}

	private static Integer[] initialize(Integer[] array){
		int size = array.length;
		int initial = size;
	    for (int i=0; i<size; i++){
	        // Example: 3 rounds fill the array as [3, 2, 1].
	        array[i] = initial--;
	    }
	    return array;
	}
	
	private static int getNumberOfRounds(Object inputElement){
		// Input that is not a Simulation gives a zero-length array and therefore no rows; a
		// Simulation must hold a List under rounds_results.
		return (inputElement instanceof Simulation) ? ((List<?>)((Simulation) inputElement).getResult().get(EResultElements.rounds_results)).size() : 0;
	}

}
