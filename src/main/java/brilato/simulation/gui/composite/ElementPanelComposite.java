/*
 * After injection, builds a two-column grid: on the left an element table created by reflection
 * from the given class, and on the right a vertical CommandsPanelComposite. Both children are
 * injected from this composite's context. addCommand only works once createContents has run,
 * because the commands panel is created there.
 */
package brilato.simulation.gui.composite;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import brilato.gdmp.gui.composite.CommandsPanelComposite;

/**
 * An element table (of the class it is given) with a commands panel beside it.
 */
public class ElementPanelComposite extends Composite {

	private static final String PLUGIN_ID = "brilato.simulation.gui";

	private Class<? extends ElementTableViewer> viewerClass;
	private CommandsPanelComposite commandsPanelComposite;

	@Inject
	private IEclipseContext context;

	public ElementPanelComposite(Composite parent, int style, Class<? extends ElementTableViewer> viewerClass) {
		super(parent, style);
		this.viewerClass = viewerClass;
	}

	@PostConstruct
	private void createContents() throws ReflectiveOperationException {
		GridLayoutFactory.fillDefaults().numColumns(2).spacing(0, 0).applyTo(this);
		// The class must have a public (Composite, int) constructor, or getConstructor throws and
		// the exception leaves createContents.
		ElementTableViewer viewer = viewerClass.getConstructor(Composite.class, int.class)
				.newInstance(this, SWT.NONE);
		// The viewer is built with new, so only this call gives it its services and runs its
		// @PostConstruct, which builds its table.
		ContextInjectionFactory.inject(viewer, context);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(viewer);
		commandsPanelComposite = new CommandsPanelComposite(this, SWT.VERTICAL);
		ContextInjectionFactory.inject(commandsPanelComposite, context);
		// Kept at its natural size in the top-left corner, so the grabbing table takes the rest of
		// the space.
		GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.BEGINNING).applyTo(commandsPanelComposite);
	}

	/**
	 * Adds a button that executes the command.
	 */
	public void addCommand(String imagePath, String toolTipText, String commandId) {
		// PLUGIN_ID makes the image path resolve inside this bundle.
		commandsPanelComposite.addCommand(PLUGIN_ID, imagePath, toolTipText, commandId, null);
	}
}
