/*
 * Tests DynamicTokenService against two backends: a local in-memory token store and a check-token
 * endpoint served by a throwaway HTTP server. The constructor wires both, then the tests read back
 * the client id that each token yields.
 */
package xin.yuki.auth.client.service.impl;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.util.Scanner;

import org.junit.Test;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.provider.*;
import org.springframework.security.oauth2.provider.token.*;
import org.springframework.security.oauth2.provider.token.store.InMemoryTokenStore;

import com.sun.net.httpserver.HttpServer;

public class DynamicTokenServiceTest {

	private static final String REMOTE = "11111111-1111-1111-1111-111111111111";
	private static final String LOCAL = "22222222-2222-2222-2222-222222222222";

	private final DefaultOAuth2AccessToken localToken = new DefaultOAuth2AccessToken(LOCAL);
	private final DynamicTokenService service;

	public DynamicTokenServiceTest() throws Exception {
		// Port 0 lets the system pick a free port, so the URL must be built after binding.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The "\A" delimiter makes next() return the whole request body as a single token.
			String form = new Scanner(exchange.getRequestBody()).useDelimiter("\\A").next();
			// Only a body containing REMOTE gets a client id; every other token gets an
			// invalid_token error.
			byte[] answer = (form.contains(REMOTE) ? "{\"client_id\":\"remote\"}" : "{\"error\":\"invalid_token\"}").getBytes();
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		RemoteTokenServices remote = new RemoteTokenServices();
		remote.setCheckTokenEndpointUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/oauth/check_token");
		InMemoryTokenStore store = new InMemoryTokenStore();
		// With no user authentication, getName() returns the request's client id, "local".
		OAuth2Authentication local = new OAuth2Authentication(new OAuth2Request(null, "local", null, true, null, null, null, null, null), null);
		store.storeAccessToken(localToken, local);
		// Stores a second token value under the same local authentication.
		store.storeAccessToken(new DefaultOAuth2AccessToken("jwt"), local);
		DefaultTokenServices defaults = new DefaultTokenServices();
		defaults.setTokenStore(store);
		service = new DynamicTokenService(defaults, remote);
	}

	@Test
	public void loadAuthenticationRoutesByTokenShape() {
		assertEquals("remote", service.loadAuthentication(REMOTE).getName());
		assertEquals("local", service.loadAuthentication("jwt").getName());
		assertEquals("local", service.loadAuthentication(LOCAL).getName());
	}

	@Test
	public void readAccessTokenAnswersFromTheStore() {
		assertSame(localToken, service.readAccessToken(LOCAL));
	}
}
