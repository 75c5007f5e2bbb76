/*
 * Holds one API error entry: a key string paired with an array of value strings.
 */
package com.dalveria.PureChat.api.models;

public class ApiError {

    public String Key;
    public String Value[];
}
