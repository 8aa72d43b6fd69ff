package brilato.simulation.gui.composite;

import brilato.gdmp.gui.composite.CommandsPanelComposite;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * It defines a Composite that contains a {@link PreferencesComposite}. 
 */
public class PreferencesPanelComposite extends Composite {

	public static final String PREFERENCES_PANEL_COMPOSITE_PLUGIN_ID = "PREFERENCES_PANEL_COMPOSITE_PLUGIN_ID";
	private static final int VERTICAL_INDENT = 28;
	private CommandsPanelComposite commandsPanelComposite;
	@Inject 
	@Named(PreferencesPanelComposite.PREFERENCES_PANEL_COMPOSITE_PLUGIN_ID)
	private String pluginId;
	@Inject 
	private IEclipseContext context;

	public PreferencesPanelComposite(Composite parent, int style) {
		super(parent, style);
	}
	
	@PostConstruct
	private void createContents() {
		// Two columns of unequal width. Creation order puts the preferences composite in the first
		// column and the commands panel in the second.
		GridLayoutFactory.fillDefaults().spacing(0,0).numColumns(2).equalWidth(false).applyTo(this);
		createPreferencesComposite();
		createCommandsPanelComposite();
	}
	
	/**
	 * Creates and injects the preferences composite.
	 */
	private void createPreferencesComposite() {
		PreferencesComposite preferencesComposite = addWidget(new PreferencesComposite(this, SWT.NONE));
		// Centered horizontally and top-aligned, taking the spare width so the commands panel
		// stays at its natural size.
		GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.TOP).grab(true, false).applyTo(preferencesComposite);
	}
	
	/**
	 * Adds the widget and injects the required dependencies.
	 * @param widget
	 * @return the injected widget
	 */
	private <T> T addWidget(T widget) {
		ContextInjectionFactory.inject(widget, context);
		return widget;
	}
	
	/**
	 * Creates and injects the commands panel.
	 */
	private void createCommandsPanelComposite() {
		commandsPanelComposite = addWidget(new CommandsPanelComposite(this, SWT.VERTICAL));
		// The indent pushes the commands panel 28 pixels down from its cell's top.
		GridDataFactory.swtDefaults().indent(0, VERTICAL_INDENT).align(SWT.BEGINNING, SWT.CENTER).grab(false, false).applyTo(commandsPanelComposite);
	}
	
	/**
	 * Creates a command based on the image path, the command id and the tooltip text
	 * @param imagePath
	 * @param toolTipText
	 * @param commandId
	 */
	public void addCommand(String imagePath, String toolTipText, String commandId){
		// Valid only after createContents has run, since commandsPanelComposite is set there.
		// Commands are registered under the injected pluginId.
		commandsPanelComposite.addCommand(pluginId, imagePath, toolTipText, commandId, null);
	}
}
