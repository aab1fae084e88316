/*
 * Passes each cell's underlying aggregate through unchanged; the filtering itself is a cube filter
 * built from one condition per configured level and stored in postProcessorFilter.
 * initLevelsAndConditions reads and checks the two parallel lists of levels and conditions.
 * initPostProcessorFilter groups the conditions by hierarchy into arrays indexed by level ordinal.
 * canBeDistributed allows distributed evaluation only where the location reaches each deepest
 * distributing level, and each filter level on that hierarchy lies strictly below it.
 */
package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AFilteringPostProcessor;
import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.InternalHierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.postprocessing.PostProcessorUtils;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilterBuilder;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.dist.impl.api.postprocessing.IDistributedPostProcessor;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.filtering.impl.FalseCondition;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Basic filtering post-processor on levels of a pivot dimension.
 *
 * <p>Associates a predicate to each considered level. Cells in the result cube are kept if and
 * only if the members along their path match all predicates of the considered levels.
 */
@SuppressWarnings("unchecked")
public class LevelFilteringPostProcessor extends AFilteringPostProcessor
  implements IDistributedPostProcessor {

  /** Unique PostProcessor type. */
  public static final String TYPE = "CopperII.Filtering";

  /** Conditions to apply on the filtered levels. */
  public static final String CONDITIONS_PROPERTY = "conditions";

  /** Names of the levels to filter for each dimension. */
  public static final String LEVELS_PROPERTY = "levels";

  /** Function used to evaluate cell values. Used to copy precomputed values to result cells.   */
  protected SerializableBiConsumer<IArrayReader, IWritableCell> mappingFunction;

  public LevelFilteringPostProcessor(String name, IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public void init(Properties properties) throws IxdaRoException {
    super.init(properties);
    // evaluate dereferences mappingFunction, so init must have run before any cell is evaluated.
    this.mappingFunction = initializeMappingFunction();
  }

  /**
   * Subclasses may override this to change how underlying values are written into result cells;
   * the default copier is chosen from the output type.
   */
  protected SerializableBiConsumer<IArrayReader, IWritableCell> initializeMappingFunction() {
    return PostProcessorUtils.createReaderToCellAggregateCopier(this.getOutputType());
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  protected void initLevelsAndConditions(Properties properties) throws PostProcessorInitializationException {

    PropertiesCodec codec = new PropertiesCodec(properties);

    // A missing conditions property is kept as null here and rejected below, after the levels have
    // been resolved, so a bad level name fails first.
    this.conditions = properties.get(CONDITIONS_PROPERTY) == null
      ? null
      : Collections.unmodifiableList((List) properties.get(CONDITIONS_PROPERTY));

    // Each level description from the properties is resolved against the pivot; the resulting list
    // keeps the configured order, which pairs it index by index with the conditions.
    this.levels = codec.readLevels(LEVELS_PROPERTY)
      .stream()
      .map(l -> HierarchiesUtil.getLevel(pivot, l))
      .collect(Collectors.toUnmodifiableList());

    if (this.conditions == null) {
      throw new PostProcessorInitializationException("No predicates defined on any level");
    }

    // Conditions are matched to levels by position, so two levels with three conditions is
    // rejected.
    if (this.conditions.size() != this.levels.size()) {
      throw new PostProcessorInitializationException("The list of predicates and leaf levels should have the same size");
    }
  }

  @Override
  protected void initPostProcessorFilter() {
    // A single FALSE condition on any level makes the whole result inaccessible, so no
    // per-hierarchy filter is built.
    if (this.conditions.contains(FalseCondition.FALSE)) {
      this.postProcessorFilter = CubeFilter.NO_ACCESS;
    } else {
      final ICubeFilterBuilder filterBuilder = CubeFilter.builder();

      /* Restrict evaluation of the post-processor to paths that match the conditions given by the user. */
      final Map<HierarchyIdentifier, Object[]> conditionsMap = new HashMap<>();
      // Example: levels at ordinals 1 and 3 of one hierarchy give a length-2 array with slot 1
      // set, then a copy of length 4 with slot 3 set; slots 0 and 2 stay null as unconstrained. If
      // the same level appears twice, the later condition overwrites the earlier one.
      for (int i = 0; i < this.levels.size(); i++) {
        final ILevelInfo level = this.levels.get(i);
        final HierarchyIdentifier hierInfo = level.getHierarchyInfo().getIdentifier();
        Object[] condition = conditionsMap.get(hierInfo);
        if (condition == null) {
          condition = new Object[level.getOrdinal() + 1];
        } else if (condition.length < level.getOrdinal() + 1) {
          condition = Arrays.copyOf(condition, level.getOrdinal() + 1);
        }
        condition[level.getOrdinal()] = this.conditions.get(i);
        // The put is needed on every pass because Arrays.copyOf returns a new array that the map
        // does not yet hold.
        conditionsMap.put(hierInfo, condition);
      }

      // Each hierarchy contributes one include, with all its level conditions in a single
      // ordinal-indexed array.
      conditionsMap.forEach(filterBuilder::includeMembersWithConditions);
      this.postProcessorFilter = filterBuilder.build();
    }
  }

  @Override
  public void evaluate(ILocation location, IRecordReader aggregatedMeasures, IWritableCell resultCell) {
    this.mappingFunction.accept(aggregatedMeasures, resultCell);
  }

  @Override
  public boolean canBeDistributed(ILocation location, Collection<ILevelInfo> distributingLevels) {
    // No distributing levels means the cube is not distributed, so there is nothing to check.
    if (distributingLevels.isEmpty()) {
      // cube not distributed
      return true;
    }
    final Collection<ILevelInfo> deepestDistributingLevels =
      InternalHierarchiesUtil.keepDeepestLevels(distributingLevels);
    // Filter levels on other hierarchies are ignored. Example: a distributing level at ordinal 1
    // passes a filter level at ordinal 2 on the same hierarchy, but fails one at ordinal 1.
    return deepestDistributingLevels.stream().allMatch(distLevel ->
      // The evaluation location is at or below level distLevel...
      LocationUtil.isAtOrBelowLevel(location, distLevel)
        // ... and every filter level is deeper than distLevel.
        && this.levels.stream()
          .filter(conditionLevel -> conditionLevel.getHierarchyInfo().getOrdinal()
            == distLevel.getHierarchyInfo().getOrdinal())
          .allMatch(filterLevel -> filterLevel.getOrdinal() > distLevel.getOrdinal()));
  }
}
