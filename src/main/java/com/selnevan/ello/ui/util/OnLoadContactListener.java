/*
 * Callback reporting that a contact load finished, and whether it succeeded.
 */
package com.selnevan.ello.ui.util;

public interface OnLoadContactListener {

	public void onLoadContactFinished(boolean success);
	
}
