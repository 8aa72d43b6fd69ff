/*
 * SWT composite that shows a title and a read-only text with the alternatives ranking of the
 * selected simulation. The ranking is for the selected expert or, with no expert, for the last
 * preference structure. It compares the final round's post-round preferences with the initial
 * round's pre-round preferences and shows both when they differ. Simulation selection, expert and
 * round events call setInput. That call is deferred through needRefresh while the composite's
 * perspective is inactive or group updates are on, and refresh replays it once both conditions
 * clear. Content is built in @PostConstruct, after field injection.
 */
package brilato.simulation.gui.composite;

import brilato.consensusmodel.definition.EResultElements;
import brilato.consensusmodel.definition.ERoundResult;
import brilato.gdmp.GDMP;
import brilato.simulation.Simulation;
import brilato.simulation.gui.l10n.Messages;
import brilato.simulation.service.ISimulationService;
import brilato.structure.Structure;
import brilato.structure.ranking.AbstractDominanceRanking;
import brilato.structure.ranking.AlternativeRanking;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;

public class AlternativesRankingComposite extends Composite {
	/**
	 * CSS class name given to the styling engine for this composite.
	 */
	private static final String ALTERNATIVES_RANKING_CLASS_COMPOSITE = "AlternativesRankingComposite";
    private static final int VERTICAL_MARGIN = 10;
    private static final int VERTICAL_SPACING = 5;
	/**
	 * Minimum width hint for the ranking text.
	 */
	private static final int MIN_X_SIZE = 50;
	
	private Text rankingText;
    //PERSPECTIVE ID
    private String perspective;
    //IS ACTIVE
	private boolean active = true;
	//SIMULATIONS/GROUP_UPDATES
	private boolean simulationGroupUpdate;
    //PENDING REFRESH
    private boolean needRefresh = true;
    
	//SERVICES
	@Inject private EModelService modelService;
	@Inject private ISimulationService simulationService;
	@Inject private IEclipseContext context;
	@Inject private IStylingEngine engine;
	//MESSAGES
	@Inject @Translation private Messages messages;

    /**
     * Injected fields are still unset here, so widgets are built later in createContents.
     */
    public AlternativesRankingComposite(Composite parent, int style) {
        super(parent, style);
        this.simulationGroupUpdate = false;
    }

    @PostConstruct
	private void createContents(MWindow window) {
        // Requires an active perspective in the window when the composite is created.
        discoverPerspective(window);
		GridLayoutFactory.fillDefaults().margins(0, VERTICAL_MARGIN).spacing(0, VERTICAL_SPACING).applyTo(this);
		styleComposite();
		createTitle();
		// The title and text must exist before setInput and setRankingText use rankingText.
		createRankingText();
		setInput();
		// Runs again after setInput, but setRankingText only acts while the composite is visible.
		setRankingText();
	}

	private void discoverPerspective(MWindow window) {
        MPerspective activePerspective = modelService.getActivePerspective(window);
        perspective = activePerspective.getElementId();
    }
	
	private void styleComposite() {
		engine.setClassname(this, ALTERNATIVES_RANKING_CLASS_COMPOSITE);
    }

    private void createTitle() {
        Label label = addWidget(new Label(this, SWT.NONE));
        GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).grab(true, false).applyTo(label);
        label.setText(messages.ranking);
    }

    private <T> T addWidget(T widget) {
	    // Injects the new widget from the composite's context and returns it for chaining.
	    ContextInjectionFactory.inject(widget, context);
	    return widget;
	}
	
	private void createRankingText() {
		rankingText = addWidget(new Text(this, SWT.BORDER | SWT.READ_ONLY));
		// A fixed font is set on every platform except Linux, which keeps its default font.
		if(!"linux".equals(Platform.getOS())) {
	        rankingText.setFont(ResourceManager.getFont("Lucida Sans Unicode", 10, SWT.NORMAL));
		}
		GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).minSize(MIN_X_SIZE, 0).grab(true, false).applyTo(rankingText);
		// The title text serves as a placeholder until the first ranking is set.
		rankingText.setText(messages.ranking);
	}

	private void setInput() {
	    // When updates are allowed, visibility and text are recomputed and any pending refresh is
	    // cleared; otherwise the update is only recorded as pending.
	    if( canBeUpdated() ) {
	        setVisibility();
            setRankingText();
            needRefresh = false;
	    } else {
	        needRefresh = true;
	    }
	}
	
    public boolean canBeUpdated() {
        if( !simulationGroupUpdate && active ) {
            return true;
        } else {
            return false;
        }
    }
	
	private void setVisibility() {
		// Hidden when no simulation is selected or it has no GDMP; setRankingText then does
		// nothing.
		setVisible(getGDMP() != null);
	}

	private GDMP getGDMP() {
		Simulation simulation = simulationService.getSelection();
		return simulation != null ? simulation.getGDMP() : null;
	}

	private void setRankingText() {
		if(getVisible()) {
			String expert = simulationService.getSelectedExpert();
			GDMP gdmp = getGDMP();
			String finalRanking = getReadableRanking(gdmp, expert, getFinalPreferences());
			String initialRanking = getReadableRanking(gdmp, expert, getInitialPreferences());
			String text = "";
			if( finalRanking.equals(initialRanking) ) {
				text = finalRanking;
			} else if ( initialRanking.isEmpty() ) {
                text = finalRanking;
            } else if ( finalRanking.isEmpty() ) {
                text = initialRanking;
            } else {
			    text = MessageFormat.format("{0}   ({1})", finalRanking, initialRanking);
			}
			rankingText.setText(text);
			// pack resizes the text to its content, and requestLayout asks the parents to lay out
			// again.
			rankingText.pack();
			rankingText.requestLayout();
		}
	}

	private String getReadableRanking(GDMP gdmp, String expert, Structure[] preferences) {
		if( preferences != null && preferences.length != 0 ) {
		    Structure structure;
		    // With no selected expert, the last structure is used. Otherwise the expert's index in
		    // the GDMP expert list picks the structure, so the array must follow that order and
		    // contain the expert.
		    if( expert == null ) {
		        structure = preferences[preferences.length - 1];
		    } else {
		        structure = preferences[gdmp.getExperts().indexOf(expert)];
		    }
			AlternativeRanking[] ranking = selection(structure);
			// The structure's dominance ranking is ordered and then turned into the displayed
			// string.
			AlternativeRanking[] orderedRanking = AlternativeRanking.orderRanking(ranking);
			return AlternativeRanking.orderedAlternativesRankingToString(orderedRanking);
		} else {
			return "";
		}
	}

	private Structure[] getInitialPreferences() {
		// A null round yields an empty array, which getReadableRanking turns into "".
		Integer round = simulationService.getInitialRound();
		if( round != null ) {
			Simulation simulation = simulationService.getSelection();
			// Round results are a list of per-round maps indexed by round number; the initial side
			// uses the preferences from before that round.
			List<?> rounds = (List<?>) simulation.getResult().get(EResultElements.rounds_results);
			Map<?, ?> initialRound = (Map<?,?>) rounds.get(round.intValue());
			return (Structure[]) initialRound.get(ERoundResult.pre_preferences);
		} else {
			return new Structure[0];
		}
	}

	private Structure[] getFinalPreferences() {
		Integer round = simulationService.getFinalRound();
		if( round != null ) {
			Simulation simulation = simulationService.getSelection();
			List<?> rounds = (List<?>) simulation.getResult().get(EResultElements.rounds_results);
			Map<?, ?> finalRound = (Map<?,?>) rounds.get(round.intValue());
			// The final side uses the preferences from after that round.
			return (Structure[]) finalRound.get(ERoundResult.pos_preferences);
		} else {
			return new Structure[0];
		}
	}
	
    /**
     * All four SIMULATIONS topics call setInput, which either updates now or marks a refresh as
     * pending.
     */
    @Inject
    @Optional
    private void subscribeTopicSimulationSelectionUpdated(
            @UIEventTopic("SIMULATIONS/SELECTION") Map<String, String> event) {
        setInput();
    }
	
    @Inject
    @Optional
    private void subscribeTopicSimulationExpertsSelectionUpdated(
            @UIEventTopic("SIMULATIONS/SIMULATION_SELECTED_EXPERT") Map<String, String> event) {
        setInput();
    }

    @Inject
    @Optional
    private void subscribeTopicSimulationInitialRoundUpdated(
            @UIEventTopic("SIMULATIONS/SIMULATION_INITIAL_ROUND") Map<String, String> event) {
        setInput();
    }

    @Inject
    @Optional
    private void subscribeTopicSimulationFinalRoundUpdated(
            @UIEventTopic("SIMULATIONS/SIMULATION_FINAL_ROUND") Map<String, String> event) {
        setInput();
    }

    @Inject
    @Optional
    private void subscribeTopicSimulationGroupUpdates(
            @UIEventTopic("SIMULATIONS/GROUP_UPDATES") Map<String, String> event) {
        // parseBoolean yields true only for "true" in any case; a missing flag ends grouping, and
        // refresh then replays any deferred update.
        simulationGroupUpdate = Boolean.parseBoolean(event.get("grouped"));
        refresh();
    }

    @Inject
    @Optional
    public void subscribeTopicSelectedElement(
            @UIEventTopic(UIEvents.ElementContainer.TOPIC_SELECTEDELEMENT) Map<String, String> event) {
        // Only perspective switches matter; other element container selections are ignored.
        Object value = event.get(UIEvents.EventTags.NEW_VALUE);
        if (value instanceof MPerspective) {
            String activePerspective = ((MPerspective) value).getElementId();
            // Active only in the perspective where the composite was created.
            active = activePerspective.equals(perspective);
            refresh();
        }
    }

    private void refresh() {
        // Calls setInput only when an update was deferred and updates are allowed again.
        if (canBeUpdated() && needRefresh) {
            setInput();
        }
    }

	private static AlternativeRanking[] selection(Structure preference) {
		AbstractDominanceRanking ranking = preference.createRanking();
		return ranking.getAlternativesRanking();
	}
}
