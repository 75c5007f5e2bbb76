/*
 * Plain holder for a user's email address, display name and role names.
 */
package com.dalveria.PureChat.api.models;

import java.util.Collection;

public class UserInfo {
    public String Email;
    public String Name;
    public Collection<String> Roles;
}
