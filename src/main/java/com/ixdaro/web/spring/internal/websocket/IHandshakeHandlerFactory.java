package com.ixdaro.web.spring.internal.websocket;

import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.web.spring.api.config.IWebSocketEngineConfig;

import jakarta.servlet.ServletContext;

import org.springframework.web.socket.server.HandshakeHandler;

/**
 * Plugin looked up by TYPE when handlers are registered, to build the handshake handler shared by
 * all handlers of a configuration.
 */
public interface IHandshakeHandlerFactory extends IExtendedPluginValue {

  String TYPE = "DEFAULT_HANDSHAKE_HANDLER_FACTORY";

  /**
   * Create a new handshake handler
   * @param servletContext {@link ServletContext servlet context} that may be needed for API tweaking
   * @param webSocketEngineConfig specific configuration parameters
   * @return new handshake handler
   */
  HandshakeHandler create(ServletContext servletContext, IWebSocketEngineConfig webSocketEngineConfig);
}
