package com.ixdaro.web.spring.api.security.dsl;

import com.ixdaro.web.spring.api.security.IAtotiServerFilters;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.web.authentication.switchuser.SwitchUserFilter;
import org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint;
import org.springframework.web.filter.CorsFilter;

/**
 * DSL class to configure an {@link org.springframework.security.config.annotation.web.builders.HttpSecurity
 * HttpSecurity} for XMLA access.
 *
 * <p>The following is the list of features configured.
 *
 * <ul>
 *   <li>Disable the anti-CSRF protection
 *   <li>Apply the default CORS configuration
 *   <li>Enable basic authentication and challenge unauthenticated requests with it
 *   <li>Add the JWT and context value filters, when available
 * </ul>
 */
@RequiredArgsConstructor
public class AtotiServerXmlaDsl extends XmlaSecurityDsl {

    private final IAtotiServerFilters filters;

    /**
     * Everything is set in init, which Spring Security calls on every configurer before any
     * configure, so these settings are in place before the filter chain is built.
     */
    @Override
    public void init(final HttpSecurity http) {
        configureExceptionHandling(http);
        configureSecurityOptions(http);
        configureAuthentication(http);
        configureFilters(http);
    }

    @Override
    public void configure(final HttpSecurity http) {
        // Nothing
    }

    /**
     * Adds the JWT filter and the context value filter, when available, to the provided
     * {@link HttpSecurity}.
     *
     * @param http The http description of the server.
     */
    protected void configureFilters(final HttpSecurity http) {
        // The filter holder is optional: a null holder, or a null JWT or context value filter,
        // adds nothing and leaves basic authentication as the only way in.
        if (this.filters != null) {
            // Placed right after CorsFilter, which Spring orders before the basic-authentication
            // filter, so a JWT can authenticate the request before basic credentials are looked
            // at.
            Optional.ofNullable(filters.getJwtFilter())
                    .ifPresent(filter -> http.addFilterAfter(
                            filter,
                            CorsFilter.class
                    ));

            // Placed after SwitchUserFilter, near the end of the chain, so it runs once
            // authentication, including any user switch, is settled.
            Optional.ofNullable(filters.getContextValueFilter())
                    .ifPresent(filter -> http.addFilterAfter(
                            filter,
                            SwitchUserFilter.class
                    ));
        }
    }

    /**
     * Configures exception handling strategies for servlets: unauthenticated requests are
     * challenged with basic authentication.
     *
     * @param http Security object from Spring
     */
    protected void configureExceptionHandling(final HttpSecurity http) {
        // Unauthenticated requests get a 401 with a Basic challenge instead of a redirect to a
        // login page.
        http.exceptionHandling(ex -> ex
                .authenticationEntryPoint(new BasicAuthenticationEntryPoint()));
    }

    /**
     * Disables CSRF protection and applies the default CORS configuration.
     *
     * @param http Security object from Spring
     */
    protected void configureSecurityOptions(final HttpSecurity http) {
        // Requests here carry no CSRF token, so CSRF checking is turned off; CORS uses whatever
        // configuration Spring resolves by default.
        http
                .csrf(AbstractHttpConfigurer::disable)  // No CSRF protection
                .cors(Customizer.withDefaults());  //Default CORS protection
    }

    /**
     * Enables HTTP basic authentication.
     *
     * @param http Security object from Spring
     */
    protected void configureAuthentication(final HttpSecurity http) {
        http.httpBasic(Customizer.withDefaults());
    }
}
