package com.ixdaro.tech.observability.private_;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;
import com.ixdaro.tech.observability.internal.IEventDispatcher;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for event dispatchers. A dispatcher can be fed with events, which it dispatches to
 * registered handlers.
 *
 * <p>If the dispatcher is both fed with and dispatches events in the same single thread, then it
 * is the responsibility of the feeder to make sure that the dispatcher is stable (i.e. no event
 * handler can be added or removed).
 *
 * <p>Here, the feeding is made asynchronously, i.e. the inserting and the dispatching is done in
 * separate threads. The dispatching is serial. A new task is created to dispatch the pending events
 * when a new event is added to the dispatcher.
 *
 * <p>Clients should extend it if they want to support a custom event / event handler type.
 *
 * @param <E> The events dispatched by this dispatcher.
 * @param <H> The event handlers called by this dispatcher.
 */
public abstract class AEventDispatcher<E, H> implements IEventDispatcher<E, H> {

	/**
	 * Logger for events.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(TechLoggerConstants.HEALTH_EVENT_LOGGER.getName());

	/**
	 * Old events logger.
	 */
	private static final Logger OLD_LOGGER = LoggerFactory.getLogger(AEventDispatcher.class.getName());

	/**
	 * The thread for the dispatcher.
	 */
	private final ExecutorService executor;

	/**
	 * The handlers.
	 */
	private final Set<H> handlers;

	/**
	 * An unmodifiable view of the handlers.
	 */
	private final Collection<H> readOnlyHandlers;

	/**
	 * The pending events.
	 */
	private final Queue<E> eventsQueue;

	/**
	 * Whether there is already a task running in the executor or not.
	 *
	 * <p>Atomic.
	 */
	private final AtomicBoolean hasTask;

	/**
	 * Creates an EventDispatcher with a custom event and handler type.
	 *
	 * @param threadName The name of the thread to use to dispatch events to handlers.
	 */
	protected AEventDispatcher(String threadName) {
		// A concurrent set lets handlers be added or removed while the dispatch thread iterates,
		// without a ConcurrentModificationException. Adding the same handler twice keeps only one.
		this.handlers = Collections.newSetFromMap(new ConcurrentHashMap<>());
		this.readOnlyHandlers = Collections.unmodifiableCollection(this.handlers);

		// Async dispatch of the handlers is implemented using a queue and a single thread,
		// in order to guarantee that the events are dispatched in the order they are created
		// in the same thread.
		this.eventsQueue = new ConcurrentLinkedQueue<>();
		this.hasTask = new AtomicBoolean(false);
		this.executor =
			Executors.newSingleThreadExecutor(
				r -> {
					// The thread is a daemon, so a pending dispatch never keeps the JVM alive and
					// queued events may be lost at shutdown.
					final Thread t = new Thread(null, r, threadName);
					t.setDaemon(true);
					return t;
				});
	}

	/**
	 * @return the event handlers.
	 */
	protected Collection<H> getHandlers() {
		return this.readOnlyHandlers;
	}

	@Override
	public void addEventHandler(H handler) {
		handlers.add(handler);
	}

	@Override
	public void removeEventHandler(H handler) {
		// Removing a handler that is not registered is treated as an error rather than ignored.
		if (!handlers.remove(handler)) {
			throw new IxdaRoRuntimeException(
				"The handler " + handler + " is not registered in the list of handlers: " + handlers);
		}
	}

	@Override
	public void clearEventHandlers() {
		this.handlers.clear();
	}

	@Override
	public void dispatch(E event) {
		Objects.requireNonNull(event, "Cannot dispatch a null event.");

		// Events are dropped, not queued, while no handler is registered, so a handler added later
		// never sees them.
		if (this.handlers.isEmpty() || !isInterestedIn(event)) {
			// Exit early if no event handler or no interest in these events.
			return;
		}

		// Queue the event
		eventsQueue.offer(event);

		// If no task created, create one to dispatch events
		createDispatchTaskIfNeeded();
	}

	/**
	 * The supplier is only invoked when there are handlers, which avoids building events nobody
	 * will receive.
	 */
	@Override
	public final void dispatch(Supplier<E> eventSupplier) {
		if (!this.handlers.isEmpty()) {
			dispatch(eventSupplier.get());
		}
	}

	/**
	 * @return true if this dispatcher is interested in these events.
	 */
	protected abstract boolean isInterestedIn(E event);

	/**
	 * Creates a task to dispatch events if there is no existing one.
	 */
	private void createDispatchTaskIfNeeded() {
		// Abort early if there is no event to dispatch.
		if (eventsQueue.isEmpty()) {
			// Called again after every task finishes, so an empty queue here means there is
			// nothing left to drain.
			return;
		}

		// Check if there is already a task
		if (hasTask.compareAndSet(false, true)) {
			// Create a Runnable and submit
			executor.submit(() -> {
				try {
					E event;
					while ((event = eventsQueue.poll()) != null) {
						syncDispatch(event);
					}
				} finally {
					// The flag is cleared before the queue is checked again. An event offered
					// after the last poll but before this reset would otherwise stay queued with
					// no task to drain it.
					hasTask.set(false);
					createDispatchTaskIfNeeded();
				}
			});
		}
	}

	/**
	 * Performs a synchronous dispatch of an event to all handlers.
	 *
	 * @param event event to dispatch
	 */
	private void syncDispatch(E event) {
		// One failing handler is logged and does not stop the event reaching the others.
		for (final H handler : handlers) {
			try {
				dispatchToHandler(handler, event);
			} catch (Exception t) {
				onDispatchFailure(event, handler, t);
			}
		}
	}

	/**
	 * Dispatches an event to a handler.
	 *
	 * @param handler the handler
	 * @param event the event
	 */
	protected abstract void dispatchToHandler(H handler, E event);

	/**
	 * Default log method. This should avoid throwing any exception.
	 *
	 * @param event the event
	 * @param handler the handler which failed to process the event
	 * @param thrown the thrown exception
	 */
	private void onDispatchFailure(E event, H handler, Throwable thrown) {
		String str = null;

		try {
			// Formatting the event may itself throw. That failure is attached as suppressed, and
			// the message then omits the event text.
			str = Objects.toString(event);
		} catch (Exception toStrExc) {
			if (thrown != toStrExc) {
				thrown.addSuppressed(toStrExc);
			}
		}

		final String stringOrNull = str;

		// The message is built lazily, so it costs nothing when warnings are disabled.
		LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER))
			.atWarn()
			.setCause(thrown)
			.log(
				() ->
					"An error occurred during the dispatch of event "
						+ event.getClass().getSimpleName()
						+ ", for handler "
						+ handler
						+ "."
						+ (stringOrNull != null ? " Event was " + stringOrNull : ""));
	}
}
