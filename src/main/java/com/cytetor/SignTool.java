/*
 * Builds an MD5 request signature in one static method, which OAuthServerStub also uses to check
 * incoming sign values.
 */
package com.cytetor;

import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * OAuth请求签名:按参数名排序,忽略空值与sign,以key=value&拼接后附加接入密钥,取MD5大写十六进制
 */
public class SignTool {

	public static String sign(Map<String,String> params, String secret){
		StringBuffer sb = new StringBuffer();
		// Copying into a TreeMap sorts keys in natural String order, so the caller's map order
		// never changes the result; a null key makes the copy throw.
		for(Map.Entry<String, String> entry : new TreeMap<String,String>(params).entrySet()){
			String value = entry.getValue();
			if(value == null || value.length()<=0 || "sign".equals(entry.getKey()))
				continue;
			if(sb.length()>0){
				sb.append("&");
			}
			sb.append(entry.getKey()).append("=").append(value);
		}
		// The secret follows the last pair with no separator; e.g. {b=2, a=1} with secret k hashes
		// the string a=1&b=2k.
		sb.append(secret);
		try{
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
			StringBuffer hex = new StringBuffer();
			for(byte b : digest){
				// %02X gives two upper-case digits for each of the 16 digest bytes, so the result
				// is always 32 characters.
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		}catch(Exception e){
			throw new RuntimeException("签名计算失败", e);
		}
	}
}
