/*
 * Checked exception with an optional detail message, which callers must catch or declare.
 */
package com.dalveria.PureChat.util;

public class ValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ValidationException() {
        super();
    }

    public ValidationException(String detailMessage) {
        super(detailMessage);
    }

}
