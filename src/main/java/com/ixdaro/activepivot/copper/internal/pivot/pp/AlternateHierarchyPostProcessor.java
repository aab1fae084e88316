/*
 * Computes consolidation factors for an alternate hierarchy and serves them by target member path.
 * On init, the factors are loaded once per definition through a static cache keyed on the
 * post-processor name, hierarchy table, level fields and factor fields. getConsolidationFactor
 * then looks them up by hierarchy ordinal and member path.
 */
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
 * An alternate hierarchy post-processor which takes the consolidation factors into account.
 */
public final class AlternateHierarchyPostProcessor extends AAlternateHierarchyPostProcessor {

  public static final String PLUGIN_KEY = "Copper.ALTERNATE_HIERARCHY_PP";

  /**
   * Keyed by post-processor name, hierarchy table, level fields and consolidation factor fields,
   * and shared across instances with the same definition until clearConsolidationFactorsCache
   * runs.
   */
  private static final Map<List<Object>, List<Map<List<Object>, Integer>>> CONSOLIDATION_FACTORS_CACHE =
      new ConcurrentHashMap<>();

  /**
   * One map per alternate hierarchy, from member path as a list to its factor; the same list is
   * shared with every instance holding the same cache key.
   */
  private List<Map<List<Object>, Integer>> consolidationFactors;

  /**
   * Constructor.
   *
   * @param name Name of the post-processor
   * @param creationContext The creation context of the post-processor
   */
  public AlternateHierarchyPostProcessor(String name, IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }

  @Override
  public void init(Properties properties) throws IxdaRoException {
    // Runs before the cache lookup, which passes the inherited alternateMapping to
    // retrieveConsolidationFactors.
    super.init(properties);

    final String hierarchyTable = (String) properties.get("HierarchyTable");
    final List<String> levelFields = (List<String>) properties.get("LevelFields");
    final List<String> consolidationFactorFields =
        (List<String>) properties.get("ConsolidationFactorFields");

    // computeIfAbsent loads the factors only for a key not yet present; the key lists compare by
    // content, so two instances with an equal name and equal properties reuse one list.
    this.consolidationFactors =
      CONSOLIDATION_FACTORS_CACHE.computeIfAbsent(
        Arrays.asList(name, hierarchyTable, levelFields, consolidationFactorFields),
        __ ->
          initConsolidationFactors(
            levelFields, consolidationFactorFields, hierarchyTable
          )
      );
  }

  private List<Map<List<Object>, Integer>> initConsolidationFactors(
    List<String> levelFields,
    List<String> consolidationFactorFields,
    String storeName
  ) {
    return retrieveConsolidationFactors(
     levelFields,
     consolidationFactorFields,
     storeName,
     alternateMapping,
     TruePredicate.get()
    );
  }

  /**
   * Empties the cache so that the next init reloads the factors; instances already initialized
   * keep the list they obtained.
   */
  public static void clearConsolidationFactorsCache() {
    CONSOLIDATION_FACTORS_CACHE.clear();
  }

  @Override
  protected int getConsolidationFactor(int alternateHierarchyOrdinal, Object[] targetMemberPath) {
    // Without slicing the list index is the ordinal minus one, so ordinal 2 reads entry 1; with
    // slicing the ordinal is used as is. A path absent from the map gives 0.
    if (slicing) {
      return consolidationFactors
          .get(alternateHierarchyOrdinal)
          .getOrDefault(Arrays.asList(targetMemberPath), 0);
    }
    return consolidationFactors
        .get(alternateHierarchyOrdinal - 1)
        .getOrDefault(Arrays.asList(targetMemberPath), 0);
  }
}
