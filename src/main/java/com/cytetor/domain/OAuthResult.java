/*
 * Getter-only response envelope whose private fields are filled by reflection, such as Gson
 * reading state, message and data.
 */
package com.cytetor.domain;

/**
 * OAuth服务端响应,state为"000000"表示成功
 */
public class OAuthResult<T> {
	private String state;
	private String message;
	private T data;

	public String getState() {
		return state;
	}
	public String getMessage() {
		return message;
	}
	public T getData() {
		return data;
	}
}
