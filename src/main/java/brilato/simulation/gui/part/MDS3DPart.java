/*
 * Fills its part with a single MDS3DComposite that grabs all space in a one-column, spacing-free
 * grid. The composite gets this part's IEclipseContext injected after it is built.
 */
package brilato.simulation.gui.part;

import brilato.simulation.gui.composite.MDS3DComposite;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class MDS3DPart {

	public static final String ID = "brilato.simulation.mds3d.part";

	private static final String POPUP_MENU_ID = "brilato.simulation.mds3d.part.popupmenu.table";

	private Composite parent;
	private MDS3DComposite mdsComposite;

	@Inject
	private IEclipseContext context;

	@PostConstruct
	public void createControls(Composite parent, MWindow window) {
		this.parent = parent;

		// One column without spacing lets the composite reach the edges of the part.
		GridLayoutFactory.fillDefaults()
							.spacing(0, 0)
							.numColumns(1)
							.equalWidth(false)
							.applyTo(parent);

		createMDSComposite();
	}

	private void createMDSComposite() {
		mdsComposite = addWidget(new MDS3DComposite(parent, SWT.NONE));
		GridDataFactory.fillDefaults()
				.grab(true, true)
				.applyTo(mdsComposite);
	}

	/**
	 * Injection happens on the finished object, so the composite's injected fields are not yet set
	 * inside its constructor.
	 */
	private <T> T addWidget(T widget) {
		ContextInjectionFactory.inject(widget,  context);
		return widget;
	}
}
