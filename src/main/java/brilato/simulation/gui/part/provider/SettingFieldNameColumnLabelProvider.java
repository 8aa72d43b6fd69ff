/*
 * Supplies the name-column text, icon and custom tooltip for settings rows, each of which is a
 * pair of an ESettingElement and an inner entry. The outer kind picks the branch. ProblemElement
 * rows are named by translating the inner EResultElements key, while Configuration and Behavior
 * rows show the inner String key unchanged. Icons depend only on the kind. Tooltips for
 * configuration and behavior rows are read from the registries of the simulation currently
 * selected in the simulation service, so they assume the shown rows belong to that simulation.
 */
package brilato.simulation.gui.part.provider;

import brilato.behavior.definition.BehaviorRegistry;
import brilato.behavior.definition.EParameterElements;
import brilato.behavior.definition.ParameterRegistry;
import brilato.behavior.service.IBehaviorService;
import brilato.consensusmodel.definition.ConsensusModelRegistry;
import brilato.consensusmodel.definition.EElements;
import brilato.consensusmodel.definition.EResultElements;
import brilato.consensusmodel.service.IConsensusModelService;
import brilato.consensusmodel.variable.definition.EVariableElements;
import brilato.consensusmodel.variable.definition.VariableRegistry;
import brilato.simulation.Simulation;
import brilato.simulation.gui.icons.Icons;
import brilato.simulation.gui.l10n.Messages;
import brilato.simulation.service.ISimulationService;

import java.util.Map;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.wb.swt.ResourceManager;

@Creatable
public class SettingFieldNameColumnLabelProvider extends ColumnLabelProvider {
	/**
	 * Bundle id used to load the icon images for each row kind.
	 */
	private static final String PLUGIN_ID = "brilato.simulation.gui";

	@Inject @Translation
	private Icons icons;

	/**
	 * Tooltips are shifted 5 px on both axes, appear after 1000 ms and stay up to 60000 ms.
	 */
	private static final int TOOL_TIP_PADDING = 5;
	private static final int TOOL_TIP_DELAY = 1000;
	private static final int TOOL_TIP_TIME_DISPLAYED = 60000;

	@Inject @Translation
	private Messages messages;

	@Inject
	private IConsensusModelService consensusModelService;

	@Inject
	private IBehaviorService behaviorService;

	@Inject
	private ISimulationService simulationService;

	/**
	 * Created on first use and reused for every later tooltip.
	 */
	private Font toolTipFont;

	@Override
	public String getText(Object element){
		return (element instanceof Map.Entry<?, ?>) ? getNLSField((Map.Entry<?, ?>)element) : null;
	}

	/**
	 * SettingField of the form
	 * 	  (ESettingElement, (EResultElements, value))
	 * 	  (ESettingElement, (String, value))
	 */
	private String getNLSField(Map.Entry<?,?> field){
		Object key = field.getKey();

		if ( key instanceof ESettingElement ){
			// A key that is not an ESettingElement gives no text; the default branch is reached
			// only by a constant that has no case here.
			switch ((ESettingElement) key) {
			case ProblemElement:
				return getSettingElement((Map.Entry<?, ?>)field.getValue());		
			case Configuration:
				return getConfigurationElement((Map.Entry<?, ?>)field.getValue());			
			case Behavior:
				return getBehaviorElement((Map.Entry<?, ?>)field.getValue());
			default:
				break;
			}
		}
		return null;
	}
	
	private String getSettingElement(Map.Entry<?,?> field){
		Object key = field.getKey();

		// ProblemElement rows must carry an EResultElements key; any constant without a case falls
		// to default and shows no text.
		switch ((EResultElements) key) {
		case consensus_model:
			return messages.consensus_model;
		case number_of_experts:
			return messages.number_of_experts;
		case number_of_alternatives:
			return messages.number_of_alternatives;
		case experts:
			return messages.experts;
		case alternatives:
			return messages.alternatives;
		case consensus_threshold:
			return messages.consensus_threshold;			
		case maxround:
			return messages.maxround;
		case initial_consensus_degree:
			return messages.initial_consensus_degree;
		case consensus_degree_achieved:
			return messages.consensus_degree_achieved;
		case number_of_rounds_required:
			return messages.number_of_rounds_required;
		case ranking_of_alternatives:
			return messages.ranking_of_alternatives;
		case classification_of_alternatives:
			return messages.classification_of_alternatives;
		case solution_set_of_alternatives:
			return messages.solution_set_of_alternatives;
		case preferences:
			return messages.preferences;
		case rounds_results:
			return messages.rounds_results;
		default:
			return null;
		}

	}
	
	private String getConfigurationElement(Map.Entry<?,?> field){
		// Configuration and behavior names are not translated; the raw key string is shown.
		return (String) field.getKey();
	}
	
	private String getBehaviorElement(Map.Entry<?,?> field){
		return (String) field.getKey();
	}

	@Override
	public Image getImage(Object element) {
		return (element instanceof Map.Entry<?, ?>) ? getFieldImage((Map.Entry<?, ?>)element) : null;
	}

	/**
	 * SettingField of the form
	 * 	  (ESettingElement, (EResultElements, value))
	 * 	  (ESettingElement, (String, value))
	 */	
	private Image getFieldImage(Map.Entry<?,?> field){
		Object key = field.getKey();

		if ( key instanceof ESettingElement ){
			switch ((ESettingElement) key) {
			case ProblemElement:
				// The image path comes from the translated Icons field for the row's kind.
				return ResourceManager.getPluginImage(PLUGIN_ID, icons.setting_field);
			case Configuration:
				return ResourceManager.getPluginImage(PLUGIN_ID, icons.configuration_field);
			case Behavior:
				return ResourceManager.getPluginImage(PLUGIN_ID, icons.behavior_field);
			default:
				break;
			}
		}
		return null;		
	}
	

	@Override
	public String getToolTipText(Object element) {
		return (element instanceof Map.Entry<?, ?>) ? getFieldToolTip((Map.Entry<?, ?>)element) : null;
	}

	private String getFieldToolTip(Map.Entry<?,?> field){
		Object key = field.getKey();

		if ( key instanceof ESettingElement ){
			switch ((ESettingElement) key) {
			case ProblemElement:
				return getSettingElementToolTip((Map.Entry<?, ?>)field.getValue());		
			case Configuration:
				return getConfigurationElementToolTip((Map.Entry<?, ?>)field.getValue());			
			case Behavior:
				return getBehaviorElementToolTip((Map.Entry<?, ?>)field.getValue());
			default:
				break;
			}
		}
		return null;
	}

	private String getSettingElementToolTip(Map.Entry<?,?> entry){
		// For problem elements the tooltip repeats the translated name.
		return getSettingElement(entry);
	}
	
	private String getConfigurationElementToolTip(Map.Entry<?,?> entry){
		// Requires a simulation to be selected in the service; the row's own simulation is not
		// consulted.
		Simulation simulation = simulationService.getSelection();
		String consensusModelId = simulation.getConsensusModelId();
		ConsensusModelRegistry consensusModelRegistry = consensusModelService.getRegistry(consensusModelId);
		String key = (String) entry.getKey(); 
		Object value = entry.getValue();
		
		// When the row's value equals the consensus model id, the row stands for the model itself
		// and the model's Information text is shown. Otherwise the key names a variable and that
		// variable's description is returned. Example: value "m" with model id "m" gives the model
		// information.
		if ( consensusModelId.equals(value.toString()) ) 
			return consensusModelRegistry.getElement(EElements.Information);
		
		VariableRegistry variableRegistry = consensusModelRegistry.getVariableRegistry(key);
		return variableRegistry.getElement(EVariableElements.description);
	}
	
	private String getBehaviorElementToolTip(Map.Entry<?,?> entry){
		Simulation simulation = simulationService.getSelection();
		String behaviorId = simulation.getBehaviorId();
		BehaviorRegistry behaviorRegistry = behaviorService.getRegistry(behaviorId);
		String key = (String) entry.getKey(); 
		Object value = entry.getValue();
		
		// Same rule as for configuration: a value equal to the behavior id gives the behavior's
		// description, otherwise the key names a parameter.
		if ( behaviorId.equals(value.toString()) ) 
			return behaviorRegistry.getElement(brilato.behavior.definition.EElements.description);

		ParameterRegistry parameterRegistry = behaviorRegistry.getParameterRegistry(key);
		return parameterRegistry.getElement(EParameterElements.description);
	}
	
	@Override
	public boolean useNativeToolTip(Object object) {
		// Returning false makes JFace draw its own tooltip, so the shift, timing, colours and font
		// below take effect.
		return false;
	}

	@Override
	public Point getToolTipShift(Object object) {
		return new Point(TOOL_TIP_PADDING, TOOL_TIP_PADDING);
	}

	@Override
	public int getToolTipDisplayDelayTime(Object object) {
		return TOOL_TIP_DELAY;
	}

	@Override
	public int getToolTipTimeDisplayed(Object object) {
		return TOOL_TIP_TIME_DISPLAYED;
	}

	@Override
	public Color getToolTipBackgroundColor(Object object) {
		// The colours come from ResourceManager rather than being constructed here, so this
		// provider allocates no Color itself.
		return ResourceManager.getColor(255, 244, 230);
	}

	@Override
	public Color getToolTipForegroundColor(Object object) {
		return ResourceManager.getColor(60, 47, 47);
	}

	@Override
	public Font getToolTipFont(Object object) {
		return getToolTipFont();
	}

	private Font getToolTipFont(){
		if ( toolTipFont == null ){
			// Requests a 10-point normal "Monospace" font only once per provider; later calls
			// return the cached field.
			toolTipFont = ResourceManager.getFont("Monospace", 10, SWT.NORMAL);
		}
		return toolTipFont;
	}
		
}
