/*
 * Callback pair for a REST call: success receives the parsed response and error receives the
 * failure.
 */
package com.dalveria.PureChat.api;

public interface IApiResult<T> {
	public void success(T response);
	public void error(Throwable throwable);
}
