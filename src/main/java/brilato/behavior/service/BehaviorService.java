package brilato.behavior.service;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.services.events.IEventBroker;

import brilato.behavior.Attitude;
import brilato.behavior.definition.BehaviorRegistry;

/**
 * The behaviors declared in the plug-in, the attitudes read from the workspace's attitudes folder
 * at start, and the selected behavior and attitude.
 */
public class BehaviorService implements IBehaviorService {

	private static final String FOLDER = "attitudes";
	private static final String EXTENSION = ".attitude";

	private final List<BehaviorRegistry> registries = BehaviorRegistry.getRegistries();
	private final List<Attitude> attitudes = new ArrayList<>();
	private String selection;
	private Attitude attitude;

	@Inject
	private IEventBroker eventBroker;

	@PostConstruct
	private void readWorkspace() {
		File folder = new File(new File(Platform.getInstanceLocation().getURL().getFile()), FOLDER);
		File[] files = folder.listFiles((dir, name) -> name.endsWith(EXTENSION));
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				try {
					attitudes.add(Attitude.read(file));
				} catch (IOException e) {
					// An unreadable file is left out of the list.
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public List<BehaviorRegistry> getRegistries() {
		return registries;
	}

	@Override
	public BehaviorRegistry getRegistry(String id) {
		return registries.stream().filter(registry -> registry.getId().equals(id)).findFirst().orElse(null);
	}

	@Override
	public String getSelection() {
		return selection;
	}

	@Override
	public void setSelection(String id) {
		selection = id;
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
		this.attitude = attitude;
		eventBroker.send("BEHAVIORS/BEHAVIOR/ATTITUDE", Collections.emptyMap());
	}
}
