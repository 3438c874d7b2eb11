/*
 * Runs the client against a local OAuthServerStub that is started once for the class and stopped
 * after it, plus a throwaway server that answers with an error state. The tests share the stub's
 * bindings and codes, so those that write bindings use distinct client user ids.
 */
package com.cytetor;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.cytetor.domain.OAuthUser;
import com.cytetor.exception.CrcbOAuthException;
import com.cytetor.stubs.OAuthServerStub;
import com.sun.net.httpserver.HttpServer;

public class CrcbOAuthOnlineTest {
	private static OAuthServerStub server;
	private static CrcbOAuthClient client;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port; the stub matches only path endings, so the
		// /api/ base with its trailing slash still resolves.
		server = new OAuthServerStub(0, "c1", "secret");
		client = new CrcbOAuthClient(server.url() + "/api/", "c1", "secret");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static String open(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are followed by default, so 200 is the status of the final page.
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes next() return the whole body as one token.
			return scanner.useDelimiter("\\A").next();
		}
	}

	@Test
	public void bindUrlThenBindInfo() throws Exception {
		String page = open(client.bindUrl("e1", "张 三"));
		OAuthUser user = client.bindInfo("e1");
		// The stub's bind-show page ends with the newly created OAuth user id, which must equal
		// what bindInfo reports; the space in the name checks encoding both ways.
		assertTrue(page.endsWith(user.getUserId()));
		assertEquals("e1", user.getClientUserId());
		assertEquals("张 三", user.getClientUserName());
	}

	@Test
	public void bindForceThenBindInfoAndCodeToUser() throws Exception {
		client.bindForce("e2", "u7");
		assertEquals("u7", client.bindInfo("e2").getUserId());
		// oAuthUrl() carries an empty redirect_uri, so the stub answers the code as plain text,
		// and user_id=u7 picks who signs in.
		String code = open(client.oAuthUrl() + "&user_id=u7");
		OAuthUser user = client.codeToUser(code);
		assertEquals("u7", user.getUserId());
		assertEquals("e2", user.getClientUserId());
		// The stub removes each code on use, so a second exchange of the same code must fail with
		// its message.
		try {
			client.codeToUser(code);
			fail();
		} catch (CrcbOAuthException e) {
			assertEquals("code无效或已使用", e.getMessage());
		}
	}

	@Test
	public void bindForceWithoutOAuthUserFails() {
		try {
			// The expected message is the one the stub answers for an empty user_id.
			client.bindForce("e3", "");
			fail();
		} catch (CrcbOAuthException e) {
			assertEquals("user_id不能为空", e.getMessage());
		}
	}

	@Test
	public void bindInfoGivesNullWhenUnboundAndThrowsOnErrorState() throws Exception {
		// An unbound id must give null rather than throw, since the stub answers state 000000 with
		// null data.
		assertNull(client.bindInfo("nobody"));
		// This server answers every request with state 100009, so the client must throw with the
		// server's message.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", exchange -> {
			byte[] body = "{\"state\":\"100009\",\"message\":\"服务繁忙\"}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		failing.start();
		try {
			new CrcbOAuthClient("http://127.0.0.1:" + failing.getAddress().getPort(), "c1", "secret").bindInfo("e1");
			fail();
		} catch (CrcbOAuthException e) {
			assertEquals("服务繁忙", e.getMessage());
		} finally {
			failing.stop(0);
		}
	}

	@Test(expected = CrcbOAuthException.class)
	public void wrongSecretIsRefused() {
		// Same client id but another secret, so the stub's sign check answers 403, which must
		// surface as CrcbOAuthException.
		new CrcbOAuthClient(server.url(), "c1", "wrong").bindInfo("e1");
	}

	@Test
	public void emptyArgumentsThrowBeforeAnyRequest() {
		// Aimed at port 1, where a request would fail differently, so the exact messages show that
		// blank arguments are refused before sending.
		CrcbOAuthClient nowhere = new CrcbOAuthClient("http://127.0.0.1:1", "c1", "secret");
		try {
			nowhere.codeToUser(" ");
			fail();
		} catch (CrcbOAuthException e) {
			assertEquals("获取OAuth用户信息失败,参数code不能为空", e.getMessage());
		}
		try {
			nowhere.bindInfo("");
			fail();
		} catch (CrcbOAuthException e) {
			assertEquals("查询OAuth用户信息失败,接入系统用户编号不能为空", e.getMessage());
		}
	}
}
