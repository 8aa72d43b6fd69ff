/*
 * Builds a part holding one module-bindings composite that fills it, and passes three metric
 * binding names to that composite through a child of the part's injection context. createControls
 * stores the parent, lays it out as a single column, then creates and injects the composite.
 */
package brilato.simulation.gui.part;

import brilato.ase.gui.composite.ModuleBindingsComposite;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class MetricsPart {
	
	public static final String ID = "brilato.simulation.metrics.part";
	
	/**
	 * These names reach the composite under the key MODULE_BINDING_NAMES, in this order.
	 */
	private static final String[] MODULE_BINDING_NAMES = { 
		"Cost metric",
		"Quality metric",
		"Minimum cost metric"
	};
	
	private Composite parent;
	private ModuleBindingsComposite moduleBindingsComposite;

	@Inject
	private IEclipseContext context;	
	
	@PostConstruct
	public void createControls(Composite parent) {
		
		this.parent = parent;
		
		GridLayoutFactory.fillDefaults().spacing(0, 0).numColumns(1).equalWidth(false).applyTo(parent);
		
		createModuleBindingsComposite() ;
		
	}

	private void createModuleBindingsComposite() {
		// A child context keeps the binding names local to this composite while still resolving
		// every other value from the part's context.
		IEclipseContext bindingsContext = context.createChild() ;
		bindingsContext.set("MODULE_BINDING_NAMES", MetricsPart.MODULE_BINDING_NAMES);
		// The id goes on the part's own context, not the child. It is visible to the whole part
		// and is still found from the child through its parent.
		context.set("MODULE_BINDINGS_COMPOSITE_ID", "mbMetrics") ;
		this.moduleBindingsComposite = addWidget(
				new ModuleBindingsComposite(this.parent, SWT.NONE), bindingsContext);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this.moduleBindingsComposite);
	}

	/**
	 * Injection runs after the constructor has returned, so the widget's injected members are
	 * unset while it is being constructed.
	 */
	private <T> T addWidget(T widget, IEclipseContext context) {
		ContextInjectionFactory.inject(widget, context);
		return widget;
	}

	
}
