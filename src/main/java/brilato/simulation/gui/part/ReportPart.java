/*
 * Places one ReportComposite in the part. The parent is laid out as a single column, then the
 * composite is created and injected from the part's context.
 */
package brilato.simulation.gui.part;

import brilato.simulation.gui.composite.ReportComposite;
import brilato.simulation.gui.icons.Icons;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ReportPart {
	
	public static final String ID = "brilato.simulation.report.part";
	
	private Composite parent;
	
	@Inject
	private IEclipseContext context;
	
	@Inject @Translation
	private Icons icons;
	
	@PostConstruct
	public void createControls(Composite parent) {
		
		this.parent = parent;
		
		GridLayoutFactory.fillDefaults().spacing(0, 0).numColumns(1).equalWidth(false).applyTo(parent);
		
		createReportComposite();
		
	}

	private void createReportComposite() {
		// parent is reassigned to the new report composite, so the layout data below, and any
		// later use of parent, refer to the composite rather than the part's container.
		this.parent = addWidget(new ReportComposite(this.parent, SWT.NONE));	
		// grab(false, false) keeps the composite at its preferred size instead of stretching it
		// over the part.
		GridDataFactory.fillDefaults().grab(false, false).applyTo(this.parent) ;
	}

	private <T> T addWidget(T widget) {
		ContextInjectionFactory.inject(widget, context);
		return widget;
	}

}
