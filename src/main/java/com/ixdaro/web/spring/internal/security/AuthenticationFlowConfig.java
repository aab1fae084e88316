/*
 * Builds two Spring Security filter chains from the shared HumanToMachineSecurityDsl: one for
 * paths under /login and one for paths under /logout. The login chain lets anyone reach the login
 * page and logo, requires authentication for everything else under /login, and sends
 * unauthenticated users to the login page, using HTTPS when the properties ask for it. The logout
 * chain lets any request through, invalidates the session, deletes the configured cookie and uses
 * a LogoutSuccessHandler bean when one exists. The lower Order value means the logout chain is
 * tried before the login chain.
 */
package com.ixdaro.web.spring.internal.security;

import com.ixdaro.web.core.private_.UrlUtils;
import com.ixdaro.web.spring.api.security.dsl.HumanToMachineSecurityDsl;
import com.ixdaro.web.spring.internal.config.LoginController;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;

/** Spring security configuration for Atoti Server. */
@Import(LoginController.class)
@Configuration
@EnableConfigurationProperties(AllowedRedirectionHostsProperties.class)
public class AuthenticationFlowConfig {

  /**
   * Spring chain filter for Atoti Server. Each path will apply a specific configuration.
   * <p>
   * <b>Do not change @{link {@link Order}} value.</b>
   */
  @Order(6)
  @Bean
  public SecurityFilterChain loginSecurityFilterChain(
      HttpSecurity http,
      HumanToMachineSecurityDsl dsl,
      AuthenticationFlowProperties properties)
      throws Exception {
    // The shared DSL is applied first, and the login rules below are added on top of it.
    http.with(dsl, Customizer.withDefaults());
    // One URL serves as the permitted page, the form-login page and the entry-point redirect, so
    // all three stay the same.
    final String loginPageUrl = "/login/index.html";
    http.securityMatcher(UrlUtils.url("/login", "**"))
        .authorizeHttpRequests(
            auth ->
                auth.requestMatchers(loginPageUrl).permitAll()
                    .requestMatchers("/login/logo.svg")
                    .permitAll()
                    .anyRequest()
                    .authenticated());
    // A failed login redirects to /login?error, and permitAll lets unauthenticated users reach the
    // login URLs.
    http.formLogin(
            customizer ->
                customizer
                    .loginPage(loginPageUrl)
                    .failureUrl("/login?error")
                    .permitAll())
        .exceptionHandling(
            ex -> {
              var entryPoint =
                  new LoginUrlAuthenticationEntryPoint(loginPageUrl);
              // When forceHttps is true, the redirect to the login page uses HTTPS.
              entryPoint.setForceHttps(properties.forceHttps());
              ex.authenticationEntryPoint(entryPoint);
            });
    return http.build();
  }

  /**
   * Spring chain filter for Atoti Server. Each path will apply a specific configuration.
   * <p>
   * <b>Do not change @{link {@link Order}} value.</b>
   */
  @Order(1)
  @Bean
  public SecurityFilterChain logoutFilterChain(
      HttpSecurity http,
      HumanToMachineSecurityDsl dsl,
      AuthenticationFlowProperties properties,
      @Autowired(required = false) LogoutSuccessHandler logoutSuccessHandler)
      throws Exception {
    // The same DSL is applied to this chain.
    http.with(dsl, Customizer.withDefaults());
    http.securityMatcher(UrlUtils.url("/logout", "**"))
        .authorizeHttpRequests(customizer -> customizer.anyRequest().permitAll())
        .logout(
            customizer -> {
              // After logout the session is invalidated, the cookie named in the properties is
              // removed, and the user is sent to /logout/index.html.
              customizer
                  .logoutSuccessUrl("/logout/index.html")
                  .invalidateHttpSession(true)
                  .deleteCookies(properties.cookieName());
              // The handler is set only if such a bean exists, and when set it replaces the plain
              // success-URL redirect.
              Optional.ofNullable(logoutSuccessHandler).ifPresent(customizer::logoutSuccessHandler);
            });
    return http.build();
  }
}
