/*
 * Wraps the HTTP interface of an OAuth server for a client system: it builds login and bind page
 * URLs, asks the server for user and bind data, and decrypts user data handed over in offline
 * mode. Every network call goes through request, which adds client_id, a sign_time stamp and a
 * signature made by SignTool from the configured secret, then sends form-encoded GET or POST data
 * and returns the body as text. Callers parse that body with Gson into OAuthResult and accept it
 * only when state is "000000". The config holds server URL, client ID, secret and offline flag;
 * with offline set, bindInfo, bindForce and codeToUser refuse to run, while decryptUser works
 * locally with an AES key built from the secret.
 */
package com.cytetor;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cytetor.domain.OAuthResult;
import com.cytetor.domain.OAuthUser;
import com.cytetor.exception.CrcbOAuthException;
import com.cytetor.intf.IOAuthOnlineClient;
import com.cytetor.tools.AESKeyTool;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 集团OAuth服务端标准接口封装
 */
public class CrcbOAuthClient implements IOAuthOnlineClient{
	/**
	 * Read by every method for server URL, client ID, secret and offline flag; the config-taking
	 * constructor stores the given object itself.
	 */
	private CrcbOAuthConfig config;
	
	/**
	 * alias CrcbOAuthClient
	 * @param serverUrl OAuth服务的API根路径URL
	 * @param clientId 接入系统分配的ID
	 * @param secret 接入系统分配的接入密钥
	 */
	public CrcbOAuthClient(String serverUrl,String clientId,String secret){
		// Defaults to online mode, so network calls are allowed.
		this(serverUrl,clientId,secret,false);
	}
	
	/**
	 * alias CrcbOAuthClient
	 * @param serverUrl OAuth服务的API根路径URL
	 * @param clientId 接入系统分配的ID
	 * @param secret 接入系统分配的接入密钥
	 * @param offline 设置是否为离线模式
	 */
	public CrcbOAuthClient(String serverUrl,String clientId,String secret,boolean offline){
		CrcbOAuthConfig config = new CrcbOAuthConfig();
		config.setServerUrl(serverUrl);
		config.setClientId(clientId);
		config.setSecret(secret);
		config.setOffline(offline);
		this.config = config;
	}
	
	/**
	 * alias CrcbOAuthClient
	 * @param config OAuth配置
	 */
	public CrcbOAuthClient(CrcbOAuthConfig config){
		this.config = config;
	}
	
	/**
	 * 映射相对地址到绝对地址
	 * @param relativeUrl
	 * @return
	 * @throws RuntimeException
	 */
	private String mapUrl(String relativeUrl) throws RuntimeException{
		// Joins the server root and a relative path with exactly one slash between them and drops
		// one trailing slash; for root S/ and path /oauth2/show the result is S/oauth2/show. A
		// null or blank server URL fails at once.
		String serverUrl = config.getServerUrl();
		if(serverUrl==null || serverUrl.trim().length()==0)
			throw new RuntimeException("服务器URL配置错误");
		if(relativeUrl.startsWith("/")){
			relativeUrl = relativeUrl.substring(1);
		}
		String url = null;
		if(serverUrl.endsWith("/")){
			url = serverUrl + relativeUrl;
		}else{
			url = serverUrl + "/" + relativeUrl;
		}
		if(url.endsWith("/")){
			url = url.substring(0, url.length()-1);
		}
		return url;
	}
	
	/**
	 * 映射相对地址到绝对地址
	 * @param relativeUrl	接口相对路径
	 * @param param			参数列表
	 * @return
	 */
	private String mapUrl(String relativeUrl,Map<String,String> param){
		// Appends a query to the joined URL, using & if the path already holds a ? and ?
		// otherwise. Each value is UTF-8 encoded; a null or blank value still emits key= with
		// nothing after it. The loop puts & before every pair and substring(1) cuts the first one,
		// so keys a and b give a=..&b=.. in HashMap order.
		try{
			String base = mapUrl(relativeUrl);
			if(base.indexOf("?")>0){
				base += "&";
			}else{
				base += "?";
			}
			StringBuffer sb = new StringBuffer();
			for(String s : param.keySet()){
				sb.append("&");
				sb.append(s);
				sb.append("=");
				String v = param.get(s);
				if(StringUtil.isNotEmpty(v)){
					sb.append(URLEncoder.encode(v,"UTF-8"));
				}
			}
			if(sb.length()>0){
				base += sb.substring(1);
			}
			return base;
		}catch(Exception e){
			throw new RuntimeException("URL编码失败", e);
		}
	}
	
	/**
	 * Signs and sends one call. It writes client_id, sign_time and then sign into the caller's
	 * map, so the map passed in is changed; sign is computed before it is added and so covers
	 * every other field. A null map is replaced by a new one.
	 */
	private String request(String relativeUrl,Map<String,String> params,String method) throws CrcbOAuthException{
		String url = mapUrl(relativeUrl);
		if(params==null){
			params = new HashMap<String,String>();
		}
		params.put("client_id", config.getClientId());
		// sign_time is local time as 14 digits, year down to second.
		String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		params.put("sign_time", time);
		String sign = SignTool.sign(params, config.getSecret());
		params.put("sign", sign);
		String body = null;
		try{
			StringBuffer sb = new StringBuffer();
			if(params!=null){
				Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> entry = iterator.next();
					String value = entry.getValue();
					if (value == null || value.length()<=0)//忽略空值字段
						continue;
					sb.append(entry.getKey());
					sb.append("=");
					sb.append(URLEncoder.encode(entry.getValue(), "utf-8"));
					sb.append("&");
				}
			}
			// Each pair ends with &, so the last character is cut; with no pairs the body is
			// empty.
			if(sb.length()>0){
				body = sb.substring(0, sb.length()-1);
			}else{
				body = "";
			}
		}catch(Exception e){
			throw new IllegalArgumentException("HTTP请求参数无效",e);
		}
		// For GET the form body becomes the query string; for POST it is written to the output
		// stream below.
		if(method.equalsIgnoreCase("get") && StringUtil.isNotEmpty(body)){
			url = url + "?" + body;
		}
		HttpURLConnection connection = null;
		try{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod(method.toUpperCase());
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("encoding", "UTF-8");//服务器编码设置为utf-8
			// Connect timeout is 30 seconds.
			connection.setConnectTimeout(30000);
			if(method.equalsIgnoreCase("post") && StringUtil.isNotEmpty(body)){
				byte[] bt = body.getBytes("UTF-8");
				connection.setRequestProperty("Content-Length", String.valueOf(bt.length));				
				OutputStream os = connection.getOutputStream();
				os.write(bt);
				os.flush();
				os.close();
			}
			// Any status other than 200 counts as failure.
			if(connection.getResponseCode()!=200){
				throw new CrcbOAuthException("OAuth请求执行失败,HTTP响应码:"+connection.getResponseCode());
			}
			StringBuilder out =  new StringBuilder();
			// Reads the whole response as UTF-8 text in 1024-char chunks.
			InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			char[] buffer = new char[1024];
			int bytesRead = -1;
			while ((bytesRead = reader.read(buffer)) != -1) {
				out.append(buffer, 0, bytesRead);
			}
			return out.toString();
		}catch(Exception err){
			// Every failure while sending or reading, the status check above included, surfaces as
			// CrcbOAuthException.
			throw new CrcbOAuthException("OAuth请求执行失败:"+err.getMessage(),err);
		}finally{
			// Disconnect runs on success and failure alike.
			if(connection!=null){
				connection.disconnect();
			}
		}
	}
	
	/**
	 * 获取OAuth登陆授权地址(使用服务端定义的跳转地址)
	 * @return
	 */
	@Override
	public String oAuthUrl() {
		return oAuthUrl(null);
	}

	/**
	 * 获取OAuth登陆授权地址(使用指定的跳转URL)
	 * @param redirectUrl 指定OAuth回调的URL
	 * @return
	 */
	@Override
	public String oAuthUrl(String redirectUrl){
		// A null redirect becomes an empty redirect_uri value.
		if(redirectUrl==null){
			redirectUrl = "";
		}
		try{
			// The path already carries the query up to redirect_uri=, so the encoded redirect is
			// appended after mapUrl; if encoding throws, the raw value is appended instead.
			return mapUrl("/oauth2/show?client_id="+ config.getClientId() +"&redirect_uri=")+
					URLEncoder.encode(redirectUrl,"UTF-8");
		}catch(Exception e){
			return mapUrl("/oauth2/show?client_id="+ config.getClientId() +"&redirect_uri=")+redirectUrl;
		}
	}
	
	/**
	 * 获取OAuth账号绑定/注册URL
	 * @param clientUserId 当前接入系统账号编号
	 * @param clientUserName 当前接入系统账号姓名
	 * @return
	 */
	@Override
	public String bindUrl(String clientUserId,String clientUserName){
		return bindUrl(clientUserId, clientUserName, null);
	}
	
	/**
	 * 获取OAuth账号绑定/注册URL
	 * @param clientUserId 当前接入系统账号编号
	 * @param clientUserName 当前接入系统账号姓名
	 * @param redirectUri 接入系统跳转地址
	 * @return
	 */
	@Override
	public String bindUrl(String clientUserId,String clientUserName,String redirectUri){
		// Builds a signed browser URL and makes no server call, so it has no offline check.
		// Signing follows the same order as request: fields first, then sign_time, then sign over
		// all of them; redirect_uri may be null here.
		Map<String,String> param = new HashMap<String,String>();
		param.put("client_user_id",clientUserId);
		param.put("client_user_name",clientUserName);
		param.put("client_id",config.getClientId());
		param.put("redirect_uri",redirectUri);
		String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		param.put("sign_time", time);
		String sign = SignTool.sign(param, config.getSecret());
		param.put("sign", sign);
		return mapUrl("/oauth2/bind-show",param);
	}
	
	/**
	 * 从集团OAuth服务器端获取用户绑定信息
	 * @param clientUserId :接入系统用户ID
	 */
	@Override
	public OAuthUser bindInfo(String clientUserId) {
		// Network lookups are refused in offline mode.
		if(config.isOffline()){
			throw new RuntimeException("离线模式下该接口无法使用");
		}
		if(StringUtil.isEmpty(clientUserId))
			throw new CrcbOAuthException("查询OAuth用户信息失败,接入系统用户编号不能为空");
		Map<String, String> param = new HashMap<String,String>();
		param.put("client_user_id", clientUserId);
		String resp = request("/oauth2/bind-info", param, "get");
		// TypeToken keeps the generic parameter so Gson fills data as OAuthUser.
		Type objectType = new TypeToken<OAuthResult<OAuthUser>>(){}.getType();
		OAuthResult<OAuthUser> result = new GsonBuilder().create().fromJson(resp, objectType);
		// Gson yields null for an empty body; any state other than 000000 is raised with the
		// server's message.
		if(result==null)
			throw new CrcbOAuthException("OAuth请求执行失败:"+resp);
		if(!"000000".equals(result.getState())){
			throw new CrcbOAuthException(result.getMessage());
		}
		return result.getData();
	}
	
	/**
	 * 根据用户编号强制将该用户与OAuth进行绑定
	 * @param oAuthUserId 用户OAuth编号
	 * @param clientUserId 用户接入系统账号
	 */
	@Override
	public void bindForce(String clientUserId,String oAuthUserId){
		if(config.isOffline()){
			throw new RuntimeException("离线模式下该接口无法使用");
		}
		Map<String, String> param = new HashMap<String,String>();
		// request sets client_id again with the same value, so this entry is overwritten
		// unchanged.
		param.put("client_id", config.getClientId());
		param.put("user_id", oAuthUserId);
		param.put("client_user_id", clientUserId);
		String resp = request("/oauth2/bind-force", param, "post");
		// Only state and message are read, so the raw OAuthResult type is enough.
		OAuthResult result = new GsonBuilder().create().fromJson(resp, OAuthResult.class);
		if(result==null){
			throw new CrcbOAuthException("OAuth请求执行失败:"+resp);
		}
		if(!"000000".equals(result.getState())){
			throw new CrcbOAuthException(result.getMessage());
		}
	}
	
	/**
	 * 根据OAuth回调返回的临时授权码获取用户信息
	 * @param code OAuth登陆成功附带的临时授权码
	 * @return
	 */
	@Override
	public OAuthUser codeToUser(String code) {
		if(config.isOffline()){
			throw new RuntimeException("离线模式下该接口无法使用");
		}
		// Blank codes are rejected before any request is made.
		if(StringUtil.isEmpty(code)){
			throw new CrcbOAuthException("获取OAuth用户信息失败,参数code不能为空");
		}
		Map<String, String> param = new HashMap<String,String>();
		param.put("code", code);
		String resp = request("/oauth2/user-info", param,"get");
		Type objectType = new TypeToken<OAuthResult<OAuthUser>>(){}.getType();
		OAuthResult<OAuthUser> result = new GsonBuilder().create().fromJson(resp, objectType);
		if(result==null)
			throw new CrcbOAuthException("OAuth请求执行失败:"+resp);
		if(!"000000".equals(result.getState())){
			throw new CrcbOAuthException(result.getMessage());
		}
		return result.getData();
	}
	
	/**
	 * 根据离线模式下得到的用户加密串获取用户信息
	 * @param encrypt
	 * @return
	 */
	@Override
	public OAuthUser decryptUser(String encrypt){
		// Expects hex text, two characters per byte. The bytes are AES-decrypted with a key built
		// from the secret, then read as UTF-8 JSON into OAuthUser; no network call is made.
		byte[] arr = StringUtil.hexStringToByteArray(encrypt);
		arr = new AESSecurity(AESKeyTool.buildAesKey(config.getSecret())).decrypt(arr);
		try{
			String json = new String(arr, "utf-8");
			return new GsonBuilder().create().fromJson(json, OAuthUser.class);
		}catch(UnsupportedEncodingException e){
			throw new RuntimeException("用户信息解密失败");
		}
	}
	
	private static class StringUtil{
		
		public static boolean isEmpty(String str){
			// Whitespace-only strings count as empty.
			return (str==null || str.trim().length()==0);
		}
		public static boolean isNotEmpty(String str){
			return !isEmpty(str);
		}
		/**
		 * Converts the given hex (base 16) string into an array of bytes.
		 *
		 * @param hexString the purported hex string.
		 * @return the converted array of bytes, or null for a null or empty string.
		 */
		public static byte[] hexStringToByteArray(String hexString){
			if (null != hexString && !hexString.equals("")){
				hexString = hexString.toUpperCase();
				// An odd trailing character is dropped: for A1F the length is 1 and only A1 is
				// used.
				int length = hexString.length() / 2;
				char[] hexChars = hexString.toCharArray();
				byte[] d = new byte[length];

				for (int i = 0; i < length; i++)
				{
					int pos = i * 2;
					// High nibble from the first character shifted left 4, low nibble from the
					// second: A1 gives 10<<4 | 1 = 161, stored as byte -95.
					d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
				}
				return d;

			}
			return null;
		}
		private static byte charToByte(char c){
			// Lookup is against upper-case digits, which is why the input is upper-cased first.
			return (byte) "0123456789ABCDEF".indexOf(c);
		}
		
	}
	
	private static class AESSecurity{
		
		private static final String KEY_ALGORITHM = "AES";
		/**
		 * ECB mode with PKCS5 padding; decryption succeeds only if the sender used the same scheme
		 * and key.
		 */
		private static final String DEFAULT_CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";
		private String key;
		
		public AESSecurity(String key){
			this.key = key;
		}
		
		public byte[] decrypt(byte[] content) {
			try {
				// A new Cipher is built per call; any failure, a wrong key length or bad padding
				// included, is rethrown as RuntimeException.
				Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
				cipher.init(Cipher.DECRYPT_MODE, getSecretKey(key));
				return cipher.doFinal(content);
			} catch (Exception ex) {
				throw new RuntimeException("信息解密失败", ex);
			}
		}
		
		private SecretKeySpec getSecretKey(final String password) throws Exception {
			// The key must be 16 characters; its UTF-8 bytes form the AES key, which is 128 bits
			// when every character is ASCII.
			if(password.length()!=16){
				throw new RuntimeException("AES密钥长度必须为16");
			}
			return new SecretKeySpec(password.getBytes("utf-8"), KEY_ALGORITHM);
		}
	}
	
}
