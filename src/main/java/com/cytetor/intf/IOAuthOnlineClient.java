package com.cytetor.intf;

import com.cytetor.domain.OAuthUser;

/**
 * Only redeclares the bind and user lookups; URL builders stay inherited.
 */
public interface IOAuthOnlineClient extends IOAuthClient {

	@Override
	OAuthUser bindInfo(String userCode);

	@Override
	void bindForce(String mark, String type);

	@Override
	OAuthUser codeToUser(String code);

	@Override
	OAuthUser decryptUser(String key);
}
