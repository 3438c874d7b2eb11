package com.cytetor.intf;

import com.cytetor.domain.OAuthUser;

/**
 * Each URL method has overloads; the second bindUrl also takes the redirect URI.
 */
public interface IOAuthClient {

    // 用于前端第三方登录的URL
    String oAuthUrl();

    String oAuthUrl(String redirectUrl);

    String bindUrl(String clientUserId, String clientUserName);

    String bindUrl(String clientUserId, String clientUserName, String redirectUri);

    // 获取用户绑定信息
    OAuthUser bindInfo(String clientUserId);

    void bindForce(String clientUserId, String oAuthUserId);

    // 用code换取用户信息
    OAuthUser codeToUser(String code);

    OAuthUser decryptUser(String encrypt);
}
