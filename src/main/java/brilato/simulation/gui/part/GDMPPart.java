/*
 * Builds the GDMP view: a left column stacking expert, criterion and alternative panels above a
 * module-bindings area, and a right column with a preferences panel over an alternatives ranking.
 * Child widgets get this part's IEclipseContext injected into them, and their configuration is
 * passed through context keys set beforehand. The module bindings are a ';'-separated preference
 * string whose key depends on the selected simulation's GDMP. setModuleBindings and the
 * SIMULATIONS/SELECTION handler both split it, push the array to the context entry
 * MODULE_BINDING_NAMES and write the string back to the preference node.
 */
package brilato.simulation.gui.part;

import brilato.ase.gui.composite.ModuleBindingsComposite;
import brilato.simulation.gui.composite.AlternativesRankingComposite;
import brilato.simulation.gui.composite.AlternativesTableViewer;
import brilato.simulation.gui.composite.CriteriaTableViewer;
import brilato.simulation.gui.composite.ElementPanelComposite;
import brilato.simulation.gui.composite.ExpertsTableViewer;
import brilato.simulation.gui.composite.PreferencesPanelComposite;
import brilato.simulation.gui.icons.Icons;
import brilato.simulation.gui.l10n.Messages;
import brilato.simulation.service.ISimulationService;

import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.BundleDefaultsScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.EventTopic;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class GDMPPart {

	public static final String ID = "brilato.simulation.gdmp.part";
	/**
	 * Used both as the node path of the injected preferences and as the bundle-defaults node that
	 * the bindings are read from.
	 */
	private static final String PLUGIN_ID = "brilato.simulation.gui";
	
	private static final int MODULE_BINDINGS_NAME_WIDTH = 220;
	private static final int MODULE_BINDINGS_MIN_HEIGHT = 150;
	/**
	 * The right margin of the bindings area depends on the operating system: 34 on linux, 23
	 * elsewhere.
	 */
	private static final int MODULE_BINDINGS_RIGHT_MARGIN
		= ("linux".equals(Platform.getOS()))? 34 : 23;
	private static final int MODULE_BINDINGS_TOP_MARGIN = 5;
	
	private Composite parent;
	
	private Composite leftColumn;
	private Composite rightColumn;
	
	private ElementPanelComposite expertsPanel;
	private ElementPanelComposite alternativesPanel;
	private ElementPanelComposite criteriaPanel;
	
	private ModuleBindingsComposite moduleBindingsComposite;
	private String[] moduleBindings;
	
	@Inject
	private ISimulationService simulationService;
	
	@Inject
	@Translation
	private Icons icons;

	@Inject
	@Translation
	private Messages messages;

	@Inject
	private IEventBroker eventBroker;
	
	@Inject
	private IEclipseContext context;
	
	@Inject @Preference(nodePath=PLUGIN_ID)
	private IEclipsePreferences preferences;
	
	/**
	 * Runs at injection and again whenever module.bindings changes. Until
	 * createModuleBindingsComposite has run, the injected value is ignored and the bundle default
	 * for the selection's key is used; e.g. a default "a;b" becomes ["a","b"], while null yields
	 * an empty array. The context entry is only modified once parent is set and not disposed,
	 * since createModuleBindingsComposite is what declares it modifiable.
	 */
	@Inject
	@Optional
	public void setModuleBindings(
		@Preference(nodePath=PLUGIN_ID,
					value="module.bindings")
		String moduleBindings) {
		
		// Before the composite exists, start from the bundle defaults of the selected structure.
		if (moduleBindingsComposite == null) {
			moduleBindings = BundleDefaultsScope.INSTANCE.getNode(PLUGIN_ID)
					.get(getStructureModuleBinding(), null);
		}
		
		this.moduleBindings = (moduleBindings != null)? 
			moduleBindings.split(";") : new String[]{};
		if (this.context != null) {
			if (availablePart()) {
				context.modify("MODULE_BINDING_NAMES", this.moduleBindings);
			}
		}
		
		// The node takes no null value: without bindings the stored preference is left as it is.
		if (moduleBindings != null) {
			preferences.put("module.bindings", moduleBindings);
		}
	}

	/**
	 * Takes the second key of the first preferences entry of the selected GDMP, so that list must
	 * be non-empty and the key array at least two long; with no selection the plain
	 * module.bindings key is used.
	 */
	private String getStructureModuleBinding() {
		return (simulationService.getSelection() != null)?
				simulationService.getSelection().getGDMP()
					.getPreferences().get(0).getPreferencesKeys()[1]
				: "module.bindings";
	}
	
	private boolean availablePart() {
		if (	parent != null
			&&	!parent.isDisposed()) {
			return true;
		}
		return false;
	}
	
	@PostConstruct
	public void createControls(Composite parent) {
		this.parent = parent;
		
		GridLayoutFactory.fillDefaults().numColumns(2).spacing(0, 0).applyTo(parent);
		
		createLeftColumn();
		createRightColumn();
	}
	
	private void createLeftColumn() {

		leftColumn = new Composite(parent, SWT.NONE);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, true).applyTo(leftColumn);
		leftColumn.setLayout(new FillLayout(SWT.VERTICAL));
	
		createElementPanels();
	}
	
	/**
	 * The vertical FillLayout stacks children in creation order and gives each an equal share, so
	 * this call order fixes the panel order from top to bottom.
	 */
	private void createElementPanels() {
		createExpertsPanel();
		createCriteriaPanel();
		createAlternativesPanel();
		createModuleBindingsComposite();
	}
	
	private void createExpertsPanel() {
		expertsPanel = addWidget(
			new ElementPanelComposite(leftColumn, SWT.NONE, ExpertsTableViewer.class));
		expertsPanel.addCommand(icons.deselect, messages.deselect,
			"brilato.simulation.command.deselect_expert");
	}
	
	/**
	 * Injects into an already constructed widget, so context values reach it only after its
	 * constructor has run.
	 */
	private <T> T addWidget(T widget) {
		ContextInjectionFactory.inject(widget,  context);
		return widget;
	}
	
	private void createCriteriaPanel() {
		criteriaPanel = addWidget(
			new ElementPanelComposite(leftColumn, SWT.NONE, CriteriaTableViewer.class));
		criteriaPanel.addCommand(icons.deselect, messages.deselect,
			"brilato.simulation.command.deselect_criterion");
	}
	
	private void createAlternativesPanel() {
		alternativesPanel = addWidget(
			new ElementPanelComposite(leftColumn, SWT.NONE, AlternativesTableViewer.class));
		alternativesPanel.addCommand(icons.deselect, messages.deselect,
			"brilato.simulation.command.deselect_alternative");
	}
	
	/**
	 * The context keys are set before the ModuleBindingsComposite is created and injected, so they
	 * are present when its injection runs. declareModifiable has to precede modify, which fails
	 * for a name that was never declared.
	 */
	private void createModuleBindingsComposite() {
		Composite composite = addWidget(new Composite(leftColumn, SWT.NONE));
		GridLayoutFactory.fillDefaults()
			.extendedMargins(0, MODULE_BINDINGS_RIGHT_MARGIN, MODULE_BINDINGS_TOP_MARGIN, 0)
			.applyTo(composite);

		context.declareModifiable("MODULE_BINDING_NAMES");
		context.modify("MODULE_BINDING_NAMES", moduleBindings);
		context.set("MODULE_BINDINGS_COMPOSITE_ID", "mbSim");
		context.set("NAME_WIDTH", Integer.valueOf(MODULE_BINDINGS_NAME_WIDTH));
		
		moduleBindingsComposite = addWidget(new ModuleBindingsComposite(composite, SWT.NONE));
		GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.FILL)
			.grab(false, true)
			.minSize(SWT.DEFAULT, MODULE_BINDINGS_MIN_HEIGHT)
			.applyTo(moduleBindingsComposite);
	}
	
	private void createRightColumn() {
		rightColumn = new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true,  true).span(1,  1).applyTo(rightColumn);
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(rightColumn);
		
		createPreferencesPanels();
	}
	
	/**
	 * Unlike setModuleBindings, this always reloads the bundle default for the newly selected
	 * GDMP, whether or not the composite exists. It also sends the unsplit string, possibly null,
	 * on ASE/GROUP_UPDATES through send, the synchronous delivery of IEventBroker.
	 */
	@Inject
	@Optional
	private void subscribeTopicSimulationSelectionUpdated(
		@EventTopic("SIMULATIONS/SELECTION")
			Map<String, String> event) {
		String moduleBindings = BundleDefaultsScope.INSTANCE.getNode(PLUGIN_ID)
				.get(getStructureModuleBinding(), null);
		
		this.moduleBindings = (moduleBindings != null)? 
				moduleBindings.split(";") : new String[]{};
		
		if (	this.context != null) {
			if (availablePart()) {
				context.modify("MODULE_BINDING_NAMES", this.moduleBindings);
				eventBroker.send("ASE/GROUP_UPDATES", moduleBindings);
			}
		}
		
		if (moduleBindings != null) {
			preferences.put("module.bindings", moduleBindings);
		}
	}
	
	private void createPreferencesPanels() {
		createPreferencesPanelComposite();
		createPreferencesRankingComposite();
	}
	
	/**
	 * The plugin id is placed in the context before the panel is created and injected.
	 */
	private void createPreferencesPanelComposite() {
		context.set("PREFERENCES_PANEL_COMPOSITE_PLUGIN_ID", PLUGIN_ID);
		PreferencesPanelComposite preferencesPanelComposite
			= addWidget(new PreferencesPanelComposite(rightColumn, SWT.NONE));
		GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.END).grab(true,  true)
			.applyTo(preferencesPanelComposite);
	}
	
	private void createPreferencesRankingComposite() {
		
		AlternativesRankingComposite alternativesRankingComposite
			= addWidget(new AlternativesRankingComposite(rightColumn, SWT.NONE));
		// Shifted 25 pixels to the left on systems other than linux.
		GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.BEGINNING).grab(true,  true)
			.indent(("linux".equals(Platform.getOS()))? 0 : -25, 0)
			.applyTo(alternativesRankingComposite);
	}
}
