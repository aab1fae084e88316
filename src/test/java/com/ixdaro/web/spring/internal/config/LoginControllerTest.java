package com.ixdaro.web.spring.internal.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalStateException;

import com.ixdaro.web.spring.internal.security.AllowedRedirectionHostsProperties;
import com.ixdaro.web.spring.internal.security.AuthenticationFlowProperties;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** The login entry point redirects only to the allowed hosts. */
class LoginControllerTest {

	private static LoginController controller(String... hosts) {
		final AllowedRedirectionHostsProperties allowed = new AllowedRedirectionHostsProperties();
		allowed.setHosts(List.of(hosts));
		return new LoginController(allowed, new AuthenticationFlowProperties("JSESSIONID", null, null, null, null, false));
	}

	@Test
	void aRedirectionToAnAllowedHostOrToTheServerItselfIsAnswered() throws Exception {
		final LoginController controller = controller("https://ui.example.com");

		// Host matching ignores case: the upper-case host passes against the lower-case allowed
		// one, and Location keeps the URL exactly as given.
		final ResponseEntity<String> allowed = controller.login((String) null, "https://UI.example.com/app");
		assertThat(allowed.getStatusCode()).isEqualTo(HttpStatus.SEE_OTHER);
		assertThat(allowed.getHeaders().getLocation()).isEqualTo(URI.create("https://UI.example.com/app"));

		// A relative path stays on this server and needs no allowed host.
		assertThat(controller.login((String) null, "/app").getStatusCode()).isEqualTo(HttpStatus.SEE_OTHER);
		// With no allowed hosts configured, any target is answered.
		assertThat(controller().login((String) null, "https://any.example.org/").getStatusCode())
				.isEqualTo(HttpStatus.SEE_OTHER);
	}

	@Test
	void aRedirectionToAnotherHostIsForbidden() throws Exception {
		final LoginController controller = controller("https://ui.example.com");

		assertThat(controller.login((String) null, "https://evil.example.net/app").getStatusCode())
				.isEqualTo(HttpStatus.FORBIDDEN);
		// A scheme-relative URL names another host and is refused like an absolute one.
		assertThat(controller.login("", "//evil.example.net/app").getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		assertThat(controller.login((Boolean) null, "https://evil.example.net/app"))
				.isInstanceOfSatisfying(ResponseEntity.class,
						page -> assertThat(page.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN));
	}

	@Test
	void anAllowedHostWithoutHostNameIsRejectedAtStart() {
		// Without a scheme, the entry parses as a URI with no host, so validation fails at
		// startup.
		assertThatIllegalStateException().isThrownBy(() -> controller("ui.example.com").validateConfiguration());
	}
}
