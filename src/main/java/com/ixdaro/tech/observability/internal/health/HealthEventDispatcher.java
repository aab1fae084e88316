package com.ixdaro.tech.observability.internal.health;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.observability.api.health.IHealthEvent;
import com.ixdaro.tech.observability.api.health.IHealthEventDispatcher;
import com.ixdaro.tech.observability.api.health.IHealthEventHandler;
import com.ixdaro.tech.observability.api.health.ILoggingHealthEventHandler;
import com.ixdaro.tech.observability.private_.AEventDispatcher;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;

import java.util.Comparator;
import java.util.Objects;
import java.util.Set;

import java.util.logging.Level;

/**
 * Default implementation of {@link IHealthEventDispatcher} that extends
 * {@link AEventDispatcher} with health event support.
 *
 * <p>This dispatcher automatically tracks the minimum log level across all registered handlers
 * and propagates it to enable efficient level-based filtering. This optimization avoids
 * unnecessary event creation when no handlers are interested in events at the current level.</p>
 *
 */
public class HealthEventDispatcher extends AEventDispatcher<IHealthEvent, IHealthEventHandler> implements IHealthEventDispatcher {

	/**
	 * The event property key under which the current trace context is stored when an event is dispatched.
	 * This facilitates correlation between health events and traces.
	 */
	public static final String TRACE_CONTEXT_KEY = "traceContext";

	/**
	 * Minimum level among all registered handlers; volatile for safe publication across threads.
	 */
	private volatile Level minimumLevel = null;

	/**
	 * Lock object to ensure atomic updates of the handler list and level computation.
	 */
	private final Object eventHandlerLock = new Object();

	/**
	 * Creates a new health event dispatcher named {@code activepivot-health-event-dispatcher}
	 * and registers a default health event handler.
	 */
	public HealthEventDispatcher() {
		super("activepivot-health-event-dispatcher");
		// The default handler is registered through the overridden addEventHandler, so
		// minimumLevel already reflects it once construction ends.
		addEventHandler(createDefaultEventHandler());
	}

	/**
	 * Creates the default health event handler. If no handler is registered in the
	 * {@link Registry} for {@link IHealthEventHandler}, a default logging
	 * handler is used instead.
	 *
	 * @return the default health event handler
	 */
	@SuppressWarnings("java:S2095")
	protected static IHealthEventHandler createDefaultEventHandler() {
		try {
			return Registry.create(IHealthEventHandler.class);
		} catch (final IxdaRoRuntimeException ex) {
			// The assertion only runs with -ea; without it, any IxdaRoRuntimeException from
			// the registry falls back to the logging handler.
			assert ex.getMessage()
					.contains("Missing Type contribution for interface " + IHealthEventHandler.class.getName());

			ILoggingHealthEventHandler.LOGGER
					.info(() -> "No implementation of " + IHealthEventHandler.class.getName()
							+ " were found. The system will use a default handler logging everything on JUL logger `"
							+ ILoggingHealthEventHandler.LOGGER.getName() + "` with level FINE");

			// Create an anonymous instance of the interface
			return new ILoggingHealthEventHandler() {
				@Override
				public void onUnknownEvent(final IHealthEvent e) {
					ILoggingHealthEventHandler.LOGGER
							.fine(() -> getGenericLog(e)
									.append(" ")
									.append(e)
									.toString());
				}
			};
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>This method also tracks the minimum level among all handlers to enable efficient level filtering.</p>
	 */
	@Override
	public void addEventHandler(final IHealthEventHandler eventHandler) {
		synchronized (eventHandlerLock) {
			super.addEventHandler(eventHandler);
			final Level handlerMinLvl = eventHandler.getTagAcceptor().getMinimumLevel();
			// A null handler minimum leaves minimumLevel unchanged. If every handler returns null,
			// minimumLevel stays null and isInterestedIn rejects every event.
			if (handlerMinLvl == null) { // Any levels accepted
				return;
			} else if (minimumLevel == null || (handlerMinLvl.intValue() < minimumLevel.intValue())) {
				// New minimum level found
				minimumLevel = handlerMinLvl;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>This method also recalculates the minimum level across remaining handlers.</p>
	 */
	@Override
	public void removeEventHandler(final IHealthEventHandler eventHandler) {
		synchronized (eventHandlerLock) {
			super.removeEventHandler(eventHandler);
			// Recalculate minimum level from remaining handlers
			minimumLevel = getHandlers().stream()
					.map(h -> h.getTagAcceptor().getMinimumLevel())
					.filter(Objects::nonNull)
					.min(Comparator.comparingInt(Level::intValue))
					.orElse(null);
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>Resets the minimum level to {@code null} as no handlers remain.</p>
	 */
	@Override
	public void clearEventHandlers() {
		synchronized (eventHandlerLock) {
			super.clearEventHandlers();
			minimumLevel = null;
		}
	}

	/**
	 * Checks if any registered handler is interested in the given health event, based on its level and tags.
	 *
	 * @param event the health event to check
	 * @return {@code true} if at least one handler accepts this event, {@code false} otherwise
	 */
	@Override
	protected boolean isInterestedIn(final IHealthEvent event) {
		return isInterestedIn(event.getLevel(), event.getTags());
	}

	/**
	 * Checks if any registered handler is interested in health events based on their level and tags.
	 * <p>This method first performs an efficient level check, then examines each handler's tag acceptor to
	 * determine if any handler would accept an event with the given level and tags.</p>
	 *
	 * @param level the health event level to check
	 * @param tags the tags associated with the health event
	 * @return {@code true} if at least one handler accepts this event, {@code false} otherwise
	 */
	@Override
	public boolean isInterestedIn(final Level level, final Set<String> tags) {
		// This is a fast reject without locking: it reads the volatile field once per comparison,
		// and a concurrent change may be seen between the two reads.
		if (minimumLevel == null || (level.intValue() < minimumLevel.intValue())) {
			return false;
		}

		// The level pre-check only rules events out; a handler's tag acceptor still decides, so a
		// level at or above the minimum can still be rejected.
		for (IHealthEventHandler handler : getHandlers()) {
			if (handler.getTagAcceptor().isInterestedIn(level, tags)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 * <p>Checks if the handler is interested in the event's level and tags before accepting the event.</p>
	 */
	@Override
	protected void dispatchToHandler(IHealthEventHandler handler, final IHealthEvent event) {
		if (handler.getTagAcceptor().isInterestedIn(event.getLevel(), event.getTags())) {
			event.accept(handler);
		}
	}

	@Override
	public void dispatch(IHealthEvent event) {
		// Add current trace context to event properties
		final SpanContext spanContext = Span.current().getSpanContext();
		// The event's properties map is modified before dispatch; dispatching the same event twice
		// overwrites the stored context. The context may be invalid when no span is active.
		event.getEventProperties().put(TRACE_CONTEXT_KEY, spanContext);

		super.dispatch(event);
	}
}
