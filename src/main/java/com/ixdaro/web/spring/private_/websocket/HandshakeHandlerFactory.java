/*
 * Creates Spring's default WebSocket handshake handler under a fixed type string; the servlet
 * context and engine config passed to create are not used.
 */
package com.ixdaro.web.spring.private_.websocket;

import com.ixdaro.web.spring.api.config.IWebSocketEngineConfig;
import com.ixdaro.web.spring.internal.websocket.IHandshakeHandlerFactory;

import jakarta.servlet.ServletContext;

import org.springframework.web.socket.server.HandshakeHandler;
import org.springframework.web.socket.server.support.DefaultHandshakeHandler;

/** Factory used to create the default handshake handler {@link DefaultHandshakeHandler}. */
public class HandshakeHandlerFactory implements IHandshakeHandlerFactory {

  @Override
  public String getType() {
    // Constant value, so every instance reports the same type.
    return "DEFAULT_HANDSHAKE_HANDLER_FACTORY";
  }

  @Override
  public HandshakeHandler create(ServletContext servletContext, IWebSocketEngineConfig config) {
    // Each call builds a new handler, so callers never share one instance.
    return new DefaultHandshakeHandler();
  }
}
