package com.ixdaro.web.spring.internal.security;

import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** Properties defining valid redirection hosts for the application. */
@Data
@ConfigurationProperties(prefix = AllowedRedirectionHostsProperties.ALLOWED_REDIRECTION_HOSTS_PROPERTY)
public class AllowedRedirectionHostsProperties {

  /**
   * Bound keys are this namespace plus ".allowed-redirection.hosts". hosts defaults to an empty
   * list, which RedirectUrlValidator treats as allowing any host.
   */
  private static final String ACTIVEPIVOT_SECURITY_NAMESPACE =
      "atoti.server.endpoint.activepivot.security";

  /** Property used to define the allowed hosts for redirection. */
  public static final String ALLOWED_REDIRECTION_HOSTS_PROPERTY =
      ACTIVEPIVOT_SECURITY_NAMESPACE + ".allowed-redirection";

  /** Error message thrown when the redirection url is not valid. */
  public static final String REDIRECTION_NOT_ALLOWED_MESSAGE =
      "Redirection to the specified host is not allowed.";

  /** Allowed hosts for redirection. */
  private List<String> hosts = List.of();
}
