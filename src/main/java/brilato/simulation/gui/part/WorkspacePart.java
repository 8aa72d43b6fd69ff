/*
 * Reads its kind once, at creation, from the part's persisted state. From then on, getItems,
 * getSelected and select each switch on it in parallel, and any kind other than the four named
 * ones falls through to attitudes. setInput refills the table from the services and re-selects the
 * service's current item. It runs at creation and on every GDMP selection, consensus model or
 * behavior event, so the list follows changes made in any part.
 */
package brilato.simulation.gui.part;

import brilato.behavior.Attitude;
import brilato.behavior.definition.BehaviorRegistry;
import brilato.behavior.service.IBehaviorService;
import brilato.consensusmodel.Configuration;
import brilato.consensusmodel.definition.ConsensusModelRegistry;
import brilato.consensusmodel.service.IConsensusModelService;
import brilato.gdmp.GDMP;
import brilato.gdmp.service.IGDMPService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Part listing one kind of simulation input, named by the part's persisted state "kind": the
 * problems, the consensus models, the selected model's configurations, the behaviors or the
 * selected behavior's attitudes. A click selects the item in its service.
 */
public class WorkspacePart {

	/**
	 * Key under which the application model stores this part's kind.
	 */
	private static final String KIND = "kind";

	private TableViewer viewer;
	private String kind;

	@Inject private MPart part;
	@Inject private IGDMPService gdmpService;
	@Inject private IConsensusModelService consensusModelService;
	@Inject private IBehaviorService behaviorService;

	@PostConstruct
	public void createControls(Composite parent) {
		// Must be present: a switch on a null String throws NullPointerException.
		kind = part.getPersistedState().get(KIND);
		viewer = new TableViewer(parent, SWT.SINGLE | SWT.FULL_SELECTION);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		// getName chooses the text by the item's type, so one provider serves every kind.
		viewer.setLabelProvider(LabelProvider.createTextProvider(WorkspacePart::getName));
		// Only a click selects in the service, not the viewer's own changes on a refresh.
		viewer.getTable().addListener(SWT.Selection, e -> select(viewer.getStructuredSelection().getFirstElement()));
		setInput();
	}

	private void setInput() {
		// Events can arrive before createControls has made the viewer, or after its table is
		// disposed.
		if (viewer != null && !viewer.getTable().isDisposed()) {
			viewer.setInput(getItems());
			Object selected = getSelected();
			// A row is only highlighted if the selected object equals one of the listed items;
			// EMPTY clears the highlight when the service has nothing selected.
			viewer.setSelection(selected != null ? new StructuredSelection(selected) : StructuredSelection.EMPTY);
		}
	}

	private List<?> getItems() {
		switch (kind) {
		case "problems":
			return gdmpService.getGDMPs();
		case "consensusmodels":
			return consensusModelService.getRegistries();
		case "configurations":
			// For example, with model "A" selected only configurations whose model id is "A" are
			// listed. With no model selected, model is null, equals(null) is false, and the list
			// is empty.
			String model = consensusModelService.getSelection();
			return consensusModelService.getConfigurations().stream()
					.filter(configuration -> configuration.getModelId().equals(model)).collect(Collectors.toList());
		case "behaviors":
			return behaviorService.getRegistries();
		default:
			// Filtered the same way as configurations: no selected behavior gives an empty list.
			String behavior = behaviorService.getSelection();
			return behaviorService.getAttitudes().stream()
					.filter(attitude -> attitude.getBehaviorId().equals(behavior)).collect(Collectors.toList());
		}
	}

	private Object getSelected() {
		switch (kind) {
		case "problems":
			return gdmpService.getSelection();
		case "consensusmodels":
			// The service holds model and behavior selections as ids, so the registry is looked up
			// to get an object that can match a listed item.
			return consensusModelService.getRegistry(consensusModelService.getSelection());
		case "configurations":
			return consensusModelService.getConfiguration();
		case "behaviors":
			return behaviorService.getRegistry(behaviorService.getSelection());
		default:
			return behaviorService.getAttitude();
		}
	}

	private void select(Object item) {
		switch (kind) {
		case "problems":
			gdmpService.setSelection((GDMP) item);
			break;
		case "consensusmodels":
			// Written back as the id, which mirrors the lookup in getSelected.
			consensusModelService.setSelection(((ConsensusModelRegistry) item).getId());
			break;
		case "configurations":
			consensusModelService.setConfiguration((Configuration) item);
			break;
		case "behaviors":
			behaviorService.setSelection(((BehaviorRegistry) item).getId());
			break;
		default:
			behaviorService.setAttitude((Attitude) item);
		}
	}

	/**
	 * The type tests run in order, and anything that matches none of them is cast to Attitude.
	 */
	private static String getName(Object item) {
		if (item instanceof GDMP) {
			return ((GDMP) item).getSimpleName();
		} else if (item instanceof ConsensusModelRegistry) {
			return ((ConsensusModelRegistry) item).getId();
		} else if (item instanceof Configuration) {
			return ((Configuration) item).getSimpleName();
		} else if (item instanceof BehaviorRegistry) {
			return ((BehaviorRegistry) item).getId();
		}
		return ((Attitude) item).getSimpleName();
	}

	/**
	 * Each list and its selection follow the selections of the inputs.
	 */
	@Inject
	@Optional
	private void subscribeGDMPSelectionTopic(@UIEventTopic("GDMP/SELECTION") Map<String, String> event) {
		setInput();
	}

	@Inject
	@Optional
	private void subscribeConsensusModelsTopics(@UIEventTopic("CONSENSUS_MODELS/*") Map<String, String> event) {
		// The wildcard matches every CONSENSUS_MODELS topic, so the configurations list also
		// refreshes when the selected model changes.
		setInput();
	}

	@Inject
	@Optional
	private void subscribeBehaviorsTopics(@UIEventTopic("BEHAVIORS/*") Map<String, String> event) {
		// The wildcard also covers the behavior selection, which the attitudes list is filtered
		// by.
		setInput();
	}
}
