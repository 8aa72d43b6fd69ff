/*
 * Shows a title-area dialog where the user picks module bindings and two sets of chart functions,
 * each stored in the plugin's preference node as a ';'-joined string. The injected preference
 * setters fill currentValues with the stored strings. createDialogArea builds three list groups
 * from the ASE service, hooks selection listeners and then selects the stored items. Each
 * selection change records its new string in changes, drops entries equal to the stored value, and
 * enables Apply only while changes remain. OK and Apply write the pending changes to the node and
 * flush it, while Restore clears the node and reselects from currentValues.
 */
package brilato.simulation.gui.dialog;

import brilato.ase.service.IASEService;
import brilato.simulation.gui.icons.Icons;
import brilato.simulation.gui.l10n.Messages;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;
import org.osgi.service.prefs.BackingStoreException;

public class SimulationPreferencesDialog extends TitleAreaDialog {
	
	private static final String PLUGIN_ID = "brilato.simulation.gui";
	private static final String DIALOG_CLASS_SHELL = "DialogClassShell";
	/**
	 * buttonPressed dispatches on these ids, and configureButtons looks up the Apply button by
	 * BUTTON_APPLY.
	 */
	private static final int BUTTON_OK = 0;
	private static final int BUTTON_CANCEL = 1;
	private static final int BUTTON_RESTORE = 7;
	private static final int BUTTON_APPLY = 10;
	/**
	 * Used both as the key in functionsByName and as the category that functions are filtered on.
	 */
	private static final String BIRT_MODULE = "BIRTChart";
	
	/**
	 * Minimum height hint given to each of the three lists.
	 */
	private static final int LIST_MIN_Y = 100;

	private Composite container;
	
	private ListViewer moduleBindingListViewer;
	private ListViewer simulationChartsListViewer;
	private ListViewer simulationsChartsListViewer;
	
	/**
	 * Pending edits keyed by preference key; after analyzeChanges it holds only values that differ
	 * from currentValues.
	 */
	private Map<String, Object> changes;
	/**
	 * Stored preference strings keyed by preference key, filled by the injected setters and read
	 * by setSelection and analyzeChanges.
	 */
	private Map<String, Object> currentValues;
	/**
	 * Sorted function names per category; only the BIRT_MODULE key is filled.
	 */
	private Map<String, List<String>> functionsByName;
	
	@Inject
	private IASEService aseService;
	@Inject
	@Translation
	private Messages messages;
	@Inject
	@Translation
	private Icons icons;
	@Inject
	private IStylingEngine engine;
	@Inject
	@Preference(nodePath = PLUGIN_ID)
	private IEclipsePreferences simulationPreferences;
	
	private Logger logger;
	
	/**
	 * The logger is used only when flushing or clearing the preference node fails.
	 */
	@Inject public void instantiateLogger(ILoggerProvider loggerProvider) {
		this.logger = loggerProvider.getClassLogger(getClass());
	}
	
	/**
	 * Method invoked to load attribute value.
	 * 
	 * @param moduleBindings
	 */
	@Inject
	private void setDefaultModuleBindings(@Preference(nodePath = PLUGIN_ID, value = "module.bindings") String moduleBindings) {
		// Goes through the lazy getter, so the map exists whichever of the three setters is
		// injected first.
		getCurrentValues().put("module.bindings", moduleBindings);
	}
	
	/**
	 * Method invoked to load attribute value.
	 * 
	 * @param charts
	 */
	@Inject
	private void setDefaultSimulationCharts(@Preference(nodePath = PLUGIN_ID, value = "simulation.chart.functions") String charts) {
		getCurrentValues().put("simulation.chart.functions", charts);
	}
	
	/**
	 * Method invoked to load attribute value.
	 * 
	 * @param charts
	 */
	@Inject
	private void setDefaultSimulationsCharts(@Preference(nodePath = PLUGIN_ID, value = "simulations.chart.functions") String charts) {
		getCurrentValues().put("simulations.chart.functions", charts);
	}
	
	/**
	 * Both lazy getters create their map on first use, so callers never get null.
	 */
	private Map<String, Object> getCurrentValues(){
		if(currentValues == null) {
			currentValues = new HashMap<>();
		}
		return currentValues;
	}
	
	private Map<String, Object> getChanges(){
		if(changes == null) {
			changes = new HashMap<>();
		}
		return changes;
	}

	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	@Inject
	public SimulationPreferencesDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell){
		super(parentShell);
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		container = (Composite) super.createDialogArea(parent);
		GridLayoutFactory.swtDefaults().applyTo(container);
		
		styleDialog();
		// Must run before the two chart groups, which read functionsByName for their input.
		generateFunctionsByName();
		createModuleBindingsGroup();
		createSimulationChartsGroup();
		createSimulationsChartsGroup();
		
		// Listeners are hooked before setSelection, so any selection event raised by the initial
		// selection passes through analyzeChanges, which drops entries equal to the stored value.
		hookListeners();
		
		setSelection();
		
		return container;
	}

	private void styleDialog() {
		engine.setClassname(getShell(), DIALOG_CLASS_SHELL);
		getShell().setText(messages.configure_simulation);
		setTitleImage(ResourceManager.getPluginImage(PLUGIN_ID, icons.modify_preferences));
		setTitle(messages.configure_simulation);
		setMessage(messages.configure_simulation_description, IMessageProvider.NONE);
	}
	
	private void generateFunctionsByName() {
		functionsByName = new HashMap<>();
		functionsByName.put(BIRT_MODULE, generateCategoryFunctionList(BIRT_MODULE));
	}
	
	/**
	 * Keeps only functions whose category equals the argument and returns their names sorted
	 * ascending; an empty list if none match.
	 */
	private List<String> generateCategoryFunctionList(String category){
		return aseService.getFunctions().values().stream()
		.filter(f ->  f.getCategory().equals(category))
		.map(f -> f.getName())
		.sorted((f1, f2) -> f1.compareTo(f2))
		.collect(Collectors.toList());
	}

	private void createModuleBindingsGroup() {
		Group moduleBindingsGroup = new Group(container, SWT.NONE);
		moduleBindingsGroup.setText(messages.module_bindings);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(moduleBindingsGroup);
		GridLayoutFactory.swtDefaults().numColumns(1).applyTo(moduleBindingsGroup);
		
		moduleBindingListViewer = new ListViewer(moduleBindingsGroup);
		// minSize keeps the list at least LIST_MIN_Y tall while it grabs any extra space.
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).minSize(0, LIST_MIN_Y).grab(true, true).applyTo(moduleBindingListViewer.getList());
		moduleBindingListViewer.setContentProvider(ArrayContentProvider.getInstance());
		moduleBindingListViewer.setInput(getModuleBindingNames());
	}
	
	/**
	 * Names are sorted with String.compareTo, so the order is case-sensitive ("B" comes before
	 * "a").
	 */
	private String[] getModuleBindingNames() {
		return aseService.getModuleBindings().values().stream()
		.map(f -> f.getName())
		.sorted((f1, f2) -> f1.compareTo(f2))
		.toArray(i -> new String[i]);
	}

	private void createSimulationChartsGroup() {
		Group simulationChartsGroup = new Group(container, SWT.NONE);
		simulationChartsGroup.setText(messages.simulation_charts);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(simulationChartsGroup);
		GridLayoutFactory.swtDefaults().numColumns(1).applyTo(simulationChartsGroup);
		
		simulationChartsListViewer = new ListViewer(simulationChartsGroup);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).minSize(0, LIST_MIN_Y).grab(true, true).applyTo(simulationChartsListViewer.getList());
		simulationChartsListViewer.setContentProvider(ArrayContentProvider.getInstance());
		// Both chart lists are given the same list object as input and show the same choices.
		simulationChartsListViewer.setInput(functionsByName.get(BIRT_MODULE));
	}
	
	private void createSimulationsChartsGroup() {
		Group simulationsChartsGroup = new Group(container, SWT.NONE);
		simulationsChartsGroup.setText(messages.simulations_charts);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(simulationsChartsGroup);
		GridLayoutFactory.swtDefaults().numColumns(1).applyTo(simulationsChartsGroup);
		
		simulationsChartsListViewer = new ListViewer(simulationsChartsGroup);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).minSize(0, LIST_MIN_Y).grab(true, true).applyTo(simulationsChartsListViewer.getList());
		simulationsChartsListViewer.setContentProvider(ArrayContentProvider.getInstance());
		simulationsChartsListViewer.setInput(functionsByName.get(BIRT_MODULE));
	}
	
	private void hookListeners() {
		hookModuleBindingsSelectionListener();
		hookSimulationChartsSelectionListener();
		hookSimulationsChartsSelectionListener();
	}

	private void hookModuleBindingsSelectionListener() {
		moduleBindingListViewer.addSelectionChangedListener(event -> {
			getChanges().put("module.bindings", extractModuleBindingSelection());
			analyzeChanges();
			configureButtons();
		});
	}
	
	private String extractModuleBindingSelection() {
		// Selected names are sorted and joined with ';' so the same set of items always yields the
		// same string. For example, selecting "b" then "a" gives "a;b", which compares equal to a
		// stored "a;b" in analyzeChanges.
		return Arrays.asList(((StructuredSelection) moduleBindingListViewer.getSelection()).toArray()).stream()
				.map(v -> (String) v)
				.sorted((mb1, mb2) -> mb1.compareTo(mb2))
				.collect(Collectors.joining(";"));
	}
	
	/**
	 * Keys are collected into a list first and removed afterwards, because removing from the map
	 * while streaming its entry set would fail. For example, with "a;b" stored, a change of "a;b"
	 * is removed and a change of "a" stays. A key missing from currentValues is never removed.
	 */
	private void analyzeChanges() {
		getChanges().entrySet().stream()
		.filter(map -> getCurrentValues().containsKey(map.getKey()))
		.filter(map -> areEquals(map.getValue(), getCurrentValues().get(map.getKey())))
		.map(map -> map.getKey())
		.collect(Collectors.toList())
		.forEach(getChanges()::remove);
	}
	
	/**
	 * Null-safe equality: two nulls are equal, and one null is never equal to a value.
	 */
	private boolean areEquals(Object current, Object change) {
		if(current == null && change == null) {
			return true;
		}
		if(current == null || change == null) {
			return false;
		}
		return current.equals(change);
	}
	
	private void configureButtons() {
		// getButton returns null until createButtonsForButtonBar has made the button, so calls
		// made while the dialog area is built do nothing.
		Button applyButton = getButton(BUTTON_APPLY);
		if(applyButton != null) {
			applyButton.setEnabled(thereAreChanges());
		}
	}
	
	private boolean thereAreChanges() {
		return !getChanges().isEmpty(); 
	}
	
	private void hookSimulationChartsSelectionListener() {
		simulationChartsListViewer.addSelectionChangedListener(event -> {
			getChanges().put("simulation.chart.functions", extractChartsSelection(simulationChartsListViewer));
			analyzeChanges();
			configureButtons();
		});
	}
	
	/**
	 * Same sort-and-join as the module bindings, so the result compares with stored strings the
	 * same way.
	 */
	private String extractChartsSelection(ListViewer list) {
		return Arrays.asList(((StructuredSelection) list.getSelection()).toArray()).stream()
				.map(v -> (String) v)
				.sorted((mb1, mb2) -> mb1.compareTo(mb2))
				.collect(Collectors.joining(";"));
	}
	
	private void hookSimulationsChartsSelectionListener() {
		simulationsChartsListViewer.addSelectionChangedListener(event -> {
			getChanges().put("simulations.chart.functions", extractChartsSelection(simulationsChartsListViewer));
			analyzeChanges();
			configureButtons();
		});
	}
	
	/**
	 * Each stored value must be non-null, since split is called on it directly. An empty stored
	 * string splits into one empty element, which matches no list item, so nothing is selected.
	 */
	private void setSelection() {
		moduleBindingListViewer.setSelection(new StructuredSelection(
				((String) getCurrentValues().get("module.bindings")).split(";")));
		simulationChartsListViewer.setSelection(new StructuredSelection(
				((String) getCurrentValues().get("simulation.chart.functions")).split(";")));
		simulationsChartsListViewer.setSelection(new StructuredSelection(
				((String) getCurrentValues().get("simulations.chart.functions")).split(";")));
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button.
		createButton(parent, BUTTON_OK, messages.button_ok,	true);
		createButton(parent, BUTTON_CANCEL,	messages.button_cancel, false);
		createButton(parent, BUTTON_RESTORE, messages.button_restore, false);
		createButton(parent, BUTTON_APPLY, messages.button_apply, false);
		// Apply starts enabled only if changes are already pending when the buttons are created.
		configureButtons();
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Ids other than the four created buttons are ignored.
		if (BUTTON_OK == buttonId) {
			okPressed();
		} else if (BUTTON_CANCEL == buttonId) {
			cancelPressed();
		} else if (BUTTON_RESTORE == buttonId) {
			restorePressed();
		} else if (BUTTON_APPLY == buttonId) {
			applyPressed();
		}
	}

	@Override
	protected void okPressed() {
		// Pending changes are written before the dialog closes, so OK has the same effect as Apply
		// followed by closing.
		applyChanges();
		
		setReturnCode(OK);
		close();
	}
	
	/**
	 * Writes each pending change, then empties the map so Apply is disabled again.
	 */
	private void applyChanges(){
		/****** Input Changes *******/
		getChanges().forEach((key, change) -> {
			performChange(key, change);
		});
		getChanges().clear();
		configureButtons();
	}
	
	private void performChange(String key, Object change) {
		// Only the three known keys are written; any other key is dropped without effect.
		if("module.bindings".equals(key) || "simulation.chart.functions".equals(key) || "simulations.chart.functions".equals(key)) {
			changeStringPreference(key, (String) change);
		}
	}
	
	private void changeStringPreference(String key, String value) {
		// put updates the node, and flush persists it. A flush failure is logged with the plugin
		// id and not rethrown, so the dialog carries on.
		simulationPreferences.put(key, value);
		try {
			simulationPreferences.flush();
		} catch (BackingStoreException e) {
			logger.error(MessageFormat.format(messages.preferences_x_flush_fail, PLUGIN_ID));
		}
	}

	@Override
	protected void cancelPressed(){
		// Pending changes are discarded without being written.
		setReturnCode(CANCEL);
		close();
	}
	
	private void restorePressed(){
		restoreDefaults();
	}
	
	/**
	 * Clearing the node makes later reads fall back to the defaults. Each removed key fires a change
	 * that injects the preference setters above again, so currentValues holds the defaults when
	 * the selection is restored from it.
	 */
	private void restoreDefaults() {
		try {
			// clear removes every key in the node, and flush persists the removal.
			simulationPreferences.clear();
			simulationPreferences.flush();
		} catch (BackingStoreException e) {
			logger.error(MessageFormat.format(messages.preferences_x_clear_fail, PLUGIN_ID));
		}
		// The selection is reset even if clearing or flushing failed.
		setSelection();
	}
	
	private void applyPressed(){
		applyChanges();
	}
}
