/*
 * Turns a map keyed by Long timestamps into viewer rows, returning its values ordered by
 * descending key so the newest simulation comes first. Any other input yields an empty array.
 */
package brilato.simulation.gui.part.provider;

import java.util.Map;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.viewers.IStructuredContentProvider;

@Creatable
public class SimulationsContentProvider implements IStructuredContentProvider {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IContentProvider#getElements(java.lang.Object)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Map<?, ?>) {
			final Map<Long, ?> simulations = (Map<Long, ?>) inputElement;
			return simulations.entrySet().stream() //
					// reverse sorting based on simulation timestamp, the most recent first:
					.sorted(Map.Entry.comparingByKey((k1, k2) -> k2.compareTo(k1))) //
					.map(entry -> entry.getValue()).toArray();
		}
		return new Object[0];
	}

}
