package com.cytetor.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.cytetor.SignTool;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the group OAuth server, which can't be had here: a plain in-memory server on
 * 127.0.0.1 that answers the client's /oauth2/... calls under any base path. /oauth2/show stands
 * in for the login page, with the user_id parameter standing in for who signs in.
 */
public class OAuthServerStub implements HttpHandler {
	private final String clientId;
	private final String secret;
	private final HttpServer server;
	/** client_user_id -> the OAuth user bound to it (userId, clientUserId, clientUserName) */
	private final Map<String, Map<String, String>> bindings = new HashMap<String, Map<String, String>>();
	/** one-time code -> OAuth user id */
	private final Map<String, String> codes = new HashMap<String, String>();
	private int lastUserId;

	public OAuthServerStub(int port, String clientId, String secret) throws IOException {
		this.clientId = clientId;
		this.secret = secret;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Arguments: port clientId secret */
	public static void main(String[] args) throws IOException {
		System.out.println("OAuth server stand-in at " + new OAuthServerStub(Integer.parseInt(args[0]), args[1], args[2]).url());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> p = params(exchange);
		String path = exchange.getRequestURI().getPath();
		boolean login = path.endsWith("/oauth2/show");
		if (!clientId.equals(p.get("client_id")) || !login && !SignTool.sign(p, secret).equals(p.get("sign"))) {
			send(exchange, 403, null, "client_id或sign错误");
		} else if (login) {
			String code = UUID.randomUUID().toString();
			codes.put(code, p.get("user_id"));
			String redirect = p.get("redirect_uri");
			send(exchange, 200, empty(redirect) ? null : redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code, code);
		} else if (path.endsWith("/oauth2/bind-show")) {
			String userId = "U" + (++lastUserId);
			bind(p.get("client_user_id"), userId, p.get("client_user_name"));
			send(exchange, 200, p.get("redirect_uri"), "已创建OAuth用户 " + userId);
		} else if (path.endsWith("/oauth2/bind-info")) {
			json(exchange, "000000", "成功", bindings.get(p.get("client_user_id")));
		} else if (path.endsWith("/oauth2/bind-force")) {
			if (empty(p.get("user_id"))) {
				json(exchange, "100001", "user_id不能为空", null);
				return;
			}
			Map<String, String> old = bindings.get(p.get("client_user_id"));
			bind(p.get("client_user_id"), p.get("user_id"), old == null ? null : old.get("clientUserName"));
			json(exchange, "000000", "绑定成功", null);
		} else if (path.endsWith("/oauth2/user-info")) {
			String userId = codes.remove(p.get("code"));
			if (userId == null) {
				json(exchange, "100002", "code无效或已使用", null);
				return;
			}
			Map<String, String> user = new HashMap<String, String>();
			user.put("userId", userId);
			for (Map<String, String> bound : bindings.values()) {
				if (userId.equals(bound.get("userId"))) {
					user = bound;
				}
			}
			json(exchange, "000000", "成功", user);
		} else {
			send(exchange, 404, null, "not found");
		}
	}

	private void bind(String clientUserId, String userId, String clientUserName) {
		Map<String, String> user = new HashMap<String, String>();
		user.put("userId", userId);
		user.put("clientUserId", clientUserId);
		user.put("clientUserName", clientUserName);
		bindings.put(clientUserId, user);
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	/** The query's parameters and, on a POST, the form body's. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) != -1;) {
			body.write(buffer, 0, n);
		}
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static void json(HttpExchange exchange, String state, String message, Map<String, String> data) throws IOException {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("state", state);
		result.put("message", message);
		result.put("data", data);
		send(exchange, 200, null, new Gson().toJson(result));
	}

	/** Answers 302 to location when one is given, else the status with the text. */
	private static void send(HttpExchange exchange, int status, String location, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		if (!empty(location)) {
			exchange.getResponseHeaders().set("Location", location);
			status = 302;
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
