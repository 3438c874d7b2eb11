package com.cytetor.intf;

import com.cytetor.domain.OAuthUser;

/**
 * Each URL method has overloads; the second bindUrl also takes the user code to bind.
 */
public interface IOAuthClient {

    // 用于前端第三方登录的URL
    String oAuthUrl();

    String oAuthUrl(String state);

    String bindUrl(String onsuccessUrl, String state);

    String bindUrl(String onsuccessUrl, String userCode, String state);

    // 获取用户绑定信息
    OAuthUser bindInfo(String userCode);

    void bindForce(String uniqueMark, String uniqueType);

    // 用code换取用户信息
    OAuthUser codeToUser(String code);

    OAuthUser decryptUser(String key);
}
