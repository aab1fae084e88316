package com.ixdaro.web.spring.api.security.dsl;

import com.ixdaro.web.spring.api.security.IAtotiServerFilters;

import jakarta.annotation.Nullable;

import lombok.RequiredArgsConstructor;

import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.annotation.web.configurers.HeadersConfigurer;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;

/**
 * Spring DSL outlining an {@link HttpSecurity} object best suited for a human-to-machine
 * interaction. This DSL will have the following effects:
 *
 * <ul>
 *   <li>Disable the anti-CSRF protection;
 *   <li>Apply the default CORS configuration;
 *   <li>Disable the in-page framing protection;
 *   <li>Redirect to the login page, if one is requested, when authentication is needed;
 * </ul>
 *
 */
@RequiredArgsConstructor
public class AtotiServerHumanDsl extends HumanToMachineSecurityDsl {

	/**
	 * This stays null until requestLogin is called. While it is null, no login entry point is
	 * installed.
	 */
	private String loginPageUrl;

	/**
	 * This is only used when a login page URL is set.
	 */
	private boolean forceHttps = false;

	@Nullable private final IAtotiServerFilters filters;

	/**
	 * Indicates that a user will be presented with an interactive HTML page requesting credentials
	 * when they need to authenticate.
	 *
	 * @param url The url to the multi-use login page. The provided url is not absolute, it is relative
	 *     to the servlet context of the web application. <code>/login</code> is a commonly used
	 *     convention.
	 * @return This DSL for chaining
	 */
	@Override
	public AtotiServerHumanDsl requestLogin(String url) {
		// A later call replaces the URL, and passing null turns the login redirect off, as long as
		// this happens before init.
		this.loginPageUrl = url;

		return this;
	}

	@Override
	public AtotiServerHumanDsl forceHttps(final boolean enable) {
		this.forceHttps = enable;

		return this;
	}

	protected final String getLoginPageUrl() {
		return this.loginPageUrl;
	}

	@Override
	public final void init(final HttpSecurity http) {
		configureSecurityOptions(http);
		configureLoginAccess(http);
	}

	@Override
	public void configure(HttpSecurity http) {}

	/**
	 * Disables CSRF protection, applies the default CORS configuration and allows in-page framing.
	 *
	 * @param http Security object from Spring
	 */
	protected void configureSecurityOptions(final HttpSecurity http) {
		http
				.csrf(AbstractHttpConfigurer::disable)  // No CSRF protection
				.cors(Customizer.withDefaults())  // Default CORS protection
				// Allow in-page framing
				.headers(httpSecurityHeadersConfigurer -> httpSecurityHeadersConfigurer.frameOptions(HeadersConfigurer.FrameOptionsConfig::disable));
	}

	/**
	 * Configures all login mechanisms requested by this DSL. The default implementation uses
	 * {@link AtotiServerHumanDsl#getLoginPageUrl()}.
	 *
	 * @param http Security object from Spring
	 */
	protected void configureLoginAccess(final HttpSecurity http) {
		final String url = this.getLoginPageUrl();

		if (url != null) {
			http.exceptionHandling(
					ex -> {
						// getLoginPageUrl is final, so this gives the same non-null URL that was
						// checked above.
						final LoginUrlAuthenticationEntryPoint entryPoint = new LoginUrlAuthenticationEntryPoint(getLoginPageUrl());
						// When enabled, a request over HTTP is redirected to the login page over
						// HTTPS.
						entryPoint.setForceHttps(this.forceHttps);
						ex.authenticationEntryPoint(entryPoint);
					});
		}
	}
}
