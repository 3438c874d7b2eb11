/*
 * Exercises the online client from the command line: it prints the login and bind URLs and calls
 * bindForce with clientUserId and oAuthUserId. It then prints bindInfo for clientUserId as Gson
 * JSON, and prints codeToUser as JSON only when a seventh argument is given.
 */
package com.cytetor.example;

import com.cytetor.CrcbOAuthClient;
import com.cytetor.intf.IOAuthOnlineClient;
import com.google.gson.Gson;

/**
 * Arguments: serverUrl clientId secret clientUserId clientUserName oAuthUserId [code]
 */
public class OAuthClientExample {

	public static void main(String[] args) {
		IOAuthOnlineClient client = new CrcbOAuthClient(args[0], args[1], args[2]);
		System.out.println("login URL: " + client.oAuthUrl());
		System.out.println("bind URL:  " + client.bindUrl(args[3], args[4]));
		client.bindForce(args[3], args[5]);
		System.out.println("bindInfo:  " + new Gson().toJson(client.bindInfo(args[3])));
		if (args.length > 6) {
			System.out.println("codeToUser: " + new Gson().toJson(client.codeToUser(args[6])));
		}
	}
}
