package com.ixdaro.activepivot.core.impl.private_.cube.provider.partition.impl;

import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl.PlanningGraphPartitioningPicker;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.tech.core.internal.trove.impl.QIntSet;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.MultipleFieldsModuloPartitioning;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Value;

/**
 * Utility class to determine on which partitions of a {@link IPartitioning partitioning} it is
 * necessary to evaluate a pivot location.
 */
public final class AggregateProviderPartitionSelector {

  private final IPartitioning partitioning;
  private final int maxPartitionId;
  private final IInternalHierarchicalMapping hierarchicalMapping;
  private final ILocation location;
  private final TObjectIntMap<ILevelInfo> levelToPartitioningField;

  /**
   * The maximum number of positions to take into account for a level to find on which partitions
   * the evaluation should be run.
   */
  private final int maxNumberOfLevelValues;

  /**
   * The maximum cartesian product cardinality to consider to identify which partitions are
   * required. When it is exceeded, all partitions are queried.
   */
  private final int maxCartesianProductCardinality;

  /**
   * Constructor.
   *
   * @param partitioningSnapshot partitioning snapshot
   * @param hierarchicalMapping hierarchical mapping
   * @param location location to evaluate
   */
  public AggregateProviderPartitionSelector(
      IPartitioningSnapshot partitioningSnapshot,
      IInternalHierarchicalMapping hierarchicalMapping,
      ILocation location) {
    this.partitioning = partitioningSnapshot.getAlgorithm();
    this.maxPartitionId = partitioningSnapshot.getMaxPartitionId();
    this.hierarchicalMapping = hierarchicalMapping;
    this.location = location;
    this.levelToPartitioningField =
        computeLevelsToPartitioningFieldsMap(hierarchicalMapping, partitioning);

    // Partition ids run from 0 to maxPartitionId inclusive, so the count is one more; with
    // maxPartitionId 7 there are 8 partitions.
    final int maxPartitionCount = maxPartitionId + 1;
    // At least 16 values per level are always inspected, and more when there are more partitions;
    // with 40 partitions the limit is 40.
    this.maxNumberOfLevelValues = Math.max(16, maxPartitionCount);

    // The cross-join of level positions is bounded at 96 combinations, or at the partition count
    // when that is larger.
    this.maxCartesianProductCardinality = Math.max(96, maxPartitionCount);
  }

  /**
   * Returns the map between the levels on which the given {@code hierarchicalMapping} performs a
   * mapping and the ordinals of the partitioning fields whose partition is derived from a coordinate
   * on this level.
   *
   * <p>If the given {@code partitioning} does not consider any field on the given {@code
   * hierarchicalMapping}, the returned value will be empty.
   *
   * @param hierarchicalMapping hierarchical mapping
   * @param partitioning partitioning algorithm
   * @return map between the levels on which the given {@code hierarchicalMapping} performs a mapping
   *     and the ordinals of the partitioning fields whose partition is derived from a coordinate on
   *     this level.
   */
  private static TObjectIntMap<ILevelInfo> computeLevelsToPartitioningFieldsMap(
      IInternalHierarchicalMapping hierarchicalMapping, IPartitioning partitioning) {
    // Collects the partitioning field ordinals so the picker can match them against levels of this
    // mapping.
    final TIntSet availablePartFields = new QIntSet(-1);
    availablePartFields.addAll(partitioning.getPartitioningFields());
    return PlanningGraphPartitioningPicker.computeLevelsToPartitioningFieldsMap(
        hierarchicalMapping, availablePartFields);
  }

  /**
   * Returns the list of partitions on which it is necessary to run the query.
   *
   * @return list of partitions on which it is necessary to run the query.
   */
  public TIntSet getPartitionsToRunOn() {
    final List<FieldPositions> fieldPositions = new ArrayList<>();
    // forEachEntry returns false only when the callback stopped early, which happens on an empty
    // coordinate, so the negation means no partition needs to run.
    final boolean canSkipAllPartitions =
        !levelToPartitioningField.forEachEntry(
            (level, fieldId) -> {
              final TIntSet expressedPositions = getExpressedPositions(level);
              // A null result means the level cannot restrict partitions and is left out; it does
              // not stop the scan.
              if (expressedPositions != null) {
                if (expressedPositions.isEmpty()) {
                  // Special case: an empty coordinate on a level implies the query returns no
                  // result. We stop the process here.
                  return false;
                }
                fieldPositions.add(new FieldPositions(fieldId, expressedPositions));
              }
              return true;
            });
    if (canSkipAllPartitions) {
      // An empty set here means the location can match nothing, so no partition is evaluated at
      // all.
      return new QIntSet(-1);
    }
    // A multi-field modulo partitioning combines several fields into one partition id, so
    // positions must be cross-joined rather than filtered field by field.
    if (partitioning instanceof MultipleFieldsModuloPartitioning) {
      return getPartitionsToRunOnForMultiFieldPartitioning(fieldPositions);
    } else {
      return getPartitionsToRunOnForSingleFieldPartitioning(fieldPositions);
    }
  }

  /**
   * Returns the value expressed in the context if we can deterministically partition on the given
   * level, or null.
   */
  private TIntSet getExpressedPositions(ILevelInfo level) {
    // The location indexes hierarchies from 0 while the mapping's ordinal is one higher, hence the
    // shift here and the +1 on line 157.
    final int hierarchyIndex = hierarchicalMapping.getHierarchyOrdinal(level.getHierarchyInfo()) - 1;
    // Check that the level of the hierarchy is explicitly expressed in the location and if so get
    // its value
    final int deepestLevelOrdinal = location.getLevelDepth(hierarchyIndex) - 1;
    if (deepestLevelOrdinal < level.getOrdinal()) {
      // The context does not express a coordinate on this hierarchy deep enough
      return null;
    }
    final Object value = location.getCoordinate(hierarchyIndex, level.getOrdinal());
    if (value == null) {
      // No value was expressed on this level
      return null;
    }
    final Collection<?> allowedValues;
    // A collection coordinate holds several allowed members; a single member is wrapped so both
    // cases share one loop.
    if (value instanceof Collection) {
      allowedValues = (Collection<?>) value;
    } else {
      allowedValues = Set.of(value);
    }
    // Beyond this size, resolving every value would cost more than it could save.
    if (allowedValues.size() > maxNumberOfLevelValues) {
      // Too many potential values on this level to make filtering worthwhile.
      return null;
    }

    final int mappingCoordinate = hierarchicalMapping.getCoordinate(hierarchyIndex + 1, level.getOrdinal());
    final TIntSet expressedPositions = new QIntSet(-1);
    final IDictionary<Object> dictionary = hierarchicalMapping.getDictionaries()[mappingCoordinate];
    for (Object allowedValue : allowedValues) {
      final int position = dictionary.getPosition(allowedValue);
      // Values unknown to the dictionary were never contributed and cannot select a partition; if
      // none are known the set stays empty and the caller returns no partitions.
      if (position != -1) {
        expressedPositions.add(position);
      }
    }
    return expressedPositions;
  }

  private TIntSet getPartitionsToRunOnForMultiFieldPartitioning(List<FieldPositions> fieldPositions) {
    // Product of the position counts per field; with no fields it is 1. Two fields with 3 and 4
    // positions give 12 combinations.
    final long cartesianProductCardinality =
        fieldPositions.stream()
            .mapToLong(fieldPosition -> fieldPosition.getPositions().size())
            .reduce(1, (x, y) -> x * y);
    final TIntSet availablePartitions = getAllAllowedPartitions();
    if (cartesianProductCardinality > maxCartesianProductCardinality) {
      // Too many potential partitions
      return availablePartitions;
    }
    final int[] fieldIndexes = fieldPositions.stream().mapToInt(FieldPositions::getFieldIndex).toArray();
    // When the partitioning cannot prune on this field set, every partition must be queried.
    if (!partitioning.canSkipPartitions(fieldIndexes)) {
      return availablePartitions;
    }
    final TIntSet result = new QIntSet(availablePartitions.size(), -1);
    final List<int[]> allowedPositionCombinations =
        ArrayUtil.crossJoinInt(
            fieldPositions.stream()
                .map(fieldPosition -> fieldPosition.getPositions().toArray())
                .collect(Collectors.toList()));
    for (int[] allowedPositionCombination : allowedPositionCombinations) {
      final TIntSet selectedPartitions =
          partitioning.getPossiblePartitionIds(fieldIndexes, allowedPositionCombination);
      result.addAll(selectedPartitions);
    }
    // Restricts the computed ids to the partitions that exist in this snapshot.
    result.retainAll(availablePartitions);
    return result;
  }

  private TIntSet getAllAllowedPartitions() {
    return new QIntSet(IntStream.rangeClosed(0, maxPartitionId).toArray(), -1);
  }

  private TIntSet getPartitionsToRunOnForSingleFieldPartitioning(
      List<FieldPositions> fieldPositions) {
    // Each field that allows pruning narrows the set further, so the result is the intersection
    // over all such fields.
    TIntSet current = getAllAllowedPartitions();
    for (FieldPositions fieldPosition : fieldPositions) {
      if (partitioning.canSkipPartitions(new int[] {fieldPosition.getFieldIndex()})) {
        current = getPartitionsToRunOnForSingleField(current, fieldPosition);
      }
    }
    return current;
  }

  private TIntSet getPartitionsToRunOnForSingleField(
      TIntSet availablePartitions, FieldPositions fieldPositions) {
    final TIntSet result = new QIntSet(availablePartitions.size(), -1);
    final int[] fields = {fieldPositions.getFieldIndex()};
    final int[] values = new int[1];
    fieldPositions
        .getPositions()
        .forEach(
            position -> {
              values[0] = position;
              result.addAll(partitioning.getPossiblePartitionIds(fields, values));
              // Returning true keeps the iteration going over every position.
              return true;
            });
    // Drops ids from earlier narrowing steps so that repeated calls intersect rather than union.
    result.retainAll(availablePartitions);
    return result;
  }

  @Value
  private static class FieldPositions {
    int fieldIndex;
    TIntSet positions;
  }
}
