package brilato.gdmp.service;

import java.util.List;

import brilato.gdmp.GDMP;

/**
 * The problems of the workspace and the selected one. Posts "GDMP/SELECTION" when the selection
 * changes.
 */
public interface IGDMPService {

	/** The problems read from the workspace's problems folder. */
	List<GDMP> getGDMPs();

	/**
	 * Null when no problem is selected.
	 */
	GDMP getSelection();

	void setSelection(GDMP gdmp);
}
