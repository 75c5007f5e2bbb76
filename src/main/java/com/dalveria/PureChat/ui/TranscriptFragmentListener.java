package com.dalveria.PureChat.ui;

/**
 * Receives a transcript message chosen for a new canned response.
 */
interface TranscriptFragmentListener {
	/**
	 * Called with the message text picked from a transcript's context menu.
	 */
	void onCreateCannedResponse(String message);
}
