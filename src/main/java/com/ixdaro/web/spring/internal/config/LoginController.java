package com.ixdaro.web.spring.internal.config;

import com.ixdaro.tech.core.internal.annotations.JsonRestController;
import com.ixdaro.web.spring.internal.security.AllowedRedirectionHostsProperties;
import com.ixdaro.web.spring.internal.security.AuthenticationFlowProperties;
import com.ixdaro.web.spring.internal.security.RedirectUrlValidator;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for the login page.
 */
@Hidden
@RestController
@JsonRestController
@RequiredArgsConstructor
public class LoginController {

  /** URL of the entrypoint which will either delegate to the login page or redirect to the URL specified by the `redirectUrl` request parameter. */
  public static final String LOGIN_ENTRYPOINT_URL = "/login";

  /** URL of the login page. */
  public static final String LOGIN_PAGE_URL = "/login/index.html";

  /** URL of the logo image. */
  public static final String LOGIN_LOGO_URL = "/login/logo.svg";

  /** URL of the the entrypoint which will display the logout page.*/
  public static final String LOGOUT_ENTRYPOINT_URL = "/logout";

  /** URL of the logout page. */
  public static final String LOGOUT_PAGE_URL = "/logout/index.html";

  /** URL of the logout image. */
  public static final String LOGOUT_LOGO_URL = "/logout/logo.png";

  public static final String IMAGE_SVG_XML = "image/svg+xml";
  public static final String NO_STORE_CACHE_CONTROL = "no-store";

  private final AllowedRedirectionHostsProperties allowedRedirectionHostsProperties;
  private final AuthenticationFlowProperties properties;

  /**
   * Entrypoint of the login flow. Redirects to the requested URL, or back to the login page when an
   * error is reported; otherwise confirms the login.
   *
   * @return the redirection, or the login confirmation.
   */
  @Operation(operationId = "loginEntrypoint")
  @GetMapping(value = LOGIN_ENTRYPOINT_URL, produces = MediaType.TEXT_PLAIN_VALUE)
  public ResponseEntity<String> login(
      @RequestParam(name = "error", required = false) final String error,
      @RequestParam(name = "redirectUrl", required = false) final String redirectUrl
  ) throws URISyntaxException {
    final HttpHeaders headers = new HttpHeaders();
    // Redirects only when a non-empty redirectUrl comes without an error; an empty redirectUrl
    // falls through to the plain confirmation or the error branch.
    if (redirectUrl != null && !redirectUrl.isEmpty() && error == null) {
      // The target must pass the allowed-hosts check before any Location header is built from it;
      // a rejected host gives 403 with a plain-text body that is never cached.
      if (!RedirectUrlValidator.isRedirectAllowed(redirectUrl, allowedRedirectionHostsProperties.getHosts())) {
        headers.setContentType(MediaType.TEXT_PLAIN);
        headers.setCacheControl(NO_STORE_CACHE_CONTROL);
        return new ResponseEntity<>(
            "Redirection to the specified host is not allowed.",
            headers,
            HttpStatus.FORBIDDEN
        );
      }

      // A value that is not a valid URI throws URISyntaxException here instead of producing a
      // response.
      headers.setLocation(new URI(redirectUrl));
      // 303 See Other makes the client follow with a GET whatever the original method was.
      return new ResponseEntity<>(headers, HttpStatus.SEE_OTHER);
    } else if (error != null) {
      // The error flag is forwarded to the login page as "error=true" whatever value the error
      // parameter had, even an empty one.
      String loginPageUrl = LOGIN_PAGE_URL + "?error=true";
      if (redirectUrl != null && !redirectUrl.isEmpty()) {
        // The same host check is repeated so that a rejected target is never passed on to the
        // login page either.
        if (!RedirectUrlValidator.isRedirectAllowed(redirectUrl, allowedRedirectionHostsProperties.getHosts())) {
          headers.setContentType(MediaType.TEXT_PLAIN);
          headers.setCacheControl(NO_STORE_CACHE_CONTROL);
          return new ResponseEntity<>(
              "Redirection to the specified host is not allowed.",
              headers,
              HttpStatus.FORBIDDEN
          );
        }
        // The redirect URL is appended as is, without encoding, so any '&' or '#' it holds becomes
        // part of the login page query.
        loginPageUrl += "&redirectUrl=" + redirectUrl;
      }

      headers.setLocation(new URI(loginPageUrl));
      return new ResponseEntity<>(headers, HttpStatus.SEE_OTHER);
    } else {
      // nominal login case
      headers.setContentType(MediaType.TEXT_PLAIN);
      // no-store keeps the confirmation from being served from a cache to a later, unauthenticated
      // request.
      headers.setCacheControl(NO_STORE_CACHE_CONTROL);
      return new ResponseEntity<>("Logged in", headers, HttpStatus.OK);
    }
  }

  /**
   * A user-supplied login page is served as is and ignores both error and redirectUrl; only the
   * default "login" view uses them.
   */
  @Operation(operationId = "getLoginPage")
  @GetMapping(LOGIN_PAGE_URL)
  public Object login(
      @RequestParam(name = "error", required = false) final Boolean error,
      @RequestParam(name = "redirectUrl", required = false) final String redirectUrl
  ) {
    // use the user provided page as the login page
    if (properties.loginPagePath() != null) {
      final Resource resource = properties.loginPagePath();
      return ResponseEntity.ok().contentType(MediaType.TEXT_HTML).body(resource);
    } else {
      // use classpath page by default
      final ModelAndView modelAndView = new ModelAndView("login");
      // Boolean.TRUE is needed; a missing or false error parameter shows no message.
      if (error != null && error) {
        modelAndView.addObject("error", true);
        modelAndView.addObject("errorMessage", "Could not log in the user. Retry or contact the support team.");
      }
      if (redirectUrl != null && !redirectUrl.isEmpty()) {
        // A rejected redirect returns 403 even though the page itself could be shown, so the form
        // never carries a disallowed target.
        if (!RedirectUrlValidator.isRedirectAllowed(redirectUrl, allowedRedirectionHostsProperties.getHosts())) {
          return ResponseEntity
              .status(HttpStatus.FORBIDDEN)
              .body("Redirection to the specified host is not allowed.");
        }
        modelAndView.addObject("redirectUrl", redirectUrl);
      }
      return modelAndView;
    }
  }

  @GetMapping(LOGIN_LOGO_URL)
  public ResponseEntity<Resource> logo() {
    final Resource resource = getResource(
        properties.loginLogoPath(),
        "static/default/loading-background-dark-theme.svg"
    );

    // The media type is computed twice; null happens only for a file name without an extension,
    // which falls back to SVG here.
    final MediaType loginMediaType =
        getLogoMediaType(resource) != null ? getLogoMediaType(resource)
        : MediaType.valueOf(IMAGE_SVG_XML);

    return ResponseEntity.ok().contentType(loginMediaType).body(resource);
  }

  @GetMapping(value = LOGOUT_PAGE_URL, produces = MediaType.TEXT_HTML_VALUE)
  public ResponseEntity<Resource> logout() {
    final Resource resource = getResource(
        properties.logoutPagePath(),
        "static/default/logout.html"
    );
    return ResponseEntity.ok().contentType(MediaType.TEXT_HTML).body(resource);
  }

  @GetMapping(LOGOUT_LOGO_URL)
  public ResponseEntity<Resource> logoutAtotiLogo() {
    final Resource resource = getResource(
        properties.logoutLogoPath(),
        "static/default/atoti-logout.png"
    );

    // Same lookup as for the login logo, but the fallback for a name without an extension is PNG.
    final MediaType logoutLogoMediaType =
        getLogoMediaType(resource) != null
            ? getLogoMediaType(resource)
            : MediaType.IMAGE_PNG;

    return ResponseEntity.ok().contentType(logoutLogoMediaType).body(resource);
  }

  private Resource getResource(final Resource userResourcePath, final String defaultResourcePath) {
    // The classpath default is built only when no user resource is configured.
    return Objects.requireNonNullElseGet(userResourcePath, () -> new ClassPathResource(defaultResourcePath));
  }

  /**
   * Returns the media type for a given logo resource based on its file extension. Unknown extensions
   * and resources without a file name are treated as PNG; a file name without extension gives
   * {@code null}.
   *
   * @param resource The logo resource.
   *
   * @return The media type for the logo resource.
   */
  private MediaType getLogoMediaType(final Resource resource) {
    final String fileName = resource.getFilename();
    // PNG is the default for a resource with no file name and for any extension not listed below.
    MediaType mediaType = MediaType.IMAGE_PNG;

    if (fileName != null) {
      String fileExtension = StringUtils.getFilenameExtension(fileName);
      // Returning null instead of PNG lets each caller pick its own fallback type.
      if (fileExtension == null) {
        return null;
      }
      // Lowercasing makes "LOGO.SVG" and "logo.svg" map to the same type.
      fileExtension = fileExtension.toLowerCase();
      switch (fileExtension) {
        case "svg":
          mediaType = MediaType.valueOf(IMAGE_SVG_XML);
          break;
        // can be extended to support more image formats
        case "jpg":
        case "jpeg":
          mediaType = MediaType.IMAGE_JPEG;
          break;
        case "png":
        default:
          break;
      }
    }

    return mediaType;
  }

  /**
   * Validates the configuration for allowedRedirectionHostsProperties.
   * Ensures that each URL in the configuration is valid.
   */
  @PostConstruct
  public void validateConfiguration() {
    // Runs once at startup, so a bad allowed-redirection host stops the bean from being created
    // instead of failing at request time.
    allowedRedirectionHostsProperties.getHosts().forEach(baseUrl -> {
      try {

        final URI uri = URI.create(baseUrl);
        // A relative entry such as "example.org/path" parses as a URI without a host and is
        // rejected here.
        if (uri.getHost() == null) {
          throw new IllegalArgumentException("URL has no host: " + baseUrl);
        }

      } catch (final Exception e) {
        // Both parse errors and the missing-host case are rethrown with the offending entry in the
        // message.
        throw new IllegalStateException("Invalid URL in allowed-redirection.hosts: " + baseUrl, e);
      }
    });
  }
}
