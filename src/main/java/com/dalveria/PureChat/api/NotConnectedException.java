/*
 * Checked exception with an optional detail message. Callers of any method that declares it must
 * catch or rethrow it.
 */
package com.dalveria.PureChat.api;

public class NotConnectedException extends Exception {
	/**
	 * Default serial version ID.
	 */
	private static final long serialVersionUID = 1L;

	public NotConnectedException() {
		super();
	}

	public NotConnectedException(String detailMessage) {
		super(detailMessage);
	}
}
