package com.ixdaro.web.spring.internal.config;

import com.ixdaro.tech.core.api.annotations.AtotiRestController;
import com.ixdaro.tech.core.api.exceptions.service.UnauthorizedAccessException;
import com.ixdaro.tech.core.internal.annotations.JsonRestController;
import com.ixdaro.web.spring.api.jwt.IJwtService;
import com.ixdaro.web.spring.api.security.IJwtAuthentication;
import com.ixdaro.web.spring.api.security.SpringSecurityFacade;
import com.ixdaro.web.spring.internal.jwt.IJwtRestService;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring controller implementation for {@link IJwtRestService}.
 */
@RestController
@JsonRestController
@AtotiRestController(namespace = IJwtRestService.NAMESPACE, versions = IJwtRestService.VERSION)
@RequiredArgsConstructor
public class JwtRestServiceController implements IJwtRestService {

  /** The service issuing the tokens. */
  private final IJwtService jwtService;

  @Override
  public Token getToken() throws UnauthorizedAccessException {
    final Authentication authentication = SpringSecurityFacade.getCurrentAuthentication();
    // Spring marks anonymous authentication as authenticated, so it is excluded separately.
    if (authentication == null
        || !authentication.isAuthenticated()
        || SpringSecurityFacade.isAnonymous(authentication)) {
      throw new UnauthorizedAccessException("A JWT is only given to an authenticated user.");
    }
    // A caller authenticated with a JWT gets that same token back, so that asking again never
    // extends its lifetime.
    if (authentication instanceof IJwtAuthentication) {
      // A null credential stays null rather than becoming the text "null", so a JWT authentication
      // without a credential falls through to issuing a new token.
      final String current = Objects.toString(authentication.getCredentials(), null);
      if (current != null) {
        return new Token(current);
      }
    }
    final String token = jwtService.getToken();
    // A null token from the service is refused the same way as a missing user.
    if (token == null) {
      throw new UnauthorizedAccessException("A JWT is only given to an authenticated user.");
    }
    return new Token(token);
  }

  /**
   * The answer of the service.
   *
   * @param token the JWT of the current user
   */
  public record Token(String token) {}
}
