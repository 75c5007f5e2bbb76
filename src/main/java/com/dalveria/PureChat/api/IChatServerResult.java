/*
 * Callback trio for a chat server call: a typed response, an integer error code, or a thrown
 * exception.
 */
package com.dalveria.PureChat.api;

public interface IChatServerResult<T> {
	public void success(T response);
	public void error(int errorCode);
	public void exception(Throwable throwable);
}
