package com.ixdaro.tech.observability.api.health;

import com.ixdaro.tech.core.api.registry.Registry;

import java.util.Set;
import java.util.function.Supplier;

import java.util.logging.Level;

/**
 * A {@link IHealthEventDispatcher} is responsible to propagate {@link IHealthEvent events}
 * and to notify {@link IHealthEventHandler}.
 */
public interface IHealthEventDispatcher {

	/** The unique {@link IHealthEventDispatcher} for this process. */
	IHealthEventDispatcher INSTANCE = Registry.create(IHealthEventDispatcher.class);

	/**
	 * Pass an event to the {@link #INSTANCE singleton} {@link IHealthEventDispatcher}, creating it
	 * only if the dispatcher is interested in it.
	 *
	 * @param level the level of the event
	 * @param tags the tags of the event
	 * @param eventSupplier the supplier creating the event
	 */
	static void onEvent(Level level, Set<String> tags, Supplier<IHealthEvent> eventSupplier) {
		// The interest test comes first so that costly events are never built when nobody listens
		// at this level and with these tags.
		if (INSTANCE.isInterestedIn(level, tags)) {
			final IHealthEvent event = eventSupplier.get();
			// With assertions on, these catch an event whose level or tags differ from those used
			// for filtering, which would make the filter decision wrong for it.
			assert event.getLevel().equals(level) : event.getLevel() + " " + level;
			assert event.getTags().equals(tags) : event.getTags() + " " + tags;
			onEvent(event);
		}
	}

	/**
	 * Pass an event to the {@link #INSTANCE singleton} {@link IHealthEventDispatcher}.
	 *
	 * @param e the event to dispatch
	 */
	static void onEvent(final IHealthEvent e) {
		// All static helpers delegate to the single process-wide instance created by the Registry;
		// handlers registered here affect every caller.
		INSTANCE.dispatch(e);
	}

	/**
	 * Register a {@link IHealthEventHandler} to the {@link #INSTANCE singleton}
	 * {@link IHealthEventDispatcher}. Optional operation, no-op is allowed.
	 *
	 * @param handler the handler to register
	 */
	static void addHandler(final IHealthEventHandler handler) {
		// The dispatcher may ignore this call, so callers cannot rely on the handler being
		// registered afterwards.
		INSTANCE.addEventHandler(handler);
	}

	/**
	 * Unregister a {@link IHealthEventHandler} from the {@link #INSTANCE singleton}
	 * {@link IHealthEventDispatcher}. Optional operation, no-op is allowed.
	 *
	 * @param handler the handler to unregister
	 */
	static void removeHandler(final IHealthEventHandler handler) {
		INSTANCE.removeEventHandler(handler);
	}

	/**
	 * Clear all {@link IHealthEventHandler} of the {@link #INSTANCE singleton}
	 * {@link IHealthEventDispatcher}. Optional operation, no-op is allowed.
	 */
	static void clearHandlers() {
		INSTANCE.clearEventHandlers();
	}

	/**
	 * Register a {@link IHealthEventHandler} to this {@link IHealthEventDispatcher}. Optional
	 * operation, no-op is allowed.
	 *
	 * @param handler the handler to register
	 */
	void addEventHandler(final IHealthEventHandler handler);

	/**
	 * Unregister a {@link IHealthEventHandler} to this {@link IHealthEventDispatcher}. Optional
	 * operation, no-op is allowed.
	 *
	 * @param handler the handler to unregister
	 */
	void removeEventHandler(final IHealthEventHandler handler);

	/**
	 * Clear all {@link IHealthEventHandler} to this {@link IHealthEventDispatcher}. Optional
	 * operation, no-op is allowed.
	 */
	void clearEventHandlers();

	/**
	 * Return {@code true} if this dispatcher cares about events with the given level.
	 *
	 * @param level the level of the event
	 * @param tags the tags of the event
	 * @return {@code true} if this dispatcher cares about events with the given level.
	 */
	boolean isInterestedIn(final Level level, final Set<String> tags);

	/**
	 * Propagate to all registered {@link IHealthEventHandler}.
	 *
	 * @param event the event to propagate
	 */
	void dispatch(final IHealthEvent event);
}
