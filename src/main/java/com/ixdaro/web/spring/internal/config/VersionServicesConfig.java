/*
 * Builds a VersionsService from an ApplicationContextProvider bean with a fixed server version,
 * and imports VersionsRestServiceController so that service is served over REST.
 */
package com.ixdaro.web.spring.internal.config;

import com.ixdaro.web.spring.internal.dtos.VersionsService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Public constants of the REST services.
 *
 */
@Configuration
@Import({VersionsRestServiceController.class})
public class VersionServicesConfig {

  /** Prefix for REST API. */
  public static final String REST_API_URL_PREFIX = "/versions/rest";

  @Bean
  public VersionsService versionsService(final ApplicationContextProvider applicationContextProvider) {
    final VersionsService versionsService = new VersionsService(applicationContextProvider);
    // Stored on the service's shared ApisDto, so every versions response carries this server
    // version.
    versionsService.setServerVersion("6.1.16");
    return versionsService;
  }

  @Bean
  public ApplicationContextProvider applicationContextProvider() {
    return new ApplicationContextProvider();
  }

}
