package brilato.behavior.service;

import java.util.List;

import brilato.behavior.Attitude;
import brilato.behavior.definition.BehaviorRegistry;

/**
 * The declared behaviors, the workspace's attitudes and their selections. Posts
 * "BEHAVIORS/BEHAVIOR/SELECTION" and "BEHAVIORS/BEHAVIOR/ATTITUDE".
 */
public interface IBehaviorService {

	List<BehaviorRegistry> getRegistries();

	/**
	 * Null when no behavior has that id.
	 */
	BehaviorRegistry getRegistry(String id);

	/** The selected behavior's id. */
	String getSelection();

	/**
	 * Clears the attitude unless it belongs to the new behavior.
	 */
	void setSelection(String id);

	/** The attitudes read from the workspace's attitudes folder. */
	List<Attitude> getAttitudes();

	Attitude getAttitude();

	void setAttitude(Attitude attitude);
}
