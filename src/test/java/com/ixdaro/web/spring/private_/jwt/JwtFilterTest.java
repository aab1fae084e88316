package com.ixdaro.web.spring.private_.jwt;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.web.spring.api.jwt.IJwtService;
import com.ixdaro.web.spring.api.jwt.JwtAuthenticationProvider;
import com.ixdaro.web.spring.internal.jwt.JwtUtil;
import com.ixdaro.web.spring.internal.jwt.SignedJwtService;
import com.nimbusds.jose.crypto.RSASSASigner;

import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/** A JWT issued by the server is verified by the filter of the requests that bear it. */
class JwtFilterTest {

	/**
	 * One RSA pair serves the whole class. Tokens are signed with its private half and verified
	 * with its public half.
	 */
	private static final KeyPair KEYS = JwtUtil.generateRsaKeyPair(2048);

	/**
	 * The refusal test reuses this chain for all three tokens. Because the chain must never be
	 * called, its request stays null throughout.
	 */
	private final MockFilterChain chain = new MockFilterChain();

	@AfterEach
	void clearContext() {
		// The security context is bound to the thread, so it is cleared to keep one test's
		// authentication out of the next.
		SecurityContextHolder.clearContext();
	}

	private static String issue(KeyPair keys, int expirationSeconds) {
		// A negative lifetime issues a token that is already expired. The refusal test relies on
		// this.
		return new SignedJwtService(null, null, new RSASSASigner(keys.getPrivate()), IJwtService.DEFAULT_ISSUER, expirationSeconds)
				.getToken("alice", List.of("ROLE_USER", "ROLE_ADMIN"));
	}

	private MockHttpServletResponse filter(String token) throws Exception {
		final JwtAuthenticationProvider provider = JwtAuthenticationProvider.builder()
				.publicKey((RSAPublicKey) KEYS.getPublic())
				.principalClaimKey(IJwtService.PRINCIPAL_CLAIM_KEY)
				.authoritiesClaimKey(IJwtService.AUTHORITIES_CLAIM_KEY)
				.build();
		final MockHttpServletRequest request = new MockHttpServletRequest();
		// The header is the bearer prefix, one space, then the token.
		request.addHeader("Authorization", JwtFilter.BEARER + " " + token);
		final MockHttpServletResponse response = new MockHttpServletResponse();
		// The mock chain records the request only when the filter passes it on. The tests read
		// this to know whether the request went through.
		new JwtFilter(new ProviderManager(provider)).doFilter(request, response, this.chain);
		return response;
	}

	@Test
	void anIssuedTokenAuthenticatesItsUser() throws Exception {
		final MockHttpServletResponse response = filter(issue(KEYS, 60));

		final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		assertThat(response.getStatus()).isEqualTo(200);
		assertThat(this.chain.getRequest()).isNotNull();
		assertThat(authentication.isAuthenticated()).isTrue();
		assertThat(authentication.getName()).isEqualTo("alice");
		assertThat(AuthorityUtils.authorityListToSet(authentication.getAuthorities()))
				.containsExactlyInAnyOrder("ROLE_USER", "ROLE_ADMIN");
	}

	@Test
	void aTokenSignedByAnotherKeyOrExpiredOrMalformedIsRefused() throws Exception {
		// Three refusals: a valid signature from an unknown key, an expired token, and text that
		// does not parse as a JWT.
		for (final String token : List.of(issue(JwtUtil.generateRsaKeyPair(2048), 60), issue(KEYS, -1), "not-a-jwt")) {
			final MockHttpServletResponse response = filter(token);

			// Each refusal answers 401 without calling the chain or leaving an authentication
			// behind.
			assertThat(response.getStatus()).as(token).isEqualTo(401);
			assertThat(this.chain.getRequest()).as(token).isNull();
			assertThat(SecurityContextHolder.getContext().getAuthentication()).as(token).isNull();
		}
	}
}
