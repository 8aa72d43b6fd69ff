/*
 * Labels each round row by formatting its Integer into the translated round_x pattern; any element
 * that is not an Integer gets no text.
 */
package brilato.simulation.gui.part.provider;

import brilato.simulation.gui.l10n.Messages;

import java.text.MessageFormat;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.jface.viewers.ColumnLabelProvider;

@Creatable
public class RoundLabelProvider extends ColumnLabelProvider {

	@Inject @Translation
	private Messages messages;

	@Override
	public String getText(Object element) {
		return ( element instanceof Integer ) ? MessageFormat.format(messages.round_x, element) : null;
	}

}
