/*
 * Turns a secret into a 16-character AES key string.
 */
package com.cytetor.tools;

public class AESKeyTool {

    // 截取或重复拼接为16位的AES密钥
    public static String buildAesKey(String oAuthSecret) {
        if (oAuthSecret.length() >= 16) {
            return oAuthSecret.substring(0, 16);
        }
        StringBuffer sb = new StringBuffer();
        // Sixteen copies of any non-empty secret reach 16 characters; for example, "abc" gives 48,
        // which are cut to 16.
        for (int i = 0; i < 16; i++) {
            sb.append(oAuthSecret);
        }
        return sb.substring(0, 16);
    }
}
