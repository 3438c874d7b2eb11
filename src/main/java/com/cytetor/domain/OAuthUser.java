/*
 * Getter-only user record matching the userId, clientUserId and clientUserName JSON keys, read by
 * the tests after decryption or lookup.
 */
package com.cytetor.domain;

/**
 * OAuth用户及其在接入系统中的绑定
 */
public class OAuthUser {
	/** OAuth用户编号 */
	private String userId;
	/** 接入系统用户编号 */
	private String clientUserId;
	/** 接入系统用户姓名 */
	private String clientUserName;

	public String getUserId() {
		return userId;
	}
	public String getClientUserId() {
		return clientUserId;
	}
	public String getClientUserName() {
		return clientUserName;
	}
}
