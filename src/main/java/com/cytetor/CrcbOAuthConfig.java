/*
 * Bean holding the settings a client is built from: server URL, client id, signing secret and an
 * offline flag. Each field has a plain getter and setter with no checks, so unset strings stay
 * null and offline stays false.
 */
package com.cytetor;

/**
 * 集团OAuth客户端配置
 */
public class CrcbOAuthConfig {
	private String serverUrl;
	private String clientId;
	private String secret;
	private boolean offline;

	public String getServerUrl() {
		return serverUrl;
	}
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}
	public String getClientId() {
		return clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public String getSecret() {
		return secret;
	}
	public void setSecret(String secret) {
		this.secret = secret;
	}
	public boolean isOffline() {
		return offline;
	}
	public void setOffline(boolean offline) {
		this.offline = offline;
	}
}
