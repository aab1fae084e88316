package com.ixdaro.web.spring.internal.security;

import java.net.URI;
import java.util.List;
import java.util.Objects;

/** Validates redirect URLs against a given list of allowed hosts. */
public final class RedirectUrlValidator {

  private RedirectUrlValidator() {}

  /**
   * Checks if the given redirect URL is allowed based on the provided allowed base URLs.
   *
   * @param redirectUrl The redirect URL to be checked.
   * @param allowedHosts The list of allowed hosts for redirection.
   *
   * @return true if the redirection host is allowed.
   */
  public static boolean isRedirectAllowed(String redirectUrl, List<String> allowedHosts) {
    // Only the host of each allowed entry is kept, lowercased. Entries without a scheme, such as
    // "example.com", parse with no host and are dropped. If every entry is dropped, any host is
    // allowed.
    var sanitizedHosts =
        allowedHosts.stream()
            .map(baseUrl -> URI.create(baseUrl).getHost())
            .filter(Objects::nonNull)
            .map(String::toLowerCase)
            .toList();

    try {
      final URI uri = URI.create(redirectUrl);
      final String host = uri.getHost();
      // If no host is configured, redirection to any host is allowed
      if (sanitizedHosts.isEmpty()) {
        return true;
      }
      // Redirection to the origin host is always allowed
      if (host == null) {
        // Only relative references pass. "/app/page" is allowed; "mailto:x" and "http:/x" are not.
        return uri.getScheme() == null && uri.getRawAuthority() == null;
      }
      return sanitizedHosts.contains(host.toLowerCase());
    } catch (IllegalArgumentException e) {
      // An unparseable redirect URL is rejected even when no hosts are configured, because parsing
      // happens before the empty check.
      return false;
    }
  }
}
