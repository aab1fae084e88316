package com.ixdaro.tech.observability.api.health;

import com.ixdaro.tech.observability.internal.health.TagAcceptor;

import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import java.util.logging.Level;

/**
 * Service that checks if the incoming tags should be dispatched to the registered {@link
 * IHealthEventHandler}.
 */
public interface ITagAcceptor {

	/**
	 * Builds a {@link ITagAcceptor}.
	 *
	 * @param acceptedTags a map of accepted tags with their level
	 * @param acceptedWildcards a map of accepted wildcard tags with their level
	 * @param defaultLevel the default level, used if none of the above apply
	 * @return the built {@link ITagAcceptor}
	 */
	static ITagAcceptor create(
			final Map<Set<String>, Level> acceptedTags,
			final Map<Set<String>, Level> acceptedWildcards,
			final Level defaultLevel) {
		// Tags found in neither map fall back to defaultLevel.
		return TagAcceptor.create(acceptedTags, acceptedWildcards, defaultLevel);
	}

	/**
	 * Returns the minimum {@link Level} of the allowed tags. If all tags are rejected by this {@link
	 * ITagAcceptor}, then this method should return {@code null}.
	 *
	 * @return the minimum {@link Level} of the allowed tags
	 */
	@Nullable
	Level getMinimumLevel();

	/**
	 * Return {@code true} if the given tagset is accepted, {@code false} if it should be rejected.
	 *
	 * @param level the {@link Level} of the event to accept or reject
	 * @param tagSet describing the incoming event
	 * @return {@code true} if the given tagset is accepted, {@code false} if it should be rejected.
	 */
	boolean isInterestedIn(Level level, Set<String> tagSet);
}
