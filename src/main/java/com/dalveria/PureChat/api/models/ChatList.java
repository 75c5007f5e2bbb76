/*
 * Holds a collection of ChatDetails entries as one list.
 */
package com.dalveria.PureChat.api.models;

import java.util.Collection;

public class ChatList {
    public Collection<ChatDetails> Chats;
}
