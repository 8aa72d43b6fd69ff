/*
 * Builds a vertical stack of five panels in a single-column grid. Each panel is created
 * reflectively from its class through a (Composite, int) constructor and then injected from the
 * part's context. A class without that constructor, or whose construction throws, is left out, and
 * the other panels are still built.
 */
package brilato.simulation.gui.part;

import brilato.simulation.gui.composite.AttitudeStackElement;
import brilato.simulation.gui.composite.BehaviorStackElement;
import brilato.simulation.gui.composite.ConfigurationStackElement;
import brilato.simulation.gui.composite.ConsensusModelStackElement;
import brilato.simulation.gui.composite.GDMPStackElement;
import brilato.simulation.gui.composite.StackElement;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class SimulationPart {
	
	public static final String ID = "brilato.simulation.part";
	/**
	 * The array order is the top-to-bottom order of the panels in the grid.
	 */
	private static final Class<?>[] ELEMENTS = {
		GDMPStackElement.class,
		ConsensusModelStackElement.class,
		ConfigurationStackElement.class,
		BehaviorStackElement.class,
		AttitudeStackElement.class
	};
	private Composite parent;
	
	@Inject
	private IEclipseContext context;	
	
	@PostConstruct
	public void createControls(Composite parent) {
		
		this.parent = parent;
		GridLayoutFactory.fillDefaults().numColumns(1).equalWidth(false).margins(5, 5).applyTo(this.parent);
		this.createStack() ;
		
	}
	
	private void createStack() {
		// A class whose constructor cannot be found yields an empty Optional and is filtered out
		// before building.
		Arrays.stream(SimulationPart.ELEMENTS)
				.map(c -> getStackElementConstructor(c))
				.filter(c -> c.isPresent())
				.map(c -> c.get())
				.forEach(c -> buildStackElement(c));
	}
	
	@SuppressWarnings("unchecked")
	private Optional<Constructor<? extends StackElement>> getStackElementConstructor(Class<?> c) {
		Constructor<? extends StackElement> constructor;
		try {
			// The cast is unchecked: only the parameter types are checked here, not that c is a
			// StackElement subclass.
			constructor = (Constructor<? extends StackElement>) c.getDeclaredConstructor(Composite.class, int.class);
		} catch (NoSuchMethodException | SecurityException e1) {
			constructor = null ;
		}
		return Optional.ofNullable(constructor) ;
	}

	private void buildStackElement(Constructor<? extends StackElement> c) {
		try {
			// Each panel gets a border and grabs extra space in both directions, so the panels
			// share the part's height.
			GridDataFactory.fillDefaults().grab(true, true).applyTo(addWidget(c.newInstance(this.parent, SWT.BORDER)));
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			// A failing construction is printed to standard error and that panel is left out; the
			// stream goes on with the next class.
			e.printStackTrace();
		}
	}

	private <T> T addWidget(T widget) {
		ContextInjectionFactory.inject(widget, context);
		return widget;
	}

}
