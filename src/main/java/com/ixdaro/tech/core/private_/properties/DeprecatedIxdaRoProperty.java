/*
 * Wraps each current IxdaRoProperty listed in DEPRECATED_PROPERTIES as a legacy property whose
 * lookup key is its own current key. The property checker fetches it by that key, warns when it is
 * set, and stores the value under that same property.
 */
package com.ixdaro.tech.core.private_.properties;

import com.ixdaro.tech.core.api.properties.IxdaRoProperty;

import java.util.Collection;
import java.util.Set;

import lombok.RequiredArgsConstructor;

/**
 * Legacy property wrapping an IxdaRo property that has been declared deprecated.
 */
@RequiredArgsConstructor(access = lombok.AccessLevel.PRIVATE)
public class DeprecatedIxdaRoProperty implements ILegacyIxdaRoProperty {

    /**
     * Set.of throws at class load on a duplicate or null element. Its iteration order, which
     * values() follows, is unspecified.
     */
    public static final Set<IxdaRoProperty> DEPRECATED_PROPERTIES =
            Set.of(IxdaRoProperty.LARGE_MDX_SET_OPTIMIZATION,
                    IxdaRoProperty.ENABLE_MMAP_TRACKING_PROPERTY,
                    IxdaRoProperty.START_ON_INIT_PROPERTY,
                    IxdaRoProperty.SAMPLING_PERCENT_PROPERTY,
                    IxdaRoProperty.MAX_STACKTRACE_DEPTH_PROPERTY,
                    IxdaRoProperty.CONTENT_SERVICE_NAME_GENERATOR_DEFAULT_SIZE,
                    IxdaRoProperty.CSV_PARSING_REPORT_MAX_ANOMALIES,
                    IxdaRoProperty.PARSING_REPORT_ENABLED);

    private final IxdaRoProperty property;

    /**
     * @return the list of all deprecated properties
     */
    public static Collection<DeprecatedIxdaRoProperty> values() {
        // Builds fresh wrappers on each call; with the constructor private, this is the only way
        // to create instances.
        return DEPRECATED_PROPERTIES.stream().map(DeprecatedIxdaRoProperty::new).toList();
    }

    @Override
    public String getKey() {
        return property.getKey();
    }

    @Override
    public String warningMessage() {
        return "IxdaRo Property '" + this.getKey() + "' has been deprecated. Check the changelog to see what to do instead.";
    }

    @Override
    public IxdaRoProperty asProperty() {
        return property;
    }

}
