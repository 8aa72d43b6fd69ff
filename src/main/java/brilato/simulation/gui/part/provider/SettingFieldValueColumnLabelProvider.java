package brilato.simulation.gui.part.provider;

import brilato.consensusmodel.definition.EResultElements;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * Value column of the settings and results tables: the value of the field's inner entry as text,
 * arrays joined with ", " and the solution set as alternative labels (x1, x2, ...).
 *
 * SettingField of the form (ESettingElement, (EResultElements or String, value)).
 */
@Creatable
public class SettingFieldValueColumnLabelProvider extends ColumnLabelProvider {

	@Override
	public String getText(Object element) {
		// The element is the outer entry, whose value is the inner (key, value) entry. Anything
		// else gets no text.
		return (element instanceof Map.Entry<?, ?>) ? getValueText((Map.Entry<?, ?>) ((Map.Entry<?, ?>) element).getValue()) : null;
	}

	private String getValueText(Map.Entry<?, ?> field) {
		Object value = field.getValue();
		// The value must be an Integer[] here: {0, 2} shows as "x1, x3".
		if (field.getKey() == EResultElements.solution_set_of_alternatives) {
			// Zero-based alternative indices, shown one-based.
			return Arrays.stream((Integer[]) value).map(i -> "x" + (i + 1)).collect(Collectors.joining(", "));
		}
		// Only object arrays are joined, e.g. {1.5, 2} as "1.5, 2". Primitive arrays fall to
		// String.valueOf.
		if (value instanceof Object[]) {
			return Arrays.stream((Object[]) value).map(String::valueOf).collect(Collectors.joining(", "));
		}
		return String.valueOf(value);
	}
}
