package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.partitioning.internal.IFieldNameSupplier;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.visitor.AGreatestCommonPartitioningCalculator;
import com.ixdaro.tech.partitioning.internal.visitor.AImpliedPartitionRetriever;
import com.ixdaro.tech.partitioning.internal.visitor.AOriginalPartitionRetriever;
import com.ixdaro.tech.partitioning.internal.visitor.APartitioningImplicationChecker;
import com.ixdaro.tech.partitioning.internal.visitor.IPartitioningVisitor;
import com.ixdaro.tech.partitioning.internal.visitor.SinglePartitioning;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A placeholder partitioning over a set of fields, which must be converted to a real partitioning
 * before partition ids can be computed.
 *
 */
public final class AdaptivePartitioning implements IPartitioning {

  /**
   * Shared message for every operation that needs real partition ids; an adaptive partitioning has
   * none until it is converted.
   */
  private static final String ERROR = "Cannot call this with adaptive partitioning, convert it to a real partitioning instead";
  /** The fields considered by the partitioning. */
  private final int[] fields;

  /**
   * Constructor.
   *
   * @param fields The fields considered by the partitioning.
   */
  public AdaptivePartitioning(final int[] fields) {
    // The array is stored as given, not copied, so a caller changing it later also changes the
    // fields of this partitioning.
    this.fields = fields;
  }

  /**
   * Whether the given {@link IPartitioning} is an {@link AdaptivePartitioning}.
   *
   * @param part The partitioning to check.
   *
   * @return Whether the given {@link IPartitioning} is an {@link AdaptivePartitioning}.
   */
  public static boolean isAdaptivePartitioning(final IPartitioning part) {
    return part instanceof AdaptivePartitioning;
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    throw new UnsupportedOperationException(ERROR);
  }

  @Override
  public int getMaxPartitionId() {
    // There are no partitions yet, so this returns a negative value that can never be a valid id;
    // callers must not treat it as a count or an index.
    return -999;
  }

  @Override
  public int getCardinality() {
    // Same rule as the max partition id: a negative value stands for an unknown cardinality and
    // must not be used for sizing.
    return -999;
  }

  @Override
  public <T> T accept(final IPartitioningVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public int getPartitionId(final IPositionalReader recordReader) {
    throw new UnsupportedOperationException(ERROR);
  }

  @Override
  public int[] getPartitioningFields() {
    return this.fields;
  }

  @Override
  public boolean canSkipPartitions(final int[] fields) {
    throw new UnsupportedOperationException(ERROR);
  }

  @Override
  public boolean isPartitionedByValue(final int field) {
    throw new UnsupportedOperationException(ERROR);
  }

  @Override
  public TIntIntMap getPartitionedByValueMap(final int partitionId) {
    throw new UnsupportedOperationException(ERROR);
  }

  @Override
  public TIntSet getPossiblePartitionIds(final int[] fields, final int[] coordinates) {
    throw new UnsupportedOperationException(ERROR);
  }

  @Override
  public IPartitioning createReducedPartitioning(final int[] selectedFields) {
    // When the selection matches the fields in the same order, this instance is reused instead of
    // allocating an equal copy.
    if (Arrays.equals(selectedFields, this.fields)) {
      return this;
    }
    // The result may have no fields at all if nothing is selected from this partitioning; it is
    // still adaptive, not constant.
    return new AdaptivePartitioning(intersection(this.fields, selectedFields));
  }

  /**
   * Calculates the intersection of two int arrays.
   *
   * @param a The first array.
   * @param b The second array.
   *
   * @return The intersection.
   */
  private static int[] intersection(final int[] a, final int[] b) {
    // Keeps the order of a and drops fields absent from b, for example a = {3, 1, 5} and b = {5,
    // 3} gives {3, 5}. Each element of a scans all of b, so cost grows as a.length times b.length.
    return Arrays.stream(a)
        .filter(x -> Arrays.stream(b).anyMatch(y -> y == x))
        .toArray();
  }

  @Override
  public IPartitioning translate(final TIntIntMap fieldMapping) {
    // Every field goes through the mapping; a field missing from the map gets whatever Trove
    // returns for an absent key, so the mapping must cover all fields.
    final int[] newFields = Arrays.stream(this.fields)
        .map(fieldMapping::get)
        .toArray();
    return new AdaptivePartitioning(newFields);
  }

  @Override
  public String toHumanString(final IFieldNameSupplier fieldNameSupplier) {
    return "Adaptive" + Arrays.stream(this.fields)
        .mapToObj(fieldNameSupplier)
        .collect(Collectors.joining(", ", "[", "]"));
  }

  /**
   * Returns the first actual single partitioning by value possible using the given records information.
   *
   * @param candidateFieldsForIds The field candidates.
   * @param librarySize The number of partitions of the modulo function.
   *
   * @return A new {@link SinglePartitioning} on the first candidate field considered by this
   * partitioning, or {@link ConstantPartitioning#INSTANCE} if there is none.
   */
  public IPartitioning getFirstRealSinglePartitioning(final int[] candidateFieldsForIds, final int librarySize) {
    // Candidates are tried in the order of candidateFieldsForIds, not the order of this
    // partitioning's fields, so the caller's order decides which field wins.
    for (final int field : candidateFieldsForIds) {
      if (ArrayUtil.contains(this.fields, field)) {
        return doCreateRealSinglePartitioning(field, librarySize);
      }
    }
    // Without a common field there is nothing to split records on, so everything falls into the
    // single constant partition.
    return ConstantPartitioning.INSTANCE;
  }

  /**
   * Do create the real single partitioning once the adaptive partitioning knows how to build it.
   *
   * @param field The field to use for the single partitioning by value.
   * @param librarySize The number of partitions of the modulo function.
   *
   * @return a single by value partitioning.
   */
  private SinglePartitioning doCreateRealSinglePartitioning(final int field, final int librarySize) {
    return new SinglePartitioning(
        field,
        PartitioningUtil.createModuloFunction(librarySize)
    );
  }

  /**
   * Implication checker for adaptive partitioning.
   */
  public static class AdaptivePartitioningImplicationChecker extends
      APartitioningImplicationChecker<AdaptivePartitioning> {

    /**
     * Constructor.
     *
     * @param implied The implied partitioning.
     * @param fieldMapping {@link TIntIntMap} mapping the fields from the checker to the partitioning
     * received in the visit methods.
     *
     */
    public AdaptivePartitioningImplicationChecker(
        final AdaptivePartitioning implied,
        final TIntIntMap fieldMapping) {
      super(implied, fieldMapping);
    }

    @Override
    public Boolean visit(final ConstantPartitioning partitioning) {
      // A single partition cannot imply this adaptive partitioning
      return false;
    }

    @Override
    public Boolean visit(final SinglePartitioning partitioning) {
      // Only another adaptive partitioning can imply an adaptive one; every real partitioning
      // answers false.
      return false;
    }

    @Override
    public Boolean visit(final CartesianProductPartitioning partitioning) {
      return false;
    }

    @Override
    public Boolean visit(final HierarchicalPartitioning partitioning) {
      return false;
    }

    @Override
    public Boolean visit(final MultipleFieldsModuloPartitioning partitioning) {
      return false;
    }

    @Override
    public Boolean visit(final AdaptivePartitioning implying) {
      // If all involved fields are part of "other" fields, then we can consider "other" as an
      // implying partitioning in the context of Adaptive to real hierarchical partitioning conversion.
      return ArrayUtil.containsAll(implying.getPartitioningFields(),this.impliedPartitioning.getPartitioningFields());
    }

  }

  /**
   * {@link AImpliedPartitionRetriever} for {@link AdaptivePartitioning}.
   */
  public static class AdaptiveModuloPartitioningImpliedPartitionRetriever extends
      AImpliedPartitionRetriever<AdaptivePartitioning> {

    /**
     * Constructor.
     *
     * @param impliedPartitioning {@link AdaptivePartitioning} in which the partition is searched.
     * @param fieldMapping {@link TIntIntMap} mapping the fields of the implying partitioning to those of the
     * implied partitioning.
     * @param implyingPartitionId Partition id of the "implying" partitioning.
     */
    public AdaptiveModuloPartitioningImpliedPartitionRetriever(
        final AdaptivePartitioning impliedPartitioning,
        final TIntIntMap fieldMapping,
        final int implyingPartitionId) {
      super(impliedPartitioning, fieldMapping, implyingPartitionId);
    }

    @Override
    public Integer visit(final ConstantPartitioning partitioning) {
      return throwCannotGetImpliedPartition(partitioning);
    }

    @Override
    public Integer visit(final SinglePartitioning partitioning) {
      return throwCannotGetImpliedPartition(partitioning);
    }

    @Override
    public Integer visit(final CartesianProductPartitioning partitioning) {
      return throwCannotGetImpliedPartition(partitioning);
    }

    @Override
    public Integer visit(final HierarchicalPartitioning partitioning) {
      return throwCannotGetImpliedPartition(partitioning);
    }

    @Override
    public Integer visit(final MultipleFieldsModuloPartitioning partitioning) {
      return throwCannotGetImpliedPartition(partitioning);
    }

    @Override
    public Integer visit(final AdaptivePartitioning partitioning) {
      // Adaptive partitionings have no partition ids, so no implied partition can be retrieved
      // from any implying type.
      return throwCannotGetImpliedPartition(partitioning);
    }

  }

  /**
   * Greatest Common Partitioning calculator for the adaptive partitioning.
   *
   */
  public static class GcpCalculator extends AGreatestCommonPartitioningCalculator<AdaptivePartitioning> {

    /**
     * Constructor.
     *
     * @param part The partitioning.
     * @param targetFields The fields considered by the query.
     */
    public GcpCalculator(final AdaptivePartitioning part, final TIntSet targetFields) {
      super(part, targetFields);
    }

    @Override
    public IPartitioning visit(final SinglePartitioning single) {
      return combine(single, this.partitioning);
    }

    @Override
    public IPartitioning visit(final CartesianProductPartitioning cartesian) {
      return combine(cartesian, this.partitioning);
    }

    @Override
    public IPartitioning visit(final HierarchicalPartitioning hier) {
      return combine(hier, this.partitioning);
    }

    @Override
    public IPartitioning visit(final MultipleFieldsModuloPartitioning multi) {
      return combine(multi, this.partitioning);
    }

    @Override
    public IPartitioning visit(final AdaptivePartitioning other) {
      final int[] thisFields = this.partitioning.getPartitioningFields();
      final int[] otherFields = other.getPartitioningFields();
      // Keeps the order of this partitioning's fields, for example this {4, 2, 7} with other {7,
      // 4} gives {4, 7}.
      final int[] intersection = Arrays.stream(thisFields)
          .filter(i -> ArrayUtil.contains(otherFields, i))
          .toArray();
      if (intersection.length == 0) {
        // With no shared field the only common partitioning is a single partition.
        return ConstantPartitioning.INSTANCE;
      } else {
        // At least one common field.
        return new AdaptivePartitioning(intersection);
      }
    }

  }

  /** {@link AOriginalPartitionRetriever} for {@link AdaptivePartitioning}. */
  public static class AdaptivePartitioningOriginalPartitionRetriever
      extends AOriginalPartitionRetriever<AdaptivePartitioning> {

    /**
     * Constructor.
     *
     * @param originalPartitioning The original partitioning.
     * @param reducedPartitionId The partition id the search is targeting.
     */
    public AdaptivePartitioningOriginalPartitionRetriever(
        final AdaptivePartitioning originalPartitioning,
        final int reducedPartitionId) {
      super(originalPartitioning, reducedPartitionId);
    }

    @Override
    public TIntSet visit(final ConstantPartitioning partitioning) {
      // Only the constant case is handled here; it throws because an adaptive partitioning has no
      // partition ids to list.
      return throwCannotGetOriginalPartitionIds(partitioning);
    }

  }
}
