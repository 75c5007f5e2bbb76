/*
 * Base async-http response handler. It parses a text response into the type argument T with Gson
 * and hands the result to success. Parse errors and HTTP failures go to error, which does nothing
 * unless a subclass overrides it.
 */
package com.dalveria.PureChat.api;

import android.util.Log;

import com.dalveria.PureChat.PureChat;
import com.google.gson.Gson;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class ApiResult<T> extends TextHttpResponseHandler implements IApiResult<T> {

	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString) {
		if(PureChat.DEBUG) {
			Log.d("ApiResult", responseString != null ? responseString : "");
		}
		try {
	        Gson gson = new Gson();
	        // T is read from the subclass's declared superclass, so the subclass must extend
	        // ApiResult directly with a type argument. Otherwise this cast or lookup throws, and
	        // error receives the exception.
	        ParameterizedType superclass = (ParameterizedType)getClass().getGenericSuperclass();
			Type[] types = superclass.getActualTypeArguments();
			T obj = gson.fromJson(responseString, types[0]);
			// An exception thrown inside success itself also lands in the catch below and is
			// passed to error.
			success(obj);
		} catch(Exception e) {
			error(e);
		}
    }

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		if(PureChat.DEBUG) {
			Log.d("ApiResult", "onFailure: " + responseString, throwable);
		}
		error(throwable);
	}

	@Override
	public void onFinish() {
		super.onFinish();
	}

	@Override
	public void error(Throwable throwable) { }
}
