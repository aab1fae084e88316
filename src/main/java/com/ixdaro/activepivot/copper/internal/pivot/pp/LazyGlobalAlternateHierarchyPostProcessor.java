package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.IAlternateMappingFeeder;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;

/**
 * An alternate hierarchy post processor that lazily fetches datastore to only consider relevant portions.
 *
 * <p>Only consider the existing members of the first generation hierarchy level on the current sliced member.
 */
public class LazyGlobalAlternateHierarchyPostProcessor extends AGlobalAlternateHierarchyPostProcessor {

  /** The key to use in the plugin catalog to plug this class. */
  public static final String PLUGIN_KEY = "Copper.GLOBAL_ALTERNATE_HIERARCHY_PP_LAZY";

  /**
   * Stays null until init runs; getConsolidationFactor refuses to run before that.
   */
  @Nullable private ConsolidationFactorsCache consolidationFactorCache = null;

  public LazyGlobalAlternateHierarchyPostProcessor(
      String name, IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }

  /**
   * Consolidation factors are fetched lazily, per member of the first generation level.
   */
  @Override
  protected int getConsolidationFactor(int levelOrdinal, Object[] targetMemberPath) {
    if (consolidationFactorCache == null) {
      throw new IllegalStateException("The post processor was not properly initialized.");
    }
    return consolidationFactorCache.getConsolidationFactor(levelOrdinal, targetMemberPath);
  }

  @Override
  public void init(final Properties properties) throws IxdaRoException {
    super.init(properties);

    final String storeName = properties.getProperty("HierarchyTable");
    final List<String> levelFields = (List<String>) properties.get("LevelFields");
    final List<String> consolidationFactorFields =
            (List<String>) properties.get("ConsolidationFactorFields");

    // Only the configuration is kept here; store reads happen per first-generation member at query
    // time.
    consolidationFactorCache = new ConsolidationFactorsCache(storeName, levelFields, consolidationFactorFields);
  }

  /**
   * Helpers class to manage the cache of consolidation factors for this post-processor.
   * Cache is performed on the slicing member of the associated hierarchy.
   * When cache is empty or does not contain an entry associated to a query/query context, it is fetched during the query execution.
   */
  @AllArgsConstructor
  private class ConsolidationFactorsCache {

    private final String hierarchyTable;
    private final List<String> levelFields;
    private final List<String> consolidationFactorFields;

    /**
     * One factor list per first-generation member, so a query loads only the subtree under the
     * member it touches.
     */
    private final Map<Object, List<Map<List<Object>, Integer>>> cachePerRoot =
            new ConcurrentHashMap<>();

    private List<Map<List<Object>, Integer>> initConsolidationFactors(
            final Object firstGenShared,
            final List<String> levelFields,
            final List<String> consolidationFactorFields,
            final String storeName) {

      final int alternateFirstGenOrdinal =
              IAlternateMappingFeeder.getAlternateFirstGenOrdinal(LazyGlobalAlternateHierarchyPostProcessor.this.slicing);

      return retrieveConsolidationFactors(
              levelFields,
              consolidationFactorFields,
              storeName,
              LazyGlobalAlternateHierarchyPostProcessor.this.alternateMapping,
              (IAxisMember member) ->
                      // Pick all members that belong under the given first generation member.
                      member.getDepth() + 1 > alternateFirstGenOrdinal
                              && member.getObjectPath()[alternateFirstGenOrdinal].equals(firstGenShared));
    }

    private int getConsolidationFactor(final int levelOrdinal, final Object[] targetMemberPath) {
      // The target path must reach the first-generation ordinal, or this index is out of bounds.
      final Object firstGenShared = targetMemberPath[
              IAlternateMappingFeeder.getAlternateFirstGenOrdinal(LazyGlobalAlternateHierarchyPostProcessor.this.slicing)];

      List<Map<List<Object>, Integer>> consolidationFactors = cachePerRoot.get(firstGenShared);
      // The check and the put are not atomic, so concurrent misses may each load the same root;
      // the last put wins.
      if (consolidationFactors == null) {
        consolidationFactors =
                initConsolidationFactors(
                        firstGenShared, levelFields, consolidationFactorFields, hierarchyTable);
        cachePerRoot.put(firstGenShared, consolidationFactors);
      }

      // Without slicing, the first entry of consolidationFactors is for level 1
      final int offset = LazyGlobalAlternateHierarchyPostProcessor.this.slicing ? 0 : 1;
      // For example, without slicing level ordinal 3 reads index 2; an unknown path gives factor
      // 0.
      return consolidationFactors.get(levelOrdinal - offset).getOrDefault(
              Arrays.asList(targetMemberPath), 0);
    }
  }
}
