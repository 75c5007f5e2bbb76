/*
 * Holds a user's id, optional name and avatar URL; isMe passes the id to OperatorStore.isUserMe.
 */
package com.dalveria.PureChat.api.models;

import com.dalveria.PureChat.util.OperatorStore;

public class User {
    public String id;
    public String name;
    public String avatarUrl;

    public User(String id) {
        this.id = id;
    }

    public User(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public boolean isMe() {
        return OperatorStore.isUserMe(id);
    }
}
