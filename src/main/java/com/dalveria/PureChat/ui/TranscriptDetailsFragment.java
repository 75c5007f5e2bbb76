/*
 * Declares a details fragment that adds nothing to ChatDetailsFragment.
 */
package com.dalveria.PureChat.ui;

public class TranscriptDetailsFragment extends ChatDetailsFragment {
}
