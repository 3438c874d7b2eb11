/*
 * Tests client, key and signing behaviour with no server started: URL building, blank-URL refusal,
 * AES decryption of a user, key padding, offline refusals and signature stability. Each test
 * builds its own client, so they share no state.
 */
package com.cytetor;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.cytetor.domain.OAuthUser;
import com.cytetor.tools.AESKeyTool;

public class CrcbOAuthClientTest {

	@Test
	public void oAuthUrlWithAndWithoutTrailingSlash() {
		String expected = "http://sso.test/api/oauth2/show?client_id=c1&redirect_uri=";
		assertEquals(expected, new CrcbOAuthClient("http://sso.test/api", "c1", "s").oAuthUrl());
		// A trailing slash on the server URL must give the same prefix, and the redirect URI is
		// form-encoded: ':' becomes %3A, '/' becomes %2F, '?' becomes %3F and '=' becomes %3D.
		assertEquals(expected + "http%3A%2F%2Fapp.test%2Fcb%3Fa%3D1",
				new CrcbOAuthClient("http://sso.test/api/", "c1", "s").oAuthUrl("http://app.test/cb?a=1"));
	}

	@Test(expected = RuntimeException.class)
	public void emptyServerUrlThrows() {
		// The expected RuntimeException may come from either the constructor or oAuthUrl.
		new CrcbOAuthClient(" ", "c1", "s").oAuthUrl();
	}

	@Test
	public void decryptUserWithShortAndLongSecret() throws Exception {
		// A 3-character and a 19-character secret cover both ways buildAesKey derives the key.
		for (String secret : new String[] { "abc", "0123456789abcdefXYZ" }) {
			String json = "{\"userId\":\"u1\",\"clientUserId\":\"c9\",\"clientUserName\":\"张三\"}";
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// Builds the ciphertext with AES/ECB/PKCS5Padding under the key buildAesKey derives,
			// written as lower-case hex, which decryptUser must read back.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AESKeyTool.buildAesKey(secret).getBytes("UTF-8"), "AES"));
			StringBuilder hex = new StringBuilder();
			for (byte b : cipher.doFinal(json.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			// This is the same true flag that makes the client refuse online calls below, so
			// decryption must still work offline.
			OAuthUser user = new CrcbOAuthClient("http://sso.test", "c1", secret, true).decryptUser(hex.toString());
			assertEquals("u1", user.getUserId());
			assertEquals("c9", user.getClientUserId());
			assertEquals("张三", user.getClientUserName());
		}
	}

	@Test
	public void buildAesKeyCutsOrRepeatsAndRefusesEmpty() {
		// Secrets of 16 or more characters are cut to their first 16, and shorter ones repeat
		// until 16 (abc gives abc five times plus a); an empty secret must throw.
		assertEquals("0123456789abcdef", AESKeyTool.buildAesKey("0123456789abcdefXYZ"));
		assertEquals("abcabcabcabcabca", AESKeyTool.buildAesKey("abc"));
		try {
			AESKeyTool.buildAesKey("");
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void offlineClientRefusesOnlineCalls() {
		CrcbOAuthClient client = new CrcbOAuthClient("http://sso.test", "c1", "s", true);
		// Each of the three online calls is run separately and must throw the offline message, so
		// any single call that passes fails the test.
		for (Runnable call : new Runnable[] { () -> client.bindInfo("c9"), () -> client.bindForce("c9", "u1"),
				() -> client.codeToUser("code") }) {
			try {
				call.run();
				fail();
			} catch (RuntimeException expected) {
				assertEquals("离线模式下该接口无法使用", expected.getMessage());
			}
		}
	}

	@Test
	public void signIgnoresOrderAndEmptyValues() {
		Map<String, String> a = new HashMap<String, String>();
		a.put("b", "2");
		a.put("a", "1");
		Map<String, String> b = new LinkedHashMap<String, String>();
		b.put("a", "1");
		b.put("empty", "");
		b.put("none", null);
		b.put("b", "2");
		// The fixed digest pins the exact algorithm, and the LinkedHashMap, with another order
		// plus an empty and a null value, must sign the same.
		assertEquals("AF97CB1E07CD9F9F1279E0BAE215015D", SignTool.sign(a, "k"));
		assertEquals(SignTool.sign(a, "k"), SignTool.sign(b, "k"));
	}
}
