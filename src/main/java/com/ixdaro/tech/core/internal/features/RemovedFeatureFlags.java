/*
 * Warns about system properties named after feature flags that are no longer read. checkAll tests
 * a fixed set of property keys against the JVM system properties and logs one warning for each key
 * that is set. The class keeps no state beyond the constant set and the logger, so each call
 * repeats the same warnings.
 */
package com.ixdaro.tech.core.internal.features;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RemovedFeatureFlags {

  private static final Logger LOGGER = LoggerFactory.getLogger(TechLoggerConstants.FEATURE_LOGGER.getName());

  /**
   * Set.of rejects duplicates, so listing a key twice makes class initialisation fail. Its
   * iteration order is unspecified, so warnings may appear in any order.
   */
  private static final Set<String> REMOVED_FEATURE_FLAG_KEYS =
      Set.of(
          "ixdaro.feature.experimental.emulated_time_travel.enabled",
          "ixdaro.feature.experimental.aggregate_provider_optimizer.enabled",
          "ixdaro.feature.experimental.query_blocker.enabled",
          "ixdaro.feature.experimental.directquery_local_cache.enabled",
          "ixdaro.feature.experimental.dynamic_aggregate_provider.enabled",
          "ixdaro.feature.experimental.experimental_settings.enabled",
          "ixdaro.feature.experimental.throw_on_forced_postprocessor_distribution.enabled",
          "ixdaro.feature.experimental.atoti_runtime_extension_api.enabled",
          "ixdaro.feature.experimental.copper_in_distributed_cube.enabled",
          "ixdaro.feature.experimental.large_mdx_set_optimization.enabled",
          "ixdaro.feature.experimental.many_to_many.enabled",
          "ixdaro.feature.experimental.advanced_writing_operations.enabled",
          "ixdaro.feature.experimental.multiple_partial_providers.enabled",
          "ixdaro.feature.experimental.partial_aggregate_tables.enabled",
          "ixdaro.feature.experimental.experimental_generic_jdbc.enabled");

  private RemovedFeatureFlags() {}

  public static void checkAll() {
    REMOVED_FEATURE_FLAG_KEYS.forEach(
        key -> {
          // Any value counts, even false or empty, because only presence is tested.
          if (System.getProperty(key) != null) {
            // The supplier builds the message only when warn logging is enabled for this logger.
            LOGGER.atWarn().log(() -> warningMessage(key));
          }
        });
  }

  private static String warningMessage(String key) {
    return "Feature flag property '"
        + key
        + "' has been removed and no longer has any effect. Check the changelog to see what to do"
        + " instead.";
  }
}
