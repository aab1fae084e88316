package com.ixdaro.tech.core.private_.properties;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.IIxdaRoPropertyResolver;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;

import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Checks the application properties.
 */
@RequiredArgsConstructor
public class IxdaRoPropertyChecker {

    /**
     * Logger used for the warnings together with OLD_LOGGER; LoggerSwitcher is given both and each
     * warning goes through it.
     */
    private static final Logger LOGGER = TechLoggerConstants.PROPERTY_LOGGER;

    private static final Logger OLD_LOGGER = Logger.getLogger(IxdaRoPropertyChecker.class.getName());

    private final IIxdaRoPropertyResolver resolver;

    /**
     * Checks all the legacy properties through the given resolver.
     * Fills a map with all the defined renamed and deprecated legacy properties, and returns it.
     * Also logs a warning for every legacy property that was not null.
     *
     * @return a map containing all defined properties supported by {@link IxdaRoProperty}
     * and their value.
     * @see IxdaRoProperty
     */
    public static Map<IxdaRoProperty, Object> checkAll(@NonNull IIxdaRoPropertyResolver resolver) {
        // EnumMap keyed by the new property, so when several legacy keys map to the same property,
        // the one fetched last overwrites earlier values.
        final Map<IxdaRoProperty, Object> properties = new EnumMap<>(IxdaRoProperty.class);
        // Renamed and deprecated entries both carry a current property, so only they can feed the
        // returned map.
        Stream.concat(RenamedIxdaRoProperty.values().stream(), DeprecatedIxdaRoProperty.values().stream())
                .forEach(legacyProps -> {
                    // A null value means the key is not set; nothing is logged or stored for it.
                    Object value = resolver.fetch(legacyProps);
                    if (value != null) {
                        // The message is passed as a supplier, so it is built only when the
                        // warning is actually emitted.
                        LoggerSwitcher.warning(OLD_LOGGER, LOGGER, legacyProps::warningMessage);
                        properties.put(legacyProps.asProperty(), value);
                    }
                });

        // Removed keys are only warned about: their asProperty throws
        // UnsupportedOperationException, so they must never reach the map.
        RemovedIxdaRoProperty.values().forEach(legacyProps -> {
            Object value = resolver.fetch(legacyProps);
            if (value != null) {
                LoggerSwitcher.warning(OLD_LOGGER, LOGGER, legacyProps::warningMessage);
            }
        });

        // Empty map when no legacy key is set; never null.
        return properties;
    }
}
