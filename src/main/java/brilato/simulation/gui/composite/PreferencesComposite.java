package brilato.simulation.gui.composite;

import brilato.consensusmodel.definition.EResultElements;
import brilato.consensusmodel.definition.ERoundResult;
import brilato.decisionmatrix.DecisionMatrix;
import brilato.gdmp.GDMP;
import brilato.simulation.Simulation;
import brilato.simulation.gui.l10n.Messages;
import brilato.simulation.service.ISimulationService;
import brilato.structure.Structure;
import brilato.structure.gui.composite.StructureComposite;
import brilato.structure.gui.service.IUIStructureService;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Preferences composite displaying the preferences.
 */
public class PreferencesComposite extends Composite {

	/**
	 * CSS class name that styleComposite assigns to this composite.
	 */
	private static final String PREFERENCES_CLASS_COMPOSITE = "PreferenceClassComposite";
	public static final int VERTICAL_MARGIN = 10;
	public static final int VERTICAL_SPACING = 5;

	private Label titleLabel;
	private StructureComposite structureDifferenceComposite;
	private String perspective;
	/**
	 * True only while the perspective captured at construction is the selected one; see
	 * subscribeTopicSelectedElement.
	 */
	private boolean active;
	/**
	 * Set from the "grouped" value of SIMULATIONS/GROUP_UPDATES; while true, updates are deferred.
	 */
	private boolean simulationGroupUpdate;
	/**
	 * Records that an update was skipped because canBeUpdated was false, so refresh can replay it
	 * later.
	 */
	private boolean needRefresh;
	
	@Inject
	private IUIStructureService structureUIService;

	@Inject 
	private EModelService modelService;
	
	@Inject
	private ISimulationService simulationService;
 
	@Inject
	private IEclipseContext context;

	@Inject
	private IStylingEngine engine;
	
	@Inject
	@Translation
	private Messages messages;

	public PreferencesComposite(Composite parent, int style) {
		super(parent, style);
		active = true;
		needRefresh = true;
		simulationGroupUpdate = false;
	}

	@PostConstruct
	private void createContents(MWindow window) {
		// The perspective must be captured before any event arrives, because later perspective
		// events are compared against it.
		discoverPerspective(window);
		GridLayoutFactory.fillDefaults().margins(0, VERTICAL_MARGIN).spacing(0, VERTICAL_SPACING).applyTo(this);
		styleComposite();
		createTitle();
		createStructureComposite();
		// Runs after createTitle because setTitle writes to titleLabel. When updates are allowed,
		// it disposes the domain composite built just above and builds a new one.
		setInput();
	}

	/**
	 * Discovers the perspective of the composite.
	 * @param window
	 */
	private void discoverPerspective(MWindow window) {
		MPerspective activePerspective = modelService.getActivePerspective(window);
		// The composite stays tied to this perspective for its whole life, even if it is later
		// shown elsewhere.
		perspective = activePerspective.getElementId();
	}

	/**
	 * Sets the CSS style.
	 */
	private void styleComposite() {
		engine.setClassname(this, PREFERENCES_CLASS_COMPOSITE);
	}

	/**
	 * @return the current gdmp model.
	 */
	private GDMP getGDMP() {
		Simulation simulation = simulationService.getSelection();
		// A null GDMP means no simulation is selected; callers treat it as nothing to show.
		return simulation != null ? simulation.getGDMP() : null;
	}

	/**
	 * Creates the title label.
	 */
	private void createTitle() {
		titleLabel = addWidget(new Label(this, SWT.NONE));
		GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).grab(true, false)
				.applyTo(titleLabel);
	}

	/**
	 * Creates the structure composite.
	 */
	private void createStructureComposite() {
		// With no simulation selected the field keeps its previous value. setPreferences and the
		// selection setters only run when visible, which requires a GDMP, so they always use a
		// composite built in the same setInput.
		if (getGDMP() != null) {
			structureDifferenceComposite = structureUIService.createSimulationComposite(getGDMP()
					.getStructure(), this);
			structureDifferenceComposite.createContents();
			Composite composite = structureDifferenceComposite.getDomainComposite();
			addWidget(composite);
			// e.detail carries the selected alternative's index and e.index the criterion's; -1 maps
			// to a null selection. The service is only called when the index differs from the current one.
			composite.addListener(SWT.Selection, e -> {
					GDMP gdmp = getGDMP();
					// indexOf gives -1 for a null or unknown selection, so a -1 detail with
					// nothing selected changes nothing.
					int oldIndexAlternative = gdmp.getAlternatives().indexOf(
							simulationService.getSelectedAlternative());
					int newIndexAlternative = e.detail;
					if (oldIndexAlternative != newIndexAlternative) {
						simulationService.setSelectedAlternative(newIndexAlternative != -1 ? gdmp
								.getAlternatives().get(newIndexAlternative) : null);
					}
					int oldIndexCriterion = gdmp.getCriteria().indexOf(
							simulationService.getSelectedCriterion());
					int newIndexCriterion = e.index;
					if (oldIndexCriterion != newIndexCriterion) {
						simulationService.setSelectedCriterion(newIndexCriterion != -1 ? gdmp
								.getCriteria().get(newIndexCriterion) : null);
					}
				});
		}
	}

	/**
	 * Adds the widget and injects the required dependencies.
	 * @param widget
	 * @return the injected widget
	 */
	private <T> T addWidget(T widget) {
		ContextInjectionFactory.inject(widget, context);
		// Returns the same instance so that creation and injection fit in one expression.
		return widget;
	}
	
	/**
	 * If the composite can be updated, it creates the composite properly. Otherwise defines the redraw flag.
	 */
	private void setInput() {
		if (canBeUpdated()) {
			// The order matters: the domain composite is rebuilt for the current structure first,
			// and visibility is set before the title and preferences because both check
			// getVisible().
			disposeStructureComposite();
			createStructureComposite();
			setVisibility();
			setTitle();
			setPreferences();
			needRefresh = false;
		} else
			needRefresh = true;
	}

	/**
	 * Dispose the preference composite.
	 */
	private void disposeStructureComposite() {
		if (structureDifferenceComposite != null
				&& structureDifferenceComposite.getDomainComposite() != null) {
			// Only the domain composite is disposed; the StructureComposite object is replaced
			// when createStructureComposite runs.
			structureDifferenceComposite.getDomainComposite().dispose();
		}
	}

	/**
	 * @return true if the composite can be updated
	 */
	public boolean canBeUpdated() {
		// Updates are blocked during a grouped update and while another perspective is shown.
		if (simulationGroupUpdate || !active)
			return false;
		return true;
	}

	/**
	 * Sets the visibility of the composite.
	 */
	private void setVisibility() {
		// getVisible() returns this control's own flag, not the flags of its parents, so the
		// checks below depend only on whether a GDMP is present.
		setVisible(getGDMP() != null);
	}

	/**
	 * Sets the title taking into account the values of the simulation service.
	 */
	private void setTitle() {
		// Labels are one-based. For example, expert index 1 and criterion index 0 give "e2" and
		// "c1". An expert missing from the list gives index -1 and so "e0".
		if (getVisible()) {
			String expert = simulationService.getSelectedExpert();
			String criterion = simulationService.getSelectedCriterion();
			if (expert != null && criterion == null) {
				titleLabel.setText(MessageFormat.format(messages.expert_x, "e" + (getGDMP().getExperts().indexOf(expert) + 1)));
			} else if (expert == null && criterion != null) {
				titleLabel.setText(MessageFormat.format(messages.criterion_x, "c" + (getGDMP().getCriteria().indexOf(criterion) + 1)+ " - " + messages.collective));
			} else if (expert != null && criterion != null) {
				titleLabel.setText(MessageFormat.format(messages.expert_x, "e" + (getGDMP().getExperts().indexOf(expert) + 1)) + " - " + 
						MessageFormat.format(messages.criterion_x, "c" + (getGDMP().getCriteria().indexOf(criterion) + 1)));
			} else {
				titleLabel.setText(messages.collective);
			}
			// Pack and layout resize the label to the new text so it stays centered.
			titleLabel.pack();
			layout();
		}
	}

	/**
	 * Sets the preferences taking into account the values of the simulation service.
	 */
	private void setPreferences() {
		if (getVisible()) {
			GDMP gdmp = getGDMP();
			String expert = simulationService.getSelectedExpert();
			String criterion = simulationService.getSelectedCriterion();
			// Both names set: one expert's structure for one criterion. Any other case goes to
			// getStructureGroup. The element order is initial, final, alternatives, criteria.
			if (criterion != null && expert != null) {
				structureDifferenceComposite.setElements(new Object[] {
						getStructure(gdmp, expert, criterion, getInitialPreferences()),
						getStructure(gdmp, expert, criterion, getFinalPreferences()),
						gdmp.getAlternatives(), gdmp.getCriteria() });
			} else if (criterion == null || expert == null) {
				structureDifferenceComposite.setElements(new Object[] {
						getStructureGroup(gdmp, expert, criterion, getInitialPreferences()),
						getStructureGroup(gdmp, expert, criterion, getFinalPreferences()),
						gdmp.getAlternatives(), gdmp.getCriteria() });
			}
			// Selections are applied after setElements so they target the new contents.
			setAlternativeSelection();
			setCriterionSelection();
		}
	}

	/**
	 * Returns a the actual structure of the expert associated to the preferences and the criterion in question. 
	 * @param gdmp = the gdmp model
	 * @param expert = the referred expert
	 * @param criterion = the choice criterion
	 * @param preferences = initial or final preferences
	 * @return a preference structure.
	 */
	private Structure getStructure(GDMP gdmp, String expert, String criterion,
			Structure[] preferences) {
		// Empty arrays come from getInitialPreferences and getFinalPreferences when no round is
		// set. They yield null.
		if (preferences == null || preferences.length == 0)
			return null;
		// DecisionMatrix layout: one matrix per expert, with a row per criterion and a column per
		// alternative. The chosen row is copied into a new 1 x alternatives matrix.
		if (preferences[0] instanceof DecisionMatrix) {
			DecisionMatrix dmExpertByCriterion = new DecisionMatrix(1, gdmp.getAlternatives().size());
			for (int alt = 0; alt < gdmp.getAlternatives().size(); alt++) {
				dmExpertByCriterion.setValue(0, alt,
						preferences[gdmp.getExperts().indexOf(expert)].getValue(gdmp.getCriteria()
								.indexOf(criterion), alt));
			}
			return dmExpertByCriterion;
		}
		// Flat layout indexed by expert * criteriaCount + criterion. For example, with 3 criteria,
		// expert 1 and criterion 2 give entry 5.
		return preferences[gdmp.getExperts().indexOf(expert) * gdmp.getCriteria().size()
				+ gdmp.getCriteria().indexOf(criterion)];
	}

	/**
	 * Returns a the actual structure for the expert or criterion group. 
	 * @param gdmp = the gdmp model
	 * @param expert = the referred expert
	 * @param criterion = the choice criterion
	 * @param preferences = initial or final preferences
	 * @return a preference structure
	 */
	private Structure getStructureGroup(GDMP gdmp, String expert, String criterion,
			Structure[] preferences) {
		if (preferences == null || preferences.length == 0)
			return null;
		// Expert only: that expert's structures are aggregated across criteria. With a single
		// criterion, or with a DecisionMatrix that already holds all criteria, the expert's own
		// entry is returned as is.
		if (expert != null && criterion == null) {
			if (gdmp.getCriteria().size() > 1) {
				if (preferences[0] instanceof DecisionMatrix) {
					return preferences[gdmp.getExperts().indexOf(expert)];
				}
				List<Structure> expertsPreferences = new LinkedList<Structure>();
				for (int crit = 0; crit < gdmp.getCriteria().size(); crit++) {
						expertsPreferences.add(preferences[gdmp.getExperts().indexOf(expert)
								* gdmp.getCriteria().size() + crit]);
				}
				// groupPreferences is called on the first entry as receiver. For example, expert 2
				// with 4 criteria collects flat entries 8 to 11.
				return preferences[0].groupPreferences(expertsPreferences.size(), gdmp.getAlternatives().size(), 
						gdmp.getCriteria().size(), expertsPreferences.toArray(new Structure[expertsPreferences.size()]));
			} else {
				return preferences[gdmp.getExperts().indexOf(expert)];
			}
		} else if (expert == null && criterion != null) {
			if (preferences[0] instanceof DecisionMatrix) {
				List<Structure> criteriaPreferences = new LinkedList<Structure>();
				for (int exp = 0; exp < gdmp.getExperts().size(); exp++) {
					// Assumes every entry is a DecisionMatrix once the first one is.
					DecisionMatrix dm = (DecisionMatrix) preferences[exp];
					DecisionMatrix dmCriterion = new DecisionMatrix(1, gdmp.getAlternatives()
							.size());
					for (int alt = 0; alt < gdmp.getAlternatives().size(); alt++) {
						dmCriterion.setValue(0, alt, dm.getValue(gdmp.getCriteria().indexOf(
								criterion), alt));
					}
					criteriaPreferences.add(dmCriterion);
				}
				return preferences[0].groupPreferences(criteriaPreferences.size(), gdmp.getAlternatives().size(), 
						gdmp.getCriteria().size(), criteriaPreferences.toArray(new Structure[criteriaPreferences.size()]));
			}
			List<Structure> criteriaPreferences = new LinkedList<Structure>();
			for (int exp = 0; exp < gdmp.getExperts().size(); exp++) {
				criteriaPreferences.add(preferences[exp * gdmp.getCriteria().size()
						+ gdmp.getCriteria().indexOf(criterion)]);
			}
			return preferences[0].groupPreferences(criteriaPreferences.size(), gdmp.getAlternatives().size(), 
					gdmp.getCriteria().size(), criteriaPreferences.toArray(new Structure[criteriaPreferences.size()]));
		}
		// Reached when both names are null, because setPreferences handles the case where both are
		// set. Returns the last entry.
		return preferences[preferences.length - 1];
	}

	/**
	 * @return the initial preferences of the selected simulation.
	 */
	private Structure[] getInitialPreferences() {
		// A null round means none is chosen, which gives an empty array. Otherwise the round is
		// used directly as an index into rounds_results.
		Integer round = simulationService.getInitialRound();
		if (round != null) {
			Simulation simulation = simulationService.getSelection();
			@SuppressWarnings("unchecked")
			List<Map<ERoundResult, Object>> rounds = (List<Map<ERoundResult, Object>>) simulation
					.getResult().get(EResultElements.rounds_results);
			Map<ERoundResult, Object> initialRound = rounds.get(round);
			// Initial view: preferences before the initial round. getFinalPreferences takes those
			// after the final round.
			return (Structure[]) initialRound.get(ERoundResult.pre_preferences);
		}
		return new Structure[] {};
	}

	/**
	 * @return the final preferences of the selected simulation.
	 */
	private Structure[] getFinalPreferences() {
		Integer round = simulationService.getFinalRound();
		if (round != null) {
			Simulation simulation = simulationService.getSelection();
			@SuppressWarnings("unchecked")
			List<Map<ERoundResult, Object>> rounds = (List<Map<ERoundResult, Object>>) simulation
					.getResult().get(EResultElements.rounds_results);
			Map<ERoundResult, Object> finalRound = rounds.get(round);
			return (Structure[]) finalRound.get(ERoundResult.pos_preferences);
		}
		return new Structure[] {};
	}

	/**
	 * Selects an alternative according to the values of the simulation service.
	 */
	private void setAlternativeSelection() {
		if (getVisible()) {
			String alternative = simulationService.getSelectedAlternative();
			structureDifferenceComposite.setSelectionIndexAlternative(getGDMP().getAlternatives()
					.indexOf(alternative));
		}
	}

	/**
	 * Selects a criterion according to the values of the simulation service.
	 */
	private void setCriterionSelection() {
		if (getVisible()) {
			String criterion = simulationService.getSelectedCriterion();
			structureDifferenceComposite.setSelectionIndexCriterion(getGDMP().getCriteria().indexOf(criterion));
		}
	}
	
	/**
	 * Subscribes the topic "SIMULATIONS/SELECTION".
	 * @param event
	 */
	@Inject
	@Optional
	private void subscribeTopicSimulationSelectionUpdated(@UIEventTopic("SIMULATIONS/SELECTION") Map<String, String> event) {
		setInput();
	}

	/**
	 * Subscribes the topic "SIMULATIONS/SIMULATION_SELECTED_EXPERT".
	 * @param event
	 */
	@Inject
	@Optional
	private void subscribeTopicSimulationExpertsSelectionUpdated(@UIEventTopic("SIMULATIONS/SIMULATION_SELECTED_EXPERT") Map<String,String> event) {
		setInput();
	}

	/**
	 * Subscribes the topic "SIMULATIONS/SIMULATION_SELECTED_ALTERNATIVE".
	 * @param event
	 */
	@Inject
	@Optional
	private void subscribeTopicSimulationAlternativeSelectionUpdated(@UIEventTopic("SIMULATIONS/SIMULATION_SELECTED_ALTERNATIVE") Map<String,String> event) {
		// An alternative change only moves the selection; no rebuild is needed.
		newAlternativeSelection();
	}
	
	/**
	 * Sets the input related to the alternative selection.
	 */
	private void newAlternativeSelection() {
		if (canBeUpdated()) {
			setVisibility();
			setAlternativeSelection();
			needRefresh = false;
		} else
			needRefresh = true;
	}

	/**
	 * Subscribes the topic "SIMULATIONS/SIMULATION_SELECTED_CRITERION".
	 * @param event
	 */
	@Inject
	@Optional
	private void subscribeTopicSimulationCriterionSelectionUpdated(@UIEventTopic("SIMULATIONS/SIMULATION_SELECTED_CRITERION") Map<String,String> event) {
		// A criterion change alters the title and the structures shown, so a full setInput follows
		// the selection update.
		newCriterionSelection();
		setInput();
	}
	
	/**
	 * Sets the input related to the criterion selection.
	 */
	private void newCriterionSelection() {
		if (canBeUpdated()) {
			setVisibility();
			setCriterionSelection();
			needRefresh = false;
		} else
			needRefresh = true;
	}

	/**
	 * Subscribes the topic "SIMULATIONS/SIMULATION_INITIAL_ROUND".
	 * @param event
	 */
	@Inject
	@Optional
	private void subscribeTopicSimulationInitialRoundUpdated(@UIEventTopic("SIMULATIONS/SIMULATION_INITIAL_ROUND") Map<String,String> event) {
		setInput();
	}

	/**
	 * Subscribes the topic "SIMULATIONS/SIMULATION_FINAL_ROUND".
	 * @param event
	 */
	@Inject
	@Optional
	private void subscribeTopicSimulationFinalRoundUpdated(@UIEventTopic("SIMULATIONS/SIMULATION_FINAL_ROUND") Map<String,String> event) {
		setInput();
	}
	
	/**
	 * Subscribes the topic "SIMULATIONS/GROUP_UPDATES".
	 * @param event
	 */
	@Inject
	@Optional
	private void subscribeTopicSimulationGroupUpdates(@UIEventTopic("SIMULATIONS/GROUP_UPDATES") Map<String,String> event) {
		// parseBoolean yields false for null or for any text other than "true" in any case. When
		// grouping ends, refresh replays a deferred update.
		simulationGroupUpdate = Boolean.parseBoolean(event.get("grouped"));
		refresh();
	}
	
	/**
	 * Subscribes the selected perspective.
	 * @param event
	 */
	@Inject
	@Optional
	public void subscribeTopicSelectedElement(@UIEventTopic("org/eclipse/e4/ui/model/ui/ElementContainer/selectedElement/*") Map<String, String> event) {
		Object value = event.get("NewValue");
		if (value instanceof MPerspective) {
			final MPerspective perspective = (MPerspective) value;
			String activePerspective = perspective.getElementId();
			// Leaving this composite's perspective blocks updates. Returning to it runs refresh.
			active = activePerspective.equals(this.perspective);
			refresh();
		}
	}

	/**
	 * Refresh the composite if required.
	 */
	private void refresh() {
		// Rebuilds only when an earlier update was skipped, so switching perspectives alone causes
		// no rebuild.
		if (canBeUpdated() && needRefresh)
			setInput();
	}
}
