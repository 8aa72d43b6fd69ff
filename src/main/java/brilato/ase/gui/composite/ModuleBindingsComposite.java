/*
 * Shows, in a two-column grid, one row per module binding name taken from the context: the name,
 * then either the implementing module file's name or a not-supported message. The injector calls
 * the setter once the fields are set, and again whenever one of its named context values changes.
 * Each call throws away the old rows and builds new ones from the script engine's current
 * bindings.
 */
package brilato.ase.gui.composite;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import brilato.ase.ModuleBinding;
import brilato.ase.service.IASEService;
import brilato.simulation.gui.l10n.Messages;

/**
 * One row per module binding name of the context key MODULE_BINDING_NAMES: the name, and the module
 * file that implements it in the script engine, or that none does. Rebuilt when the names change.
 */
public class ModuleBindingsComposite extends Composite {

	private static final String MODULE_BINDING_NAMES = "MODULE_BINDING_NAMES";
	private static final String MODULE_BINDINGS_COMPOSITE_ID = "MODULE_BINDINGS_COMPOSITE_ID";
	private static final String NAME_WIDTH = "NAME_WIDTH";

	@Inject
	private IASEService aseService;
	@Inject
	private IStylingEngine engine;
	@Inject
	@Translation
	private Messages messages;

	public ModuleBindingsComposite(Composite parent, int style) {
		super(parent, style);
		// Two columns, so each name label and its module label share one row.
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(this);
	}

	@Inject
	private void setModuleBindingNames(@Named(MODULE_BINDING_NAMES) String[] names,
			@Optional @Named(NAME_WIDTH) Integer nameWidth, @Named(MODULE_BINDINGS_COMPOSITE_ID) String id) {
		// The styling id also comes from the context, so it is applied again on each injection.
		engine.setId(this, id);
		// Old rows are disposed first; otherwise each change of names would add a second set of
		// rows after the old ones.
		for (Control child : getChildren())
			child.dispose();
		for (String name : names) {
			Label nameLabel = new Label(this, SWT.NONE);
			nameLabel.setText(name);
			// With no NAME_WIDTH in the context the name column keeps its natural width; a given
			// value sets a fixed width hint.
			GridDataFactory.swtDefaults().hint(nameWidth != null ? nameWidth : SWT.DEFAULT, SWT.DEFAULT).applyTo(nameLabel);
			// Matched by exact name against the engine's keys, which are module file names without
			// .js; a name with no such file shows messages.not_supported.
			ModuleBinding module = aseService.getModuleBindings().get(name);
			new Label(this, SWT.NONE).setText(module != null ? module.getFile().getName() : messages.not_supported);
		}
		// The children were replaced after the last layout, so the grid must be laid out again to
		// size and place the new labels.
		layout();
	}
}
