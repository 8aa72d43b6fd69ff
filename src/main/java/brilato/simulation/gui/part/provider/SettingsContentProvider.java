/*
 * Supplies a JFace structured viewer with the settings of one Simulation as a flat array of pairs,
 * each pairing an ESettingElement group tag with a key/value entry. getElements joins three groups
 * in a fixed order: whitelisted result values, then the consensus model id followed by the
 * configuration values, then, only for models whose registry flags WithFeedback, the behavior id
 * followed by the attitude parameters. Any input that is not a Simulation yields an empty array.
 */
package brilato.simulation.gui.part.provider;

import brilato.consensusmodel.definition.EElements;
import brilato.consensusmodel.definition.EResultElements;
import brilato.consensusmodel.service.IConsensusModelService;
import brilato.simulation.Simulation;
import brilato.simulation.gui.l10n.Messages;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.jface.viewers.IStructuredContentProvider;

@Creatable
public class SettingsContentProvider implements IStructuredContentProvider {

	/**
	 * Only these result keys reach the problem group; validField drops every other result entry.
	 */
	private static final EResultElements[] VALID_ELEMENTS = new EResultElements[] { //
			EResultElements.number_of_experts, //
			EResultElements.number_of_alternatives, //
			EResultElements.consensus_threshold, //
			EResultElements.maxround, //
			EResultElements.initial_consensus_degree //
	};

	@Inject
	@Translation
	private Messages messages;

	@Inject
	private IConsensusModelService consensusModelService;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IContentProvider#getElements(java.lang.Object)
	 */
	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Simulation) {
			final Simulation simulation = (Simulation) inputElement;
			// The other groups are appended to this list in place, so rows always come out as
			// problem, then configuration, then behavior.
			final List<Entry<?, ?>> result = getSettingElements(simulation);
			result.addAll(getConfigurationElements(simulation));
			result.addAll(getBehaviorElements(simulation));
			return result.toArray();
		}
		return new Object[0];
	}

	private List<Entry<?, ?>> getSettingElements(Simulation simulation) {
		// Result entries are sorted by enum key, which follows the declaration order of
		// EResultElements, and each is tagged ProblemElement.
		return simulation.getResult().entrySet().stream() //
				.filter(this::validField) //
				.sorted(Map.Entry.comparingByKey()) //
				.map(entry -> new SimpleEntry<>(ESettingElement.ProblemElement, entry)) //
				.collect(Collectors.toList());
	}

	private boolean validField(Entry<EResultElements, Object> field) {
		return Arrays.asList(VALID_ELEMENTS).contains(field.getKey());
	}

	private List<Entry<?, ?>> getConfigurationElements(final Simulation simulation) {
		final List<Entry<?, ?>> result = new ArrayList<>();
		// The model id row goes first so it heads the configuration group; configuration values
		// that are null are skipped below.
		result.add(new SimpleEntry<>(ESettingElement.Configuration,
				new SimpleEntry<>(messages.consensus_model, simulation.getConsensusModelId())));
		result.addAll(simulation.getConfiguration().getValues().entrySet().stream() //
				.filter(entry -> entry.getValue() != null) //
				.map(entry -> new SimpleEntry<>(ESettingElement.Configuration, entry)) //
				.collect(Collectors.toList()));
		return result;
	}

	private List<Entry<?, ?>> getBehaviorElements(final Simulation simulation) {
		final List<Entry<?, ?>> result = new ArrayList<>();
		if (withFeedback(simulation)) {
			result.add(new SimpleEntry<>(ESettingElement.Behavior,
					new SimpleEntry<>(messages.behavior, simulation.getBehaviorId())));
			result.addAll(simulation.getAttitude().getParameters().entrySet().stream()
					.map(entry -> new SimpleEntry<>(ESettingElement.Behavior, entry)).collect(Collectors.toList()));
		}
		return result;
	}

	private boolean withFeedback(Simulation simulation) {
		// The registry value must equal the string "true" exactly; any other value, such as "TRUE"
		// or "false", means no behavior rows.
		return consensusModelService.getRegistry(simulation.getConsensusModelId()).getElement(EElements.WithFeedback)
				.equals(Boolean.TRUE.toString());
	}
}
