/*
 * Narrows IOAuthClient by redeclaring its binding, code-exchange and decryption methods, while the
 * URL-building methods are inherited unchanged.
 */
package com.cytetor.intf;

import com.cytetor.domain.OAuthUser;

public interface IOAuthOnlineClient extends IOAuthClient {

	@Override
	OAuthUser bindInfo(String clientUserId);

	@Override
	void bindForce(String clientUserId, String oAuthUserId);

	@Override
	OAuthUser codeToUser(String code);

	@Override
	OAuthUser decryptUser(String encrypt);
}
