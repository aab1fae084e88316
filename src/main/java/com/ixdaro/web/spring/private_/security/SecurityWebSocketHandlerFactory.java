package com.ixdaro.web.spring.private_.security;

import com.ixdaro.web.spring.internal.security.ISecurityWebSocketHandlerFactory;
import com.ixdaro.web.spring.private_.websocket.SecurityContextWebSocketHandler;

import org.springframework.web.socket.WebSocketHandler;

/**
 * Simple implementation of {@link ISecurityWebSocketHandlerFactory} which creates a {@link
 * SecurityContextWebSocketHandler} delegating all WebSocket handling to the wrapped {@link
 * WebSocketHandler}.
 */
public class SecurityWebSocketHandlerFactory implements ISecurityWebSocketHandlerFactory {

	@Override
	public WebSocketHandler create(final WebSocketHandler delegate) {
		// Each call wraps the given delegate in a new handler, and all WebSocket handling is
		// passed on to that delegate.
		return new SecurityContextWebSocketHandler(delegate);
	}
}
