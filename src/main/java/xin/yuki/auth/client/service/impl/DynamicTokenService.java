/*
 * Routes each resource-server token check to one of two injected token services, based on the
 * token's form. Tokens that parse as a UUID go to the remote service. All other tokens, and any
 * call where the remote path throws, go to the default service.
 */
package xin.yuki.auth.client.service.impl;

import java.util.UUID;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.exceptions.InvalidTokenException;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.oauth2.provider.token.RemoteTokenServices;
import org.springframework.security.oauth2.provider.token.ResourceServerTokenServices;

/**
 * 根据 accessToken 类型选择令牌校验服务的实现类
 *
 */
public class DynamicTokenService implements ResourceServerTokenServices {

	private final DefaultTokenServices defaultTokenServices;
	private final RemoteTokenServices remoteTokenServices;

	public DynamicTokenService(DefaultTokenServices defaultTokenServices, RemoteTokenServices remoteTokenServices) {
		this.defaultTokenServices = defaultTokenServices;
		this.remoteTokenServices = remoteTokenServices;
	}

	@Override
	public OAuth2Authentication loadAuthentication(String token)
			throws AuthenticationException, InvalidTokenException {
		try {
			// The parsed value is discarded; parsing only tests the format. A null or non-UUID
			// string throws here and falls through to the default service.
			UUID.fromString(token);
			return remoteTokenServices.loadAuthentication(token);
		} catch (Exception e) {
			// Also reached when the remote service throws, so a UUID token the remote side rejects
			// is retried locally.
			return defaultTokenServices.loadAuthentication(token);
		}
	}

	@Override
	public OAuth2AccessToken readAccessToken(String token) {
		try {
			// Same UUID test and fallback as in loadAuthentication.
			UUID.fromString(token);
			return remoteTokenServices.readAccessToken(token);
		} catch (Exception e) {
			return defaultTokenServices.readAccessToken(token);
		}
	}
}
