/*
 * Adapter for IChatServerResult so callers implement only success. Unless overridden, error codes
 * are ignored and exceptions print a stack trace.
 */
package com.dalveria.PureChat.api;

public abstract class BaseChatServerResult<T> implements IChatServerResult<T> {
	@Override
	public abstract void success(T response);

	@Override
	public void error(int errorCode) {
	}

	@Override
	public void exception(Throwable throwable) {
		throwable.printStackTrace();
	}
}
