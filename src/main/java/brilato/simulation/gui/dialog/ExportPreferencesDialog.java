/*
 * Dialog that writes a group decision problem's preferences to a text file, one line per expert,
 * criterion and alternative in the form expert:criterion:alternative:value. Two radio buttons
 * choose the source: initial preferences come from the problem selected in the GDMP service, final
 * ones from the result of the simulation selected in the simulation service. Apply opens a save
 * dialog and exports without closing; OK and Cancel only close with the matching return code. A
 * failed write shows the exception text as the dialog's error message, and a later success clears
 * it.
 */
package brilato.simulation.gui.dialog;

import brilato.consensusmodel.definition.EResultElements;
import brilato.gdmp.GDMP;
import brilato.gdmp.service.IGDMPService;
import brilato.simulation.gui.icons.Icons;
import brilato.simulation.gui.l10n.Messages;
import brilato.simulation.service.ISimulationService;
import brilato.structure.Structure;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;

/**
 * Dialog for exporting preferences
 * 
 *
 */
public class ExportPreferencesDialog extends TitleAreaDialog {
	
	/* Plug-in id */
	private static final String PLUGIN_ID = "brilato.simulation.gui";	
	
	/* CSS styles */	
	private static final String DIALOG_CLASS_SHELL = "DialogClassShell";
	
	/* Button index */
	private static final int BUTTON_OK = 0;
	private static final int BUTTON_CANCEL = 1;
	/**
	 * buttonPressed routes all three ids itself; 10 is the Apply id, which exports and leaves the
	 * dialog open.
	 */
	private static final int BUTTON_APPLY = 10;
	
	/* File filters data */
	private static final String[] FILTER_NAMES = new String[] {"txt files (*.txt)"};
	/**
	 * Index-matched with FILTER_NAMES: the save dialog shows the name and applies the extension at
	 * the same position.
	 */
	private static final String[] FILTER_EXTS = new String[] {"*.txt"};
	
	/* Graphical elements */
	private Composite container;	
	private Button initialPreferencesButton;
	private Button finalPreferencesButton;
	
	/* Related resources */
	private Shell shell;
	
	/* L10N messages */
	@Inject
	@Translation
	private Messages messages;

	/* Icons paths */
	@Inject
	@Translation
	private Icons icons;	
	
	@Inject
	@Optional
	private IStylingEngine engine;
	@Inject
	private ISimulationService simulationService;
	@Inject
	private IGDMPService gdmpService;
	
	/**
	 * Constructor
	 * @param shell {@link Shell}
	 */
	@Inject
	public ExportPreferencesDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		super(shell);	
		// Kept as the parent of the save dialogs opened by createFileDialog.
		this.shell = shell;
	}	
	
	@Override
	protected Control createDialogArea(Composite parent) {
		
		// The superclass supplies the dialog area composite; its layout is replaced with a default
		// grid layout before the group is added.
		container = (Composite) super.createDialogArea(parent);
		GridLayoutFactory.swtDefaults().applyTo(container);		
		styleDialog();
		createExportPreferencesGroup();
		
		return container;
	}
	
	private void styleDialog() {		
		// engine is optional: without a styling engine in the context the shell keeps its style.
		if (engine != null) {
			engine.setClassname(getShell(), DIALOG_CLASS_SHELL);
		}
		getShell().setText(messages.export_preferences);	
		
		setTitleImage(ResourceManager.getPluginImage(PLUGIN_ID, icons.export_preferences_dialog));
		setTitle(messages.export_preferences);
		setMessage(messages.export_preferences_description, IMessageProvider.NONE);
	}
	
	private void createExportPreferencesGroup() {
		
		Group typeExportPreferencesGroup = new Group (container, SWT.NONE);
		typeExportPreferencesGroup.setText(messages.export_preferences);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(typeExportPreferencesGroup);
		// Two columns place the two radio buttons side by side in one row.
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(typeExportPreferencesGroup);
		
		initialPreferencesButton = new Button(typeExportPreferencesGroup, SWT.RADIO);
		initialPreferencesButton.setText(messages.initial_preferences);
		
		finalPreferencesButton = new Button(typeExportPreferencesGroup, SWT.RADIO);
		finalPreferencesButton.setText(messages.final_preferences);		
	} 
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, BUTTON_OK, messages.button_ok, true);
		createButton(parent, BUTTON_CANCEL, messages.button_cancel, false);
		createButton(parent, BUTTON_APPLY, messages.button_apply, false);
	}
	
	@Override
	protected void buttonPressed(int buttonId) {

		if (BUTTON_OK == buttonId) {
			okPressed();
		}
		else if (BUTTON_CANCEL == buttonId) {
			cancelPressed();
		}
		else if (BUTTON_APPLY == buttonId) {
			applyPressed();
		}
	}
	
	@Override
	protected void okPressed() {
		// OK writes nothing; only Apply exports.
		setReturnCode(OK);
		close();
	};

	@Override
	protected void cancelPressed() {
		setReturnCode(CANCEL);
		close();
	};

	private void applyPressed() {

		// Any state other than the initial button selected, neither radio chosen included, exports
		// the final preferences.
		if (initialPreferencesButton.getSelection()) {
			exportInitialPreferences();
		}
		else {
			exportFinalPreferences();
		}
	}

	private void exportInitialPreferences() {
				
		FileDialog dlg = createFileDialog();
						
		// open returns null when the user cancels, and then nothing is written.
		String fileName = dlg.open();
		
		if (fileName != null) {
			writeInitialPreferences(fileName, 
						gdmpService.getSelection().getPreferences().toArray(
							new Structure[gdmpService.getSelection().getPreferences().size()]
						)
					);
		}
	}
	
	private FileDialog createFileDialog() {
		
		// SWT.SAVE makes this a save dialog, so the user can name a file that does not exist yet.
		FileDialog dlg = new FileDialog(shell, SWT.SAVE);
		dlg.setFilterNames(FILTER_NAMES);
		dlg.setFilterExtensions(FILTER_EXTS);
		
		return dlg;
	}
		
	/**
	 * The flat array holds one Structure per expert and criterion, expert-major; row 0 of each
	 * Structure holds one value per alternative.
	 */
	private void writeInitialPreferences(String fileName, Structure[] preferences) {
		
		GDMP gdmp = gdmpService.getSelection();
		int numExperts = gdmp.getExperts().size();
		int numAlternatives = gdmp.getAlternatives().size();
		int numCriteria = gdmp.getCriteria().size();
		String expert;
		String criterion;
		String alternative;
		StringBuilder content = new StringBuilder();
		
		for (int exp = 0; exp < numExperts; exp++) {
			
			expert = gdmp.getExperts().get(exp);
			
			for (int crit = 0; crit < numCriteria; crit++) {
				
				criterion = gdmp.getCriteria().get(crit);
				
				for (int alt = 0; alt < numAlternatives; alt++) {
					
					alternative = gdmp.getAlternatives().get(alt);
					
					// Example: with 3 criteria, expert 1 and criterion 2 read preferences[1 * 3 +
					// 2], that is preferences[5], at column alt of row 0.
					content.append(expert + ":" + criterion + ":" + alternative + ":" + preferences[exp * numCriteria + crit].
							getValue(0, alt));
					
					// The platform line separator is used, so line endings follow the operating
					// system running the export.
					content.append(System.getProperty("line.separator"));
				}
			}
		}
		
		saveToFile(fileName, content);
	}
	
	private void saveToFile(String fileName, StringBuilder content) {
		
		try {
			// The file is written as UTF-8; an unopenable path is shown as the dialog's error
			// message, and the dialog stays open.
			PrintWriter writer = new PrintWriter(fileName, "UTF-8");
		    // println adds one more separator after the content, whose last line already ends in
		    // one, so the file ends with an empty line.
		    writer.println(content.toString());
		    writer.close();
		    // Clears any error left by an earlier failed export.
		    setErrorMessage(null);
		} catch (FileNotFoundException | UnsupportedEncodingException e) {
			e.printStackTrace();
			setErrorMessage(e.getLocalizedMessage());
		}
	}

	private void exportFinalPreferences() {
		
		// The result map is read before the save dialog opens; its preferences entry is cast to a
		// Structure array.
		Map<EResultElements, Object> result = simulationService.getSelection().getResult();
		FileDialog dlg = createFileDialog();
						
		String fileName = dlg.open();
		
		if (fileName != null) {
			writeFinalPreferences(fileName, (Structure[]) result.get(EResultElements.preferences));
		}		
	}
	
	/**
	 * Here the array holds one Structure per expert, with row crit and column alt giving the
	 * value: with 3 criteria, expert 1, criterion 2 and alternative 0 read
	 * preferences[1].getValue(2, 0).
	 */
	private void writeFinalPreferences(String fileName, Structure[] preferences) {
		
		// The names and sizes are those of the simulation's own problem, which the problem
		// selected now need not be.
		GDMP gdmp = simulationService.getSelection().getGDMP();
		int numExperts = gdmp.getExperts().size();
		int numAlternatives = gdmp.getAlternatives().size();
		int numCriteria = gdmp.getCriteria().size();
		String expert;
		String criterion;
		String alternative;
		StringBuilder content = new StringBuilder();
		
		for (int exp = 0; exp < numExperts; exp++) {
			
			expert = gdmp.getExperts().get(exp);
			
			for (int crit = 0; crit < numCriteria; crit++) {				
				criterion = gdmp.getCriteria().get(crit);
				
				for (int alt = 0; alt < numAlternatives; alt++) {					
					alternative = gdmp.getAlternatives().get(alt);					
					content.append(expert + ":" + criterion + ":" + alternative + ":" + preferences[exp].
							getValue(crit, alt));					
					content.append(System.getProperty("line.separator"));
				}
			}
		}
		
		saveToFile(fileName, content);		
	}
}
