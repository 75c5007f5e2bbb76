/*
 * Generic response envelope holding a success flag, errors and a typed result.
 */
package com.dalveria.PureChat.api.models;

public class SimpleApiResult<T> {
	public Boolean success;
	public ApiError[] errors;
	public T result;
	
	public SimpleApiResult() { }
}
