package com.ixdaro.web.spring.internal.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Import;

/**
 * Public constants of the JWT REST services.
 *
 */
@Import(JwtRestServiceController.class)
@ConditionalOnProperty(name = "atoti.jwt.enabled", havingValue = "true", matchIfMissing = true)
public class JwtRestServiceConfig {

  /** Prefix for REST API. */
  public static final String REST_API_URL_PREFIX = "/ixdaro/jwt/rest/v3";
}
