package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.internal.util.TruePredicate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An alternate hierarchy post processor that always loads all hierarchy cache.
 */
public class GlobalAlternateHierarchyPostProcessor extends AGlobalAlternateHierarchyPostProcessor {

  /** The key to use in the plugin catalog to plug this class. */
  public static final String PLUGIN_KEY = "Copper.GLOBAL_ALTERNATE_HIERARCHY_PP";

  /**
   * Cache of consolidation factors extracted from an alternate hierarchy, per post-processor name.
   *
   * <p>The outer {@code List} is indexed by the alternate hierarchy level: in the slicing case
   * index 0 is level 0, otherwise index 0 is level 1.
   *
   * @see #initConsolidationFactors(List, List, String)
   * @see #getConsolidationFactor(int, Object[])
   */
  private static final Map<String, List<Map<List<Object>, Integer>>>
      CONSOLIDATION_FACTORS_CACHE = new ConcurrentHashMap<>();

  /**
   * Cache of consolidation factors extracted from an alternate hierarchy.
   * Field injected on initialization from {@link #CONSOLIDATION_FACTORS_CACHE}.
   */
  private List<Map<List<Object>, Integer>> consolidationFactors;

  public GlobalAlternateHierarchyPostProcessor(
      String name, IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }

  @Override
  public void init(Properties properties) throws IxdaRoException {
    super.init(properties);

    final String hierarchyTable = (String) properties.get("HierarchyTable");
    final List<String> levelFields = (List<String>) properties.get("LevelFields");
    final List<String> consolidationFactorFields =
        (List<String>) properties.get("ConsolidationFactorFields");

    // Keyed by post-processor name only: a second instance with the same name reuses the first
    // factors even if its properties differ, until the cache is cleared.
    this.consolidationFactors =
        CONSOLIDATION_FACTORS_CACHE.computeIfAbsent(
            name, __ -> initConsolidationFactors(levelFields, consolidationFactorFields, hierarchyTable));
  }

  /** Retrieves the consolidation factors of all the members of the alternate hierarchy. */
  private List<Map<List<Object>, Integer>> initConsolidationFactors(
      final List<String> levelFields,
      final List<String> consolidationFactorFields,
      final String storeName) {

    // TruePredicate keeps every member, so the whole hierarchy is loaded at once.
    return retrieveConsolidationFactors(
        levelFields,
        consolidationFactorFields,
        storeName,
        this.alternateMapping,
        TruePredicate.get());
  }

  /**
   * Clears the factors of all instances; instances already initialised keep the list they were
   * given.
   */
  public static void clearConsolidationFactorsCache() {
    CONSOLIDATION_FACTORS_CACHE.clear();
  }

  /** Pick the precomputed consolidation factor associated to a hierarchy level and a member path. */
  @Override
  protected int getConsolidationFactor(int alternateHierarchyOrdinal, Object[] targetMemberPath) {

    if (slicing) {
      // With slicing, list index equals the level ordinal; a path absent from the map yields
      // factor 0.
      return consolidationFactors.get(alternateHierarchyOrdinal).getOrDefault(
              Arrays.asList(targetMemberPath), 0);
    } else {
      // Without slicing the list starts at level 1, so ordinal 1 reads index 0, and ordinal 0
      // would go out of bounds.
      return consolidationFactors.get(alternateHierarchyOrdinal - 1).getOrDefault(
              Arrays.asList(targetMemberPath), 0);
    }
  }
}
