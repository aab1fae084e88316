/*
 * Tells the registry which default implementations this module supplies: one extended plugin that
 * provides handshake handler factories, plus two type bindings, one for the WebSocket security
 * handler factory and one for the security facade, all tagged "Default". Each getter builds a new
 * immutable set with Set.of on every call, so calls share no state.
 */
package com.ixdaro.web.spring.private_.contributions;

import com.ixdaro.tech.core.api.security.ISecurityFacade;
import com.ixdaro.tech.core.internal.contributions.IExtendedPluginContribution;
import com.ixdaro.tech.core.internal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.ITypeContribution;
import com.ixdaro.tech.core.internal.contributions.impl.ExtendedPluginContribution;
import com.ixdaro.tech.core.internal.contributions.impl.TypeContribution;
import com.ixdaro.web.spring.api.security.SpringSecurityFacade;
import com.ixdaro.web.spring.internal.security.ISecurityWebSocketHandlerFactory;
import com.ixdaro.web.spring.internal.websocket.IHandshakeHandlerFactory;
import com.ixdaro.web.spring.private_.HandshakeHandlerFactoryExtendedPlugin;
import com.ixdaro.web.spring.private_.security.SecurityWebSocketHandlerFactory;

import java.util.Set;

/**
 * Registry contributor for the default providers of handshake handler factories, WebSocket handler
 * factories and the security facade.
 */
public class WebSpringRegistryContributor implements IRegistryContributor {

	@Override
	public Set<IExtendedPluginContribution> getExtendedPluginContributions() {
		// Set.of rejects nulls and elements that are equal to each other, so adding a contribution
		// equal to an existing one makes this call throw.
		return Set.of(
				new ExtendedPluginContribution(
						IHandshakeHandlerFactory.class,
						HandshakeHandlerFactoryExtendedPlugin.class,
						"Default"));
	}

	@Override
	public Set<ITypeContribution> getTypeContributions() {
		return Set.of(
				new TypeContribution(
						ISecurityWebSocketHandlerFactory.class,
						SecurityWebSocketHandlerFactory.class,
						"Default"),
				new TypeContribution(ISecurityFacade.class, SpringSecurityFacade.class, "Default"));
	}

	@Override
	public float getPriority() {
		// A fixed value that is the same on every call.
		return 5.0F;
	}
}
