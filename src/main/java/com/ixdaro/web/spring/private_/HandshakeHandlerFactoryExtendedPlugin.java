package com.ixdaro.web.spring.private_;

import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;
import com.ixdaro.web.spring.internal.websocket.IHandshakeHandlerFactory;
import com.ixdaro.web.spring.private_.websocket.HandshakeHandlerFactory;

/**
 * The default plugin to use for creating {@link IHandshakeHandlerFactory}
 * related to WebSocket.
 *
 */
public class HandshakeHandlerFactoryExtendedPlugin
		extends ExtendedPlugin<IHandshakeHandlerFactory> {

	/**
	 * Default constructor.
	 */
	public HandshakeHandlerFactoryExtendedPlugin() {
		// Registers the default factory under this key with an empty description; the key is what
		// the registry looks the implementation up by.
		add("DEFAULT_HANDSHAKE_HANDLER_FACTORY", "", HandshakeHandlerFactory.class);
	}

}
