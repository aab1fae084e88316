/*
 * Represents removed property keys, held as plain strings because they have no IxdaRoProperty
 * counterpart. values() wraps each key from REMOVED_PROPERTY_KEYS in an instance. The property
 * checker fetches each instance through the resolver and, when a value is present, only logs
 * warningMessage; it never calls asProperty, so no value is carried forward.
 */
package com.ixdaro.tech.core.private_.properties;

import com.ixdaro.tech.core.api.properties.IxdaRoProperty;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Removed IxdaRo system properties.
 * These system properties have no replacement.
 */
@AllArgsConstructor(access = lombok.AccessLevel.PRIVATE)
public class RemovedIxdaRoProperty implements ILegacyIxdaRoProperty {

    /**
     * Keys of the removed IxdaRo system properties.
     */
    private static final Set<String> REMOVED_PROPERTY_KEYS = Set.of(
            "ixdaro.test.internal.1",
            "ixdaro.mdx.plan.timeout",
            "ixdaro.copper.measure.niceDefaultName",
            "ixdaro.copper.measure.enforceName",
            "ixdaro.arrow.batchsize",
            "qfs.contentServer.ui",
            "qfs.server.namespace.parent",
            "PROVIDER_WITH_FILTER_HACK",
            "ixdaro.directquery.autoAdaptiveJit",
            "ixdaro.directquery.cubeFeedingTimeoutInSeconds",
            "ixdaro.directquery.remoteQueryTimeoutLimit",
            "com.ixdaro.directquery.cubeFeedingTimeoutInSeconds",
            "ixdaro.directquery.enableAutoVectorizer",
            "ixdaro.directquery.autoVectorizerDelimiter",
            "ixdaro.directquery.autoVectorizerThreshold",
            "ixdaro.directquery.subQueryLimit",
            "ixdaro.directquery.GetByKeyBehavior",
            "ixdaro.distribution.endpoint",
            "ixdaro.distribution.port",
            "ixdaro.distribution.endpoint.suffix",
            "ixdaro.distribution.endpoint.port",
            "ixdaro.directquery.snowflake.maxresultsetsize",
            "com.ixdaro.directquery.snowflake.maxresultsetsize",
            "ixdaro.mdx.result.aggresiveAxisPositionLimitCheck"
    );

    /**
     * The raw key looked up through the resolver; the getKey that Lombok generates serves as the
     * interface's key accessor.
     */
    @Getter
    private final String key;

    /**
     * Maps the keys of {@link RemovedIxdaRoProperty#REMOVED_PROPERTY_KEYS} to {@link RemovedIxdaRoProperty} instances.
     *
     * @return list of the removed properties in IxdaRo
     */
    public static List<? extends ILegacyIxdaRoProperty> values() {
        // Set.of rejects duplicate keys when the class loads, and its unspecified iteration order
        // sets the order of this unmodifiable list.
        return REMOVED_PROPERTY_KEYS.stream().map(RemovedIxdaRoProperty::new).toList();
    }

    @Override
    public String warningMessage() {
        return "IxdaRo Property '" + this.getKey() + "' has been removed. Check the changelog to see what to do instead.";
    }

    @Override
    public IxdaRoProperty asProperty() {
        // A removed key maps to no current property, so any caller asking for one fails here; the
        // checker's separate loop for removed entries does not call this.
        throw new UnsupportedOperationException();
    }
}
