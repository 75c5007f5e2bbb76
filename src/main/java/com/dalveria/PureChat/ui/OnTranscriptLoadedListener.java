/*
 * Callback that receives a transcript's ChatDetails once it has loaded.
 */
package com.dalveria.PureChat.ui;

import com.dalveria.PureChat.api.models.ChatDetails;

interface OnTranscriptLoadedListener {
    void onTranscriptLoaded(ChatDetails transcript);
}
