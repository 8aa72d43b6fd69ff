package brilato.behavior.service;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.services.events.IEventBroker;

import brilato.behavior.Attitude;
import brilato.behavior.definition.BehaviorRegistry;
import brilato.simulation.WorkspaceFiles;

/**
 * The behaviors declared in the plug-in, the attitudes read from the workspace's attitudes folder
 * at start, and the selected behavior and attitude.
 */
public class BehaviorService implements IBehaviorService {

	/**
	 * Both lists are read once, when the service is built; later changes in the workspace are not
	 * seen.
	 */
	private final List<BehaviorRegistry> registries = BehaviorRegistry.getRegistries();
	private final List<Attitude> attitudes = WorkspaceFiles.readFolder("attitudes", ".attitude", Attitude::read);
	private String selection;
	private Attitude attitude;

	@Inject
	private IEventBroker eventBroker;

	@Override
	public List<BehaviorRegistry> getRegistries() {
		return registries;
	}

	@Override
	public BehaviorRegistry getRegistry(String id) {
		// Null when no declared behavior has that id.
		return registries.stream().filter(registry -> registry.getId().equals(id)).findFirst().orElse(null);
	}

	@Override
	public String getSelection() {
		return selection;
	}

	@Override
	public void setSelection(String id) {
		selection = id;
		// send delivers synchronously, so SELECTION handlers still see the previous attitude.
		eventBroker.send("BEHAVIORS/BEHAVIOR/SELECTION", Collections.emptyMap());
		// The attitude is kept only if it is one of the new behavior's, and announced either way,
		// since whether an attitude is needed depends on the behavior.
		setAttitude(attitude != null && attitude.getBehaviorId().equals(id) ? attitude : null);
	}

	@Override
	public List<Attitude> getAttitudes() {
		return attitudes;
	}

	@Override
	public Attitude getAttitude() {
		return attitude;
	}

	@Override
	public void setAttitude(Attitude attitude) {
		// Any attitude is accepted, even one of another behavior; null clears it.
		this.attitude = attitude;
		eventBroker.send("BEHAVIORS/BEHAVIOR/ATTITUDE", Collections.emptyMap());
	}
}
