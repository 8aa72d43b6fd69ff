/*
 * Fills the part with one PCA3DComposite. createControls lays the parent out as a single column
 * with zero spacing, then creates the composite, injects it from the part's context and lets it
 * grab all the space.
 */
package brilato.simulation.gui.part;

import brilato.simulation.gui.composite.PCA3DComposite;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class PCA3DPart {
	
	public static final String ID = "brilato.simulation.pca3d.part";
	
	private static final String POPUP_MENU_ID = "brilato.simulation.pca3d.part.popupmenu.table";

	private Composite parent;
	private PCA3DComposite pcaComposite;
	
	@Inject
	private IEclipseContext context;
	
	@PostConstruct
	public void createControls(Composite parent, MWindow window) {
		
		this.parent = parent;
		
		// fillDefaults gives zero margins, and with zero spacing the one child reaches every edge
		// of the part.
		GridLayoutFactory.fillDefaults().spacing(0, 0).numColumns(1).equalWidth(false).applyTo(parent);
		
		createPCAComposite();
		
	}

	private void createPCAComposite() {
		this.pcaComposite = addWidget(new PCA3DComposite(this.parent, SWT.NONE));
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this.pcaComposite);
	}

	/**
	 * Injects from the part's own context after construction, so the widget's injected members are
	 * unset inside its constructor. It returns the same widget so it can be passed straight into
	 * the layout call.
	 */
	private <T> T addWidget(T widget) {
		ContextInjectionFactory.inject(widget, context);
		return widget;
	}


}
