package com.ixdaro.tech.core.internal.features;

import com.ixdaro.tech.core.api.exceptions.service.ForbiddenAccessException;

import java.util.Map;

/** Utility class to check if an experimental functionality is activated or not. */
public class FeatureFlagUtils {

  /**
   * List of features protected by the experimental flag.
   *
   * <p>Public features are mentioned in client product documentation.
   */
  public enum Features {

    // SEAR FEATURES
    /**
     * Feature related to the FP&A mode. A Branch Version (origin of the Transaction) is chosen
     * while executing graph operations.
     */
    FPNA_MODE,
    /** Feature related to the ability to cache intermediate measures. */
    CACHE_INTERMEDIATE_MEASURES,
    /** Feature related to the schema alteration. */
    SCHEMA_ALTERATION,

    // FEATURES
    /** Feature need to activate experimental Copper engine in Atoti UI. */
    EXPERIMENTAL_COPPER(/* public */ true),
    /** Feature need to activate experimental Copper engine for Join in Atoti UI. */
    FAST_COPPER_JOIN(/* public */ true),
    /** Feature to enable the mdxUpdatable cell property used in FPNA. */
    MDX_UPDATEABLE_CELL_PROPERTY,
    /** Feature related to the ability to change the type of measure. */
    ALLOW_CHANGE_MEASURE_TYPE,
    /** Feature related to the ability to store all versions in alterable transaction */
    KEEP_ALL_VERSIONS_IN_ALTERABLE_TRANSACTION(/* public */ false),
    /** Feature related to the ability to restrict eagerly datastore initialization */
    NEW_CUBE_RESTRICTION(/* public */ false),
    DISABLE_AGGREGATE_RESULTS_DISCARD(/* public */ true),

    ADVANCED_DATASTORE_TRANSACTION_MANAGER_OPERATIONS(/* public */ true),

    /**
     * Enable member properties in fpna restitution commands of type `GET_DIMENSIONS`,
     * `GET_HIERARCHY`, `GET_LEVEL` in the REST API
     */
    DISTRIBUTED_MEMBER_PROPERTIES(/* public */ false),
    STORE_LOOKUP_SINGLE_VALUE_AGGREGATION_FUNCTION(true),

    /** As a contributor, I would like to have an easy way to flag features only for Foundry. */
    FOUNDRY(/* public */ false),

    /** Feature related to handling @internal QueryCanBeComputed. */
    DYNAMIC_MEASURES(/* public */ false),

    DYNAMIC_AGGREGATE_PROVIDER,
    QUERY_BLOCKER,
    AGGREGATE_PROVIDER_OPTIMIZER,
    MULTIPLE_PARTIAL_PROVIDERS,
    ;

    /**
     * Dependencies between flags: when the key feature is enabled, the value feature is enabled
     * too. WARNING : do not create dependencies cycle !
     */
    private static final Map<Features, Features> LINKED_FEATURES =
        Map.of(FAST_COPPER_JOIN, NEW_CUBE_RESTRICTION);

    /** features specified as public will be mentioned in our product documentation */
    private final boolean isPublic;

    /**
     * Internal (and non-public) constructor: there is no need to register features as non-public
     * for it to be internal
     */
    Features() {
      // Features without an argument are non-public, so ensureFeatureEnabled does not name their
      // property.
      this(/* public */ false);
    }

    /**
     * @param isPublic flags only relevant to our client should be marked as public (and detailed in
     *     customer facing documentation)
     */
    Features(final boolean isPublic) {
      this.isPublic = isPublic;
    }

    public boolean isEnabled() {
      // A feature counts as enabled when any feature linked to it is enabled. The check recurses
      // through the links, so a cycle in LINKED_FEATURES would overflow the stack.
      for (Map.Entry<Features, Features> entry : LINKED_FEATURES.entrySet()) {
        if (entry.getValue() == this && entry.getKey().isEnabled()) {
          return true;
        }
      }

      // The value comes from a JVM system property that must be exactly "true", ignoring case; it
      // is read on every call, so changes take effect at runtime.
      return Boolean.getBoolean(toProperty());
    }

    public boolean isDisabled() {
      return !isEnabled();
    }

    public String toProperty() {
      // Example: FAST_COPPER_JOIN becomes
      // ixdaro.feature.experimental.fast_copper_join.enabled. toLowerCase uses the default
      // locale, which can change letters under some locales.
      return "ixdaro.feature.experimental." + name().toLowerCase() + ".enabled";
    }
  }

  /**
   * Checks if the feature is activated, throw an error otherwise.
   *
   * @param feature The feature to check
   */
  public static void ensureFeatureEnabled(final Features feature) {
    if (feature.isDisabled()) {
      String msg = "This feature is experimental and is disabled: '" + feature.name() + "'.";
      // The property name is shown only for public features, so internal flags are not advertised
      // in the error.
      if (feature.isPublic) {
        msg += " Use the '" + feature.toProperty() + "' to enable it.";
      }
      throw new ForbiddenAccessException(msg);
    }
  }
}
