/*
 * Pairs a forward string transform with its reverse, whose input may be rejected with
 * ValidationException.
 */
package com.dalveria.PureChat.util;

public interface Obfuscator {
    public String obfuscate(String original);
    public String unobfuscate(String obfuscated) throws ValidationException;
}
