package com.ixdaro.atoti.server.base.private_.spring;

import com.ixdaro.web.spring.api.config.IJwtConfig;
import com.ixdaro.web.spring.api.jwt.IJwtService;
import com.ixdaro.web.spring.api.jwt.JwtAuthenticationProvider;
import com.ixdaro.web.spring.api.security.IAtotiServerFilters;
import com.ixdaro.web.spring.api.security.dsl.AtotiServerHumanDsl;
import com.ixdaro.web.spring.api.security.dsl.AtotiServerMachineDsl;
import com.ixdaro.web.spring.api.security.dsl.HumanToMachineSecurityDsl;
import com.ixdaro.web.spring.api.security.dsl.MachineToMachineSecurityDsl;
import com.ixdaro.web.spring.internal.config.LoginController;
import com.ixdaro.web.spring.internal.jwt.JwtService;
import com.ixdaro.web.spring.internal.jwt.JwtUtil;
import com.ixdaro.web.spring.internal.security.AtotiServerFilters;
import com.ixdaro.web.spring.internal.security.AuthenticationFlowProperties;
import com.ixdaro.web.spring.private_.jwt.JwtFilter;

import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;

/**
 * The users of the server and how they authenticate: a password (HTTP Basic, or the login page of
 * the browser flow) or a JWT issued by the server.
 */
@Configuration
public class ServerSecurityConfig implements IJwtConfig {

  /**
   * The properties holding the users, one a line: {@code atoti.server.users.<name>=<password>,
   * <authority>[, <authority>...]}, the password with its encoding prefix (e.g. {@code {noop}}).
   */
  public static final String USERS_PROPERTY = "atoti.server.users";

  /** How long a JWT issued by the server is valid, in seconds. */
  public static final int JWT_EXPIRATION = 12 * 60 * 60;

  /** The name of the session cookie of the servlet container, deleted on logout. */
  public static final String SESSION_COOKIE = "JSESSIONID";

  /** The keys signing and verifying the JWTs, made at each start. */
  private final KeyPair jwtKeys = JwtUtil.generateRsaKeyPair();

  @Bean
  public UserDetailsService userDetailsService(final Environment environment) {
    final Properties users = new Properties();
    // With no users property the map is empty and no password login can succeed. Example:
    // atoti.server.users.user={noop}pw,ROLE_USER gives user "user" with password pw and authority
    // ROLE_USER.
    users.putAll(
        Binder.get(environment)
            .bind(USERS_PROPERTY, Bindable.mapOf(String.class, String.class))
            .orElse(Map.of()));
    return new InMemoryUserDetailsManager(users);
  }

  @Override
  @Bean
  public IJwtService jwtService() {
    // Tokens are signed with the key pair made when this configuration is created. Tokens issued
    // before a restart therefore no longer verify.
    return JwtService.builder()
        .privateKey((RSAPrivateKey) this.jwtKeys.getPrivate())
        .expiration(JWT_EXPIRATION)
        .build();
  }

  @Bean
  public AuthenticationManager authenticationManager(final UserDetailsService userDetailsService) {
    // This verifies with the public key of the same pair. It reads the principal and the
    // authorities from the claim keys that IJwtService defines.
    final JwtAuthenticationProvider jwtProvider =
        JwtAuthenticationProvider.builder()
            .publicKey((RSAPublicKey) this.jwtKeys.getPublic())
            .principalClaimKey(IJwtService.PRINCIPAL_CLAIM_KEY)
            .authoritiesClaimKey(IJwtService.AUTHORITIES_CLAIM_KEY)
            .build();
    // The provider manager tries the password provider first, then the JWT one, until one of them
    // supports the authentication.
    final ProviderManager manager =
        new ProviderManager(new DaoAuthenticationProvider(userDetailsService), jwtProvider);
    // Keeps the token of a JWT authentication: the token service gives it back to its bearer.
    manager.setEraseCredentialsAfterAuthentication(false);
    return manager;
  }

  /** The JWT filter; no context value filter: the REST chain is not given the context scope. */
  @Bean
  public IAtotiServerFilters atotiServerFilters(final AuthenticationManager authenticationManager) {
    return new AtotiServerFilters(new JwtFilter(authenticationManager), null);
  }

  @Bean
  public HumanToMachineSecurityDsl humanToMachineSecurityDsl(final IAtotiServerFilters filters) {
    // Browser requests that need a login are sent to the login page.
    return new AtotiServerHumanDsl(filters).requestLogin(LoginController.LOGIN_PAGE_URL);
  }

  @Bean
  public AuthenticationFlowProperties authenticationFlowProperties() {
    return new AuthenticationFlowProperties(SESSION_COOKIE, null, null, null, null, false);
  }

  /**
   * Every other request (the REST services) needs an authenticated user: HTTP Basic, a JWT, or the
   * session opened by the login page. It comes after the login and logout chains.
   */
  @Bean
  public SecurityFilterChain restSecurityFilterChain(
      final HttpSecurity http, final IAtotiServerFilters filters) throws Exception {
    // Only the SECURITY scope is set, because the filters bean carries no context value filter.
    http.with(
        new AtotiServerMachineDsl(filters).setScope(Set.of(MachineToMachineSecurityDsl.Scope.SECURITY)),
        Customizer.withDefaults());
    // anyRequest must be the last rule: Spring Security fails the build if a request matcher is
    // added after it.
    http.authorizeHttpRequests(auth -> auth.anyRequest().authenticated());
    return http.build();
  }
}
