/*
 * Keeps the problems read once from the workspace's "problems" folder, in file name order,
 * together with the one currently selected.
 */
package brilato.gdmp.service;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.services.events.IEventBroker;

import brilato.gdmp.GDMP;
import brilato.simulation.WorkspaceFiles;

/**
 * The problems read from the workspace's problems folder at start, and the selected one.
 */
public class GDMPService implements IGDMPService {

	private final List<GDMP> gdmps = WorkspaceFiles.readFolder("problems", ".gdmp", GDMP::read);
	private GDMP selection;

	@Inject
	private IEventBroker eventBroker;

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
		// Sends "GDMP/SELECTION" synchronously on each call, even when the same problem is set
		// again, so subscribers redraw every time.
		eventBroker.send("GDMP/SELECTION", Collections.emptyMap());
	}
}
