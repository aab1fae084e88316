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

public final class LazyAlternateHierarchyPostProcessor extends AAlternateHierarchyPostProcessor {

  /** The key to use in the plugin catalog to plug this class. */
  public static final String PLUGIN_KEY = "Copper.ALTERNATE_HIERARCHY_PP_LAZY";

  /**
   * Stays null until init runs; getConsolidationFactor refuses to run before that.
   */
  @Nullable private ConsolidationFactorsCache consolidationFactorCache = null;

  public LazyAlternateHierarchyPostProcessor(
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

      // Only the configuration is kept here; nothing is read from the store until a member is
      // queried.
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
     * One factor list per first-generation member, filled on first use by a query.
     */
    private final Map<Object, List<Map<List<Object>, Integer>>> cachePerRoot =
            new ConcurrentHashMap<>();

    private List<Map<List<Object>, Integer>> initConsolidationFactors(
            final Object firstGenShared,
            final List<String> levelFields,
            final List<String> consolidationFactorFields,
            final String storeName) {

      final int alternateFirstGenOrdinal =
              IAlternateMappingFeeder.getAlternateFirstGenOrdinal(LazyAlternateHierarchyPostProcessor.this.slicing);

      return retrieveConsolidationFactors(
              levelFields,
              consolidationFactorFields,
              storeName,
              LazyAlternateHierarchyPostProcessor.this.alternateMapping,
              (IAxisMember member) ->
                      // Pick all members that belong under the given first generation member.
                      member.getDepth() + 1 > alternateFirstGenOrdinal
                              && member.getObjectPath()[alternateFirstGenOrdinal].equals(firstGenShared));
    }

    private int getConsolidationFactor(final int levelOrdinal, final Object[] targetMemberPath) {
      // The target path must be at least as deep as the first-generation ordinal, or this index is
      // out of bounds.
      final Object firstGenShared = targetMemberPath[
              IAlternateMappingFeeder.getAlternateFirstGenOrdinal(LazyAlternateHierarchyPostProcessor.this.slicing)];

      List<Map<List<Object>, Integer>> consolidationFactors = cachePerRoot.get(firstGenShared);
      // get and put are separate calls, so two threads may both load the same root; the later put
      // replaces the earlier one with an equivalent list.
      if (consolidationFactors == null) {
        consolidationFactors =
                initConsolidationFactors(
                        firstGenShared, levelFields, consolidationFactorFields, hierarchyTable);
        cachePerRoot.put(firstGenShared, consolidationFactors);
      }

      // Without slicing, the first entry of consolidationFactors is for level 1
      final int offset = LazyAlternateHierarchyPostProcessor.this.slicing ? 0 : 1;
      // For example, without slicing level ordinal 2 reads index 1; a member missing from the map
      // gives 0.
      return consolidationFactors.get(levelOrdinal - offset).getOrDefault(
              Arrays.asList(targetMemberPath), 0);
    }
  }
}
