package brilato.simulation.gui.composite;

import brilato.ase.service.IASEService;
import brilato.gdmp.GDMP;
import brilato.gdmp.service.IGDMPService;
import brilato.structure.Structure;

import java.util.Map;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.widgets.Composite;

/**
 * GDMP stack element.
 *
 */
public class GDMPStackElement extends StackElement {
	
	/** GDMP part stack id. */
	private static final String PART_STACK = "brilato.gdmp.partstack";

	/** GDMP create and edit part id. */
	private static final String PART = "brilato.workspace.problems.part";

	// *************************************************************************
	// ATTRIBUTES
	// *************************************************************************
	
	/** GDMP service. */
	@Inject
	private IGDMPService gdmpService;

	/** ASE service. */
	@Inject
	private IASEService aseService;

	// *************************************************************************
	// OPERATIONS
	// *************************************************************************
	
	/**
	 * Class constructor defining the element's parent
	 *
	 * @param parent
	 *                Element's parent.
	 * @param style
	 *                Element's style.
	 */
	public GDMPStackElement(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	String getLabelText() {
		return messages.gdmp;
	}

	@Override
	String getSelection() {
		GDMP gdmp = gdmpService.getSelection();
		return gdmp != null ? gdmp.getSimpleName() : null;
	}

	@Override
	String getMPartName() {
		return PART;
	}

	@Override
	String getMPartStackName() {
		return PART_STACK;
	}

	@Override
	protected boolean selectedElementPart(MPart mPart) {
		// The "file" persisted state is compared against the selected GDMP's file; a null part
		// never counts as the selected one.
		return mPart != null ? isSelectedGDMP((String) mPart.getPersistedState().get("file")) : false;
	}

	private boolean isSelectedGDMP(String gdmpFile) {
		GDMP selectedGDMP = gdmpService.getSelection();
		// No file and no selection count as a match, so a part without a persisted file matches
		// only when nothing is selected.
		if (gdmpFile == null && selectedGDMP == null) {
			return true;
		}
		if (gdmpFile != null && selectedGDMP != null) {
			return gdmpFile.equals(selectedGDMP.getFile());
		}
		return false;
	}

	@Override
	int getStatus() {
		// Status 0 means a GDMP is selected and has no missing values; any other case gives 1.
		return aValidGDMPIsSelected() ? 0 : 1;
	}

	/**
	 * Returns if a valid GDMP is selected.
	 * 
	 * @return True if a valid GDMP is selected. Otherwise, returns false.
	 */
	private boolean aValidGDMPIsSelected() {
		// Short-circuit order matters: notMissingValues dereferences the selection, so it must
		// only run once a selection exists.
		return aGDMPIsSelected() && notMissingValues();
	}

	/**
	 * Returns if a GDMP is selected.
	 * 
	 * @return True if a GDMP is selected. Otherwise, returns false.
	 */
	private boolean aGDMPIsSelected() {
		return gdmpService.getSelection() != null;
	}

	/**
	 * Returns if the input GDMP has no missing values.
	 * 
	 * @return True if the input GDMP has no missing values. Otherwise, returns
	 *         false.
	 */
	private boolean notMissingValues() {
		GDMP gdmp = gdmpService.getSelection();
		try {
			// Groups every expert's preference structure into one collective structure, using the
			// first preference as the receiver; needs at least one preference.
			Structure collective = gdmp.getPreference(0, 0)
					.groupPreferences(
							gdmp.getExperts().size(), gdmp.getAlternatives().size(), gdmp.getCriteria().size(),
							gdmp.getPreferences().toArray(new Structure[gdmp.getPreferences().size()]));
			// The matrix size passed as row and col comes from the collective preferences; an
			// empty first row makes col 0, and zero rows makes the index throw, which ends as
			// false.
			return !(Boolean) aseService.createFragmentBuilder()
					.putVariable("collective", collective)
					.putVariable("row", ((Object[][]) collective.getPreferences()).length)
					.putVariable("col", ((Object[][]) collective.getPreferences())[0].length)
					.addLine("consistency.containsMissingValues(collective, row, col)")
					.setOutputType(Boolean.class.getName())
					.eval()
					.getResult();
		} catch (Exception e) {
			// Any failure of the grouping or of the evaluation, as with a GDMP without
			// preferences, counts as having missing values, so the status turns invalid rather
			// than propagating.
			return false;
		}
	}

	@Override
	String getStatusMessage() {
		// Null means no message; the missing-values check only runs once a selection exists.
		return aGDMPIsSelected()
				? (notMissingValues() ? null : messages.gdmp_contains_missing_values)
				: messages.no_gdmp_selected;
	}

	// *************************************************************************
	// SUBSCRIBE METHODS (EVENTBROKER)
	// *************************************************************************
	
	/**
	 * Method called when the GDMP selection has changed.
	 * 
	 * @param event
	 *            Event data.
	 */
	@Inject
	@Optional
	private void subscribeGDMPSelectionUpdatedTopic(
			@UIEventTopic("GDMP/SELECTION") Map<String, String> event) {
		// Every selection or GDMP update event rebuilds the whole element so label, selection and
		// status stay consistent.
		setContent();
	}

	/**
	 * Method called when the GDMP was updated.
	 * 
	 * @param event
	 *            Event data.
	 */
	@Inject
	@Optional
	private void subscribeGDMPPreferencesUpdatedTopic(
			@UIEventTopic("GDMP/UPDATED/preferences") Map<String, String> event) {
		setContent();
	}

	/**
	 * Method called when the GDMP was updated.
	 * 
	 * @param event Event data.
	 */
	@Inject
	@Optional
	private void subscribeTopicGDMPCriteriaUpdated(
			@UIEventTopic("GDMP/UPDATED/criteria") Map<String, String> event) {
		setContent();
	}

	/**
	 * Method called when the GDMP was updated.
	 * 
	 * @param event Event data.
	 */
	@Inject
	@Optional
	private void subscribeTopicGDMPAlternativesUpdated(
			@UIEventTopic("GDMP/UPDATED/alternatives") Map<String, String> event) {
		setContent();
	}

	/**
	 * Method called when the GDMP was updated.
	 * 
	 * @param event Event data.
	 */
	@Inject
	@Optional
	private void subscribeTopicGDMPExpertsUpdated(
			@UIEventTopic("GDMP/UPDATED/experts") Map<String, String> event) {
		setContent();
	}

	/**
	 * Method called when the GDMP was updated.
	 * 
	 * @param event Event data.
	 */
	@Inject
	@Optional
	private void subscribeTopicGDMPDomainsUpdated(
			@UIEventTopic("GDMP/UPDATED/domains") Map<String, String> event) {
		setContent();
	}
}
