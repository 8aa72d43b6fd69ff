package brilato.gdmp.service;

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

import brilato.gdmp.GDMP;

/**
 * The problems read from the workspace's problems folder at start, and the selected one.
 */
public class GDMPService implements IGDMPService {

	private static final String FOLDER = "problems";
	private static final String EXTENSION = ".gdmp";

	private final List<GDMP> gdmps = new ArrayList<>();
	private GDMP selection;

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
					gdmps.add(GDMP.read(file));
				} catch (IOException e) {
					// An unreadable file is left out of the list.
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public List<GDMP> getGDMPs() {
		return gdmps;
	}

	@Override
	public GDMP getSelection() {
		return selection;
	}

	@Override
	public void setSelection(GDMP gdmp) {
		selection = gdmp;
		eventBroker.send("GDMP/SELECTION", Collections.emptyMap());
	}
}
