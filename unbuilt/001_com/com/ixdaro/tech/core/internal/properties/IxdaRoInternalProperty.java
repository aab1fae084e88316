package com.ixdaro.tech.core.internal.properties;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.properties.IIxdaRoProperty;

import java.util.Arrays;

/**
 * INTERNAL PROGRAM FLAGS. Every key must contain the word {@code internal}.
 */
public enum IxdaRoInternalProperty implements IIxdaRoProperty {
    /**
     * A flag aimed at bypassing the user authentication of data nodes in the messenger.
     */
    MESSENGER_DATA_NODE_USER_AUTH_DISABLED(
            "ixdaro.internal.distribution.messenger.dataNodeUserAuth.disabled"),
    /**
     * Whether to publish copper elements at build time in deterministic order or not.
     */
    PUBLISH_COPPER_ELEMENTS_AT_BUILD_TIME_IN_DETERMINISTIC_ORDER(
            "ixdaro.internal.copper.publish.order.deterministic"),
    /**
     * Whether to enable lazy initialization of measure consolidation or not.
     */
    ENABLE_LAZY_MEASURE_CONSOLIDATION_INIT("ixdaro.internal.copper.lazyMeasureConsolidation.enabled"),
    /**
     * The number of threads to use for loading data from JDBC sources.
     */
    JDBC_SOURCE_THREAD_NUMBER("ixdaro.internal.data.loading.jdbc.threadsNumber"),
    /**
     * The default value for the query plan checks.
     */
    QUERY_PLAN_CHECKS_DEFAULT_VALUE("ixdaro.internal.activepivot.queryplanchecks.enabled"),
    /**
     * The maximum length of JSON string to buffer.
     */
    MAX_JSON_STRING_LENGTH("ixdaro.internal.serialization.maxJsonStringLength"),
    /**
     * Whether to use the selectivity-based ordering of query conditions or not.
     */
    SELECTIVITY_BASED_ORDER("ixdaro.internal.datastore.query.orderConditionsBySelectivity"),
    /**
     * Whether to allow cube restrictions on multiple levels or not.
     */
    ENABLE_MULTI_LEVEL_RESTRICTIONS("ixdaro.internal.cube.restriction.multiLevel"),
    /**
     * Fallback used by the arrow object reader.
     */
    ARROW_OBJECT_READER_FALLBACK("ixdaro.internal.arrow.object.reader.fallback"),
    /**
     * Internal flag aimed at overriding Databricks partner identifiers.
     */
    OVERRIDE_DATABRICKS_PARTNER_IDENTIFIERS("ixdaro.internal.databricks.partner.override"),
    /**
     * The key contains the word internal, so this constant passes the constructor check.
     */
    DISTRIBUTION_MIN_RUN_LENGTH_TO_COLLAPSE("ixdaro.internal.distribution.restriction.minRunLengthToCollapse");

    private final String key;

    /**
     * Runs for every constant while the enum class initializes, so a key without the word fails
     * the loading of the whole enum. The match is on whole dot-separated words: internalFoo does
     * not count.
     */
    IxdaRoInternalProperty(final String value) {
        // The regex [.] matches a literal dot.
        final String[] words = value.split("[.]");
        if (Arrays.stream(words).noneMatch(word -> word.equals("internal"))) {
            // The suggestion places internal after the first word. For example, ixdaro.data.x
            // gives ixdaro.internal.data.x. A key with no dot gives x.internal. with a
            // trailing dot.
            final String candidate =
                    words[0]
                            + ".internal"
                            + "."
                            + String.join(".", Arrays.copyOfRange(words, 1, words.length));
            throw new IxdaRoRuntimeException(
                    "Internal properties should contain the word 'internal', e.g. " + candidate);
        }
        this.key = value;
    }

    @Override
    public String getKey() {
        return this.key;
    }
}
