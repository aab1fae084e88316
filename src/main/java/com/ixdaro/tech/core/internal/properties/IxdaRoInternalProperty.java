package com.ixdaro.tech.core.internal.properties;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.properties.IIxdaRoProperty;

import java.util.Arrays;

/** Enum holding the keys of the properties used internally. */
public enum IxdaRoInternalProperty implements IIxdaRoProperty {
  /** Disables the authentication of the user on the data node. */
  MESSENGER_DATA_NODE_USER_AUTH_DISABLED(
      "ixdaro.internal.distribution.messenger.dataNodeUserAuth.disabled"),

  /** Whether Copper elements are published at build time in a deterministic order. */
  PUBLISH_COPPER_ELEMENTS_AT_BUILD_TIME_IN_DETERMINISTIC_ORDER(
      "ixdaro.internal.copper.publish.order.deterministic"),

  /** Enables the lazy initialization of the measure consolidation. */
  ENABLE_LAZY_MEASURE_CONSOLIDATION_INIT(
      "ixdaro.internal.copper.lazyMeasureConsolidation.enabled"),
  /** Used to configure the number of threads of the JDBC source. */
  JDBC_SOURCE_THREAD_NUMBER("ixdaro.internal.data.loading.jdbc.threadsNumber"),
  /** Sets a limit to the number of characters that a JSON string can have. */
  MAX_JSON_STRING_LENGTH("ixdaro.internal.serialization.maxJsonStringLength"),
  /** Selectivity based ordering of where conditions. */
  SELECTIVITY_BASED_ORDER("ixdaro.internal.datastore.query.orderConditionsBySelectivity"),
  /** Internal flag aimed at overriding Databricks partner identifiers. */
  OVERRIDE_DATABRICKS_PARTNER_IDENTIFIERS("ixdaro.internal.databricks.partner.override");

  private final String key;

  IxdaRoInternalProperty(final String value) {
    // Splitting on a literal dot, so a key needs no regex escaping.
    final String[] words = value.split("[.]");
    // Enforces that every key has an "internal" segment; a key without one fails when the enum
    // class is initialized.
    if (Arrays.stream(words).noneMatch(word -> word.equals("internal"))) {
      // Example: "ixdaro.data.x" suggests "ixdaro.internal.data.x" in the error message.
      final String candidate =
          words[0] + ".internal." + String.join(".", Arrays.copyOfRange(words, 1, words.length));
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
