package com.ixdaro.web.spring.internal.security;

import org.springframework.web.socket.WebSocketHandler;

/** Allow to create WebSocketHandler security aware other a plain ones */
public interface ISecurityWebSocketHandlerFactory {
  /**
   * Returns the handler to register in place of the given one.
   */
  WebSocketHandler create(WebSocketHandler handler);
}
