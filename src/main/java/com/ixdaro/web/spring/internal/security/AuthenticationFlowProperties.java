/*
 * Settings for the login and logout chains: the cookie removed at logout, optional page and logo
 * resources, and HTTPS forcing.
 */
package com.ixdaro.web.spring.internal.security;

import jakarta.annotation.Nullable;

import org.springframework.core.io.Resource;

public record AuthenticationFlowProperties(
    String cookieName,
    @Nullable Resource loginPagePath,
    @Nullable Resource loginLogoPath,
    @Nullable Resource logoutPagePath,
    @Nullable Resource logoutLogoPath,
    boolean forceHttps) {}
