package com.ixdaro.tech.observability.api.health;

import com.ixdaro.tech.observability.internal.health.TagAcceptor;

/**
 * {@link IHealthEventHandler} deal with the {@link IHealthEvent} and notify external system or act
 * on related manner.
 */
@FunctionalInterface
public interface IHealthEventHandler {

	/**
	 * Return the acceptor that should be used by the dispatcher of this handler to know if to fire the
	 * {@link IHealthEvent} to this {@link IHealthEventHandler} or not. By default reads the declaration
	 * from the system properties.
	 *
	 * @return the tag acceptor of the event handler
	 */
	default ITagAcceptor getTagAcceptor() {
		// By default every handler shares the acceptor configured from system properties, so
		// per-handler filtering requires overriding this.
		return TagAcceptor.SYSTEM_PROP_TAG_ACCEPTOR;
	}

	/**
	 * Method used when using the default implementation of the {@link IHealthEvent#accept(IHealthEventHandler)}
	 * from the {@link IHealthEvent} that is not supported natively in this handler.
	 *
	 * @param event the event received
	 */
	void onUnknownEvent(IHealthEvent event);
}
