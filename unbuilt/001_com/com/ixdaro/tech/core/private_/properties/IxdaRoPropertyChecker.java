package com.ixdaro.tech.core.private_.properties;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.IIxdaRoPropertyResolver;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs warning about renamed, deprecated or removed properties.
 *
 * <p>This class is responsible for checking all the {@link ILegacyIxdaRoProperty} and whether
 * they are in the given {@link IIxdaRoPropertyResolver}.
 */
public class IxdaRoPropertyChecker {

	/**
	 * Both loggers are passed to LoggerSwitcher so each warning goes through whichever one it
	 * selects, this constant being the primary.
	 */
	private static final Logger LOGGER = TechLoggerConstants.PROPERTY_LOGGER;
	private static final Logger OLD_LOGGER = LoggerFactory.getLogger(IxdaRoPropertyChecker.class);

	private IxdaRoPropertyChecker() {}

	/**
	 * Checks all the {@link ILegacyIxdaRoProperty}. Log a warning for all the ones that are
	 * present in the given {@link IIxdaRoPropertyResolver}.
	 *
	 * @param resolver the properties
	 * @return a new {@link Map} but with the renamed properties where the keys have been replaced
	 *     with the corresponding new ones.
	 */
	public static Map<IxdaRoProperty, Object> checkAll(
			@NonNull final IIxdaRoPropertyResolver resolver) {
		// An EnumMap keeps at most one value per new property, so when two old keys map to the
		// same property the later one fetched replaces the earlier.
		final Map<IxdaRoProperty, Object> map = new EnumMap<>(IxdaRoProperty.class);
		// Renamed and deprecated entries both carry a replacement property, which is why only they
		// feed the returned map.
		Stream.concat(RenamedIxdaRoProperty.values().stream(),
						DeprecatedIxdaRoProperty.values().stream())
				.forEach(legacyProps -> {
					// A null value means the key is not set, so nothing is logged and nothing is
					// added.
					final Object value = resolver.fetch(legacyProps);
					if (value != null) {
						LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER)).atWarn().log(legacyProps::warningMessage);
						map.put(legacyProps.asProperty(), value);
					}
				});
		// Removed keys have no replacement and asProperty throws, so this loop only logs and never
		// touches the map.
		RemovedIxdaRoProperty.values().forEach(legacyProps -> {
			final Object value = resolver.fetch(legacyProps);
			if (value != null) {
				LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER)).atWarn().log(legacyProps::warningMessage);
			}
		});
		// Empty when no legacy key is set; the resolver itself is never modified.
		return map;
	}
}
