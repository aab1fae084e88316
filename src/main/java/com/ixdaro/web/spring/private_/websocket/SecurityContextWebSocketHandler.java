package com.ixdaro.web.spring.private_.websocket;

import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.WebSocketHandlerDecorator;

/**
 * {@link WebSocketHandler} that decorates another handler to set
 * {@link org.springframework.security.core.context.SecurityContext} up on each incoming message and
 * clear {@link SecurityContextHolder} when done.
 */
public class SecurityContextWebSocketHandler extends WebSocketHandlerDecorator {

  /** Logger. */
  protected static final Logger logger = Logger.getLogger(SecurityContextWebSocketHandler.class.getName());

  public SecurityContextWebSocketHandler(WebSocketHandler delegate) {
    super(delegate);
  }

  @Override
  public void handleMessage(WebSocketSession session, WebSocketMessage<?> message)
      throws Exception {
    try {
      final Authentication previous =
          SecurityContextHolder.getContext().getAuthentication();
      // An authentication already present means an earlier task left its context on this thread;
      // it is logged and then cleared.
      if (previous != null) {
        if (logger.isLoggable(Level.WARNING)) {
          logger.log(
              Level.WARNING,
              "The current thread is already authentified. Current user is " + previous.getName());
        }
      }
      SecurityContextHolder.clearContext();
      final Principal user = session.getPrincipal();
      // Only an Authentication principal is installed; otherwise the delegate runs with an empty
      // context.
      if (user instanceof Authentication authentication) {
        SecurityContextHolder.getContext().setAuthentication(authentication);
      } else if (logger.isLoggable(Level.INFO)) {
        logger.info(
            "Expected java.security.Principal instance of "
                + session
                + " to be of type "
                + Authentication.class
                + " but was "
                + (user != null ? user.getClass().getName() : null));
      }
      // Delegation happens after the context is set so the wrapped handler sees this session's
      // user.
      super.handleMessage(session, message);
    } finally {
      // Runs even when the delegate throws, so the authentication set for this message never leaks
      // to the next task on the pooled thread.
      SecurityContextHolder.clearContext();
    }
  }
}
