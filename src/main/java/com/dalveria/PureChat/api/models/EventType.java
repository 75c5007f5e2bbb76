/*
 * Lists four event categories: server, UI interaction, notifier and error.
 */
package com.dalveria.PureChat.api.models;

public enum EventType {
    ServerEvent, UIInteraction, NotifierEvent, ErrorEvent
}
