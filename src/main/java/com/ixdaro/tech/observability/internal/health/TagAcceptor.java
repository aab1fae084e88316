package com.ixdaro.tech.observability.internal.health;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;
import com.ixdaro.tech.observability.api.health.ITagAcceptor;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.util.logging.Level;

/** Default implementation of {@link ITagAcceptor} */
public final class TagAcceptor implements ITagAcceptor {

	private static final Logger LOGGER = LoggerFactory.getLogger(TechLoggerConstants.OBSERVABILITY_LOGGER.getName());
	private static final Logger OLD_LOGGER = LoggerFactory.getLogger(TagAcceptor.class.getName());

	/** Default Tag acceptor from system properties. */
	public static final ITagAcceptor SYSTEM_PROP_TAG_ACCEPTOR = createDefaultTagAcceptor();

	/** The set of tags from explicitely given specifications: if a message matches, it is accepted */
	private final Map<Set<String>, Level> acceptedTags;
	/** The set of tags from wildcard specifications */
	private final Map<Set<String>, Level> acceptedWildcards;
	/** Any message not matching a specification will be accepted if the log level is high enough. */
	private final @Nullable Level defaultLevel;
	/**
	 * The lowest level accepted by any of the specifications. Messages below this level are never
	 * accepted.
	 */
	@Getter
	private final @Nullable Level minimumLevel;

	private static ITagAcceptor createDefaultTagAcceptor() {
		try {
			return createFromSystemProperties();
		} catch (final RuntimeException e) {
			// The exception is rethrown after logging, so a bad property makes class
			// initialisation of TagAcceptor fail.
			LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER))
					.atWarn()
					.setCause(e)
					.log(() -> "Failed to parse System properties for the TagAcceptor.");
			throw e;
		}
	}

	private TagAcceptor(
			final Map<Set<String>, Level> acceptedTags,
			final Map<Set<String>, Level> acceptedWildcards,
			final @Nullable Level defaultLevel) {
		this.acceptedTags = Objects.requireNonNull(acceptedTags);
		this.acceptedWildcards = Objects.requireNonNull(acceptedWildcards);
		this.defaultLevel = defaultLevel;
		final var minAcceptedTags =
				acceptedTags.values().stream().filter(Objects::nonNull).min(Comparator.comparingInt(Level::intValue));
		final var minAcceptedWildcards =
				acceptedWildcards.values().stream().filter(Objects::nonNull).min(Comparator.comparingInt(Level::intValue));
		// Lowest non-null threshold across both maps and the default level.
		// OFF entries are skipped because they accept nothing.
		this.minimumLevel = Stream.of(minAcceptedTags, minAcceptedWildcards, Optional.ofNullable(defaultLevel))
				.filter(Optional::isPresent)
				.map(Optional::orElseThrow)
				.min(Comparator.comparingInt(Level::intValue))
				.orElse(defaultLevel);
	}

	/**
	 * Creates a tag acceptor fixing logging capabilities of several tags
	 *
	 * @param acceptedTags set of tags that should be logged associated to a minimum level of log
	 * @param acceptedWildcards set of tags that start with these tags should be logged associated to
	 *     a minimum level of log
	 * @param defaultLevel minimum level to apply by default for messages matching no specification
	 */
	public static TagAcceptor create(
			final Map<Set<String>, Level> acceptedTags,
			final Map<Set<String>, Level> acceptedWildcards,
			final Level defaultLevel) {
		return new TagAcceptor(acceptedTags, acceptedWildcards, defaultLevel);
	}

	private static TagAcceptor createFromSystemProperties() {
		final String specification = PropertyRegistry.getString(IxdaRoProperty.HEALTH_TAGS_PROPERTY);
		// With no property set, everything at INFO or above is accepted.
		if (specification == null) {
			return create(Collections.emptyMap(), Collections.emptyMap(), Level.INFO);
		}
		return createFromStringSpecification(specification);
	}

	/**
	 * Parse a specification of the (tag,log level) that IxdaRo should log generating a specific
	 * instance of {@link TagAcceptor}. Here is an example of valid specification. {@code
	 * synchronization.internal+balancer+start*=FINE,disable=WARNING,synchronization.internal+balancer+status*=INFO}
	 * Another example with wildcards (and unrelated MDMs) {@code
	 * core.internal+contribution*=FINEST,disable=WARNING,synchronization.internal*=FINE} WARNING: when
	 * using wildcards at the end, we will look first for the exact tag, and then the tag+wildcard
	 * instances. For instance, {@code core.internal+contribution+marshalling*=INFO,core.internal+contribution*=FINE}
	 * will set the marshalling tag to INFO, while fallback with FINE for the specific {@code
	 * core.internal+contribution} tag, and other with more tags except marshaling (like {@code
	 * core.internal+contribution+queue*}.
	 *
	 * @param specification string containing the (tag,level) specification.
	 * @return a TagAcceptor that logs all logs above a certain level and for a set of tags provided by
	 *     the specification.
	 * @see TagAcceptor
	 */
	public static TagAcceptor createFromStringSpecification(final String specification) {
		// Entries are comma separated; later entries with the same tag set overwrite earlier ones,
		// and the last all, * or disable entry decides the default.
		final String[] logSettingsStrings = specification.split(Pattern.quote(","));
		Level defaultLevel = Level.INFO;
		final Map<Set<String>, Level> acceptedTags = new HashMap<>();
		final Map<Set<String>, Level> acceptedWildcards = new HashMap<>();
		for (final String logSettingsString : logSettingsStrings) {
			final String[] tagsToLevel = logSettingsString.split(Pattern.quote("="));
			// An entry without exactly one "=" gets INFO, so "a+b" alone means INFO and "a=b=c"
			// also falls back to INFO.
			final Level level = tagsToLevel.length == 2 ? parseLevel(tagsToLevel[1]) : Level.INFO;
			if ("all".equals(tagsToLevel[0]) || "*".equals(tagsToLevel[0])) {
				defaultLevel = level;
			} else if ("disable".equals(tagsToLevel[0])) {
				defaultLevel = null;
			} else {
				final String[] tags = tagsToLevel[0].split(Pattern.quote("+"));
				// Only a trailing "*" makes a wildcard; the star is stripped from the last tag, so
				// "x+y*" becomes the set {x, y}.
				if (tagsToLevel[0].endsWith("*")) {
					final String lastTag = tags[tags.length - 1];
					// A last tag that is just "*" would leave an empty tag, so at least one
					// character must precede the star.
					if (lastTag.length() < 2) {
						throw new IllegalArgumentException("Invalid wildcard character for tags: " + tagsToLevel[0]);
					}
					tags[tags.length - 1] = lastTag.substring(0, lastTag.length() - 1);
					acceptedWildcards.put(ArrayUtil.mutableSet(tags), level);
				} else {
					acceptedTags.put(ArrayUtil.mutableSet(tags), level);
				}
			}
		}
		return TagAcceptor.create(acceptedTags, acceptedWildcards, defaultLevel);
	}

	/**
	 * Transforms a string level {@code String} into a {@link Level}
	 *
	 * @param levelName name of the level (case insensitive). Can be one of {@code FINEST}, {@code
	 *     FINER}, {@code FINE}, {@code INFO}, {@code WARNING}, {@code SEVERE} or {@code OFF}, the
	 *     latter meaning no logging at all.
	 * @return {@link Level} corresponding to the given string
	 * @throws IllegalArgumentException if the level name is unknown.
	 */
	private static @Nullable Level parseLevel(final String levelName) {

		// toUpperCase uses the default locale, so case folding of the level name follows it.
		return switch (levelName.toUpperCase()) {
			case "OFF" -> null;
			case "SEVERE" -> Level.SEVERE;
			case "WARNING" -> Level.WARNING;
			case "INFO" -> Level.INFO;
			case "FINE" -> Level.FINE;
			case "FINER" -> Level.FINER;
			case "FINEST" -> Level.FINEST;
			default -> throw new IllegalArgumentException("Unknown level: " + levelName);
		};
	}

	@Override
	public boolean isInterestedIn(final Level level, final Set<String> tags) {
		// A null minimumLevel means every specification and the default are OFF, so nothing can
		// pass; the early exit also skips the map lookups for the common low-level case.
		if (minimumLevel == null || level.intValue() < effective(minimumLevel)) {
			return false;
		}
		// An exact tag set wins over any wildcard, even one with a lower threshold; the set must
		// be equal, not a superset.
		if (acceptedTags.containsKey(tags)) {
			return level.intValue() >= effective(acceptedTags.get(tags));
		}
		// Wildcards match when the message tags contain every tag of the wildcard set, and when
		// several match the strictest threshold wins. Example: wildcards {a}=DEBUG and {a,b}=INFO
		// with tags {a,b,c} give INFO.
		final OptionalInt highestMatchingWildcard = acceptedWildcards.entrySet().stream()
				.filter(wildcard -> tags.containsAll(wildcard.getKey()))
				.mapToInt(wildcard -> effective(wildcard.getValue()))
				.max();
		// Falls back to the default only when no wildcard matched; a null default (disable or OFF)
		// yields MAX_VALUE and rejects everything.
		final int threshold = highestMatchingWildcard.orElseGet(() -> effective(defaultLevel));
		return level.intValue() >= threshold;
	}

	/** A {@code null} level (OFF) accepts nothing. */
	private static int effective(final Level level) {
		// MAX_VALUE is above every Level.intValue(), so a null level rejects every message.
		return level == null ? Integer.MAX_VALUE : level.intValue();
	}
}
