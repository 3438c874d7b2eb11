/*
 * Unchecked error whose message carries the failure text, which the tests compare exactly.
 */
package com.cytetor.exception;

/**
 * OAuth请求执行异常
 */
public class CrcbOAuthException extends RuntimeException {

	public CrcbOAuthException(String message) {
		super(message);
	}

	public CrcbOAuthException(String message, Throwable cause) {
		super(message, cause);
	}
}
