package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.trove.impl.QIntSet;
import com.ixdaro.tech.core.internal.trove.impl.QIntSingletonSet;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.FixedLengthIntegerArrayDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.SharedDelegateDictionary;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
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
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Hypercube partitioning.
 *
 */
public class CartesianProductPartitioning
    extends APartitioningWithMultipleStandalonePartitionings
    implements IPartitioning.IPartitioningWithMultipleSubPartitionings {

  /** Serialisation UID. */
  private static final long serialVersionUID = 56L;

  /**
   * Dictionary containing the coordinate to partition id mapping to know the partition id to which
   * each coordinate belongs.
   */
  protected final IWritableDictionary<int[]> coordinatesToPartitionId;

  /**
   * Constructor.
   *
   * @param fields The fields impacted by the partitioning functions.
   * @param functions The partitioning functions to apply on each field to compute the coordinates.
   */
  public CartesianProductPartitioning(final int[] fields, final IntIntFunction[] functions) {
    // Default dictionary keyed by coordinate tuples of length fields.length; the 256 is its
    // initial size, passed straight to the dictionary.
    this(fields, functions, new FixedLengthIntegerArrayDictionary(fields.length, 256));
  }

  /**
   * Constructor.
   *
   * @param fields The fields impacted by the partitioning functions.
   * @param functions The partitioning functions to apply on each field to compute the coordinates.
   * @param partitionDictionary {@link IWritableDictionary} that maps a partition coordinates to a partition
   * id.
   */
  protected CartesianProductPartitioning(
      final int[] fields,
      final IntIntFunction[] functions,
      final IWritableDictionary<int[]> partitionDictionary) {
    super(fields, functions);
    // Building a set from the fields drops duplicates, so a smaller set means a field occurs
    // twice, for example {2, 5, 2} gives a set of size 2 against a length of 3.
    if (new TIntHashSet(fields).size() < fields.length) {
      throw new IllegalArgumentException("Fields duplication: " + Arrays.toString(fields));
    }
    // One field would be a single partitioning; a cartesian product needs two or more functions.
    if (fields.length < 2) {
      throw new IllegalArgumentException("There must be at least two partitioning functions");
    }
    // Always wrapped in a shared delegate, which getOrMapPartitionId asserts; the same wrapping is
    // applied when translating.
    this.coordinatesToPartitionId = SharedDelegateDictionary.share(partitionDictionary);
  }

  @Override
  public int getCardinality() {
    return this.calculateCardinality();
  }

  @Override
  public int getMaxPartitionId() {
    // Ids are handed out densely from 0 as coordinates are mapped, so the max id is the count of
    // created partitions minus one, and -1 before any record is seen.
    return this.coordinatesToPartitionId.size() - 1;
  }

  @Override
  public <T> T accept(final IPartitioningVisitor<T> visitor) {
    return visitor.visit(this);
  }

  protected int getPartitionId(
      final HierarchicalPartitioning other,
      final TIntIntMap fieldMapping,
      final int otherPartitionId) {
    final int[] otherCoordinates = other.getPartitionCoordinates(otherPartitionId);

    final int[] otherFields = other.getPartitioningFields();
    final IntIntFunction[] otherFunctions = other.getPartitioningFunctions(otherPartitionId);

    return this.getPartitionId(otherFields, otherCoordinates, otherFunctions, fieldMapping);
  }

  protected int getPartitionId(
      final MultipleFieldsModuloPartitioning other,
      final TIntIntMap fieldMapping,
      final int otherPartitionId) {

    final int[] otherCoordinates = other.getPartitionCoordinates(otherPartitionId);

    final int[] otherFields = other.getPartitioningFields();
    final IntIntFunction[] otherFunctions = other.getPartitioningFunctions();

    return this.getPartitionId(otherFields, otherCoordinates, otherFunctions, fieldMapping);
  }

  protected int getPartitionId(
      final CartesianProductPartitioning other,
      final TIntIntMap fieldMapping,
      final int otherPartitionId) {
    final int[] otherCoordinates = other.getPartitionCoordinates(otherPartitionId);

    final int[] otherFields = other.getPartitioningFields();
    final IntIntFunction[] otherFunctions = other.getPartitioningFunctions();

    return this.getPartitionId(otherFields, otherCoordinates, otherFunctions, fieldMapping);
  }

  /**
   * Returns the id of the partition associated with the given coordinates by reusing the
   * coordinates from an external partitioning.
   *
   * @param otherFields The fields considered by the partition id to reuse.
   * @param otherCoordinates The coordinates to reuse.
   * @param otherFunctions The functions from which the coordinates were calculated.
   * @param fieldMapping {@link TIntIntMap} mapping the fields from the other partitioning/functions
   * to the fields of the current one.
   *
   * @return The corresponding partitionId.
   */
  protected int getPartitionId(
      final int[] otherFields,
      final int[] otherCoordinates,
      final IntIntFunction[] otherFunctions,
      final TIntIntMap fieldMapping) {
    // Sized to this partitioning's fields; the implying partitioning fills each slot through the
    // field mapping.
    final int[] coordinates = new int[this.fields.length];
    this.calculateCoordinatesUsingCoordinatesFromImplyingPartitioning(
        otherFields,
        otherFunctions,
        otherCoordinates,
        fieldMapping,
        coordinates);
    return this.getOrMapPartitionId(coordinates);
  }

  @Override
  public int getPartitionId(final IPositionalReader recordReader) {
    final int[] coordinates = new int[this.functions.length];
    this.calculateCoordinates(recordReader, coordinates);
    // A coordinate tuple seen for the first time gets the next free id, so this call can grow the
    // dictionary.
    return this.getOrMapPartitionId(coordinates);
  }

  @Override
  public int[] getPartitionCoordinates(final int partitionId) {
    // Only ids already created have coordinates; a larger id means the partition was never mapped.
    if (partitionId >= this.coordinatesToPartitionId.size()) {
      throw new IxdaRoRuntimeException("The partition has never been created " + partitionId + ", we should not be asking for the corresponding coordinates.");
    }
    return this.coordinatesToPartitionId.read(partitionId);
  }

  /**
   * Returns the partition id of the given coordinates, mapping them to a new id if needed.
   *
   * @param coordinates The partition coordinates.
   * @return The partition id.
   */
  protected int getOrMapPartitionId(final int[] coordinates) {
    // Holds because every constructor path wraps the dictionary through
    // SharedDelegateDictionary.share.
    assert this.coordinatesToPartitionId instanceof SharedDelegateDictionary;
    return this.coordinatesToPartitionId.map(coordinates);
  }

  @Override
  public boolean canSkipPartitions(final int[] fieldsInUse) {
    return this.canSkipPartitionsKnowingFields(fieldsInUse);
  }

  @Override
  public TIntSet getPossiblePartitionIds(final int[] inputFields, final int[] inputCoordinates) {
    final int[] coordinatesWithWildCard = new int[this.fields.length];
    this.calculateCoordinatesForPartialRecord(inputFields, inputCoordinates, coordinatesWithWildCard);
    // check if this is a sub tuple of the published partitionings, i.e. all published key attributes are mapped
    final int pid = this.coordinatesToPartitionId.getPosition(coordinatesWithWildCard);
    if (pid == -1) {
      // Not found, need to scan the partitions
      return this.slowGetPossiblePartitionIds(coordinatesWithWildCard);
    }
    // Found, return the partition id
    return new QIntSingletonSet(pid);
  }

  /**
   * Scans all the partitions to find those whose coordinates match the given ones.
   *
   * @param coordinatesWithWildcard The coordinates to match, {@code -1} values are wildcards.
   * @return The ids of the matching partitions.
   */
  @SuppressWarnings("resource")
  protected TIntSet slowGetPossiblePartitionIds(final int[] coordinatesWithWildcard) {
    // The -2 passed here, not -1, because -1 is the wildcard in coordinate arrays.
    final TIntSet matchIds = new QIntSet(-2);

    final int numberPartitions = this.coordinatesToPartitionId.size();
    // Linear in the number of created partitions; each stored tuple is read and compared.
    for (int pid = 0; pid < numberPartitions; ++pid) {
      if (this.matchCoordinates(coordinatesWithWildcard, this.coordinatesToPartitionId.read(pid))) {
        matchIds.add(pid);
      }
    }
    return matchIds;
  }

  /**
   * Checks if {@code lowerLevelCoordinates} partially matches a given set of coordinates.
   *
   * @param expectedCoordinates The coordinates to check, {@code -1} values are considered wildcards.
   * @param lowerLevelCoordinates Coordinates of lower levels.
   *
   * @return Whether {@code lowerLevelCoordinates} match {@code expectedCoordinates}
   */
  protected boolean matchCoordinates(
      final int[] expectedCoordinates,
      final int[] lowerLevelCoordinates) {

    // Expected coordinates are always at most the length of the actual coordinated
    for (int i = 0; i < expectedCoordinates.length; ++i) {
      // A -1 matches any value. For example {3, -1} matches {3, 0} and {3, 7} but not {2, 7}.
      if (expectedCoordinates[i] != -1
          && expectedCoordinates[i] != lowerLevelCoordinates[i]) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean isPartitionedByValue(final int field) {
    return this.checkFieldPartitionedByValue(field);
  }

  @Override
  public IPartitioning createReducedPartitioning(final int[] selectedFields) {
    final APartitioningWithMultipleStandalonePartitionings.PartitioningReductionResult result = this.reducePartitioning(selectedFields);
    return result.toPartitioning();
  }

  @Override
  public CartesianProductPartitioning translate(final TIntIntMap fieldMapping) {
    final int[] translatedFields = IPartitioning.translateFields(this.fields, fieldMapping);

    final IWritableDictionary<int[]> dictionary;
    final IntIntFunction[] alignedFunctions;
    // Sorted translated fields keep the coordinate order, so the dictionary and functions can be
    // reused as they are.
    if (ArrayUtil.isSorted(translatedFields)) {
      dictionary = this.coordinatesToPartitionId;
      alignedFunctions = this.functions;
    } else {
      // The functions are copied before sorting so this partitioning's own array stays untouched;
      // the dictionary is rebuilt with coordinates reordered to the sorted fields.
      alignedFunctions = Arrays.copyOf(this.functions, this.functions.length);
      PartitioningUtil.sortFieldsAndFunctions(translatedFields, alignedFunctions, 0, this.functions.length);
      dictionary = PartitioningUtil.translateDictionary(this.coordinatesToPartitionId, this.fields, translatedFields, fieldMapping);
    }

    return new CartesianProductPartitioning(
        translatedFields,
        alignedFunctions,
        SharedDelegateDictionary.share(dictionary));
  }

  @Override
  public String toHumanString(final IFieldNameSupplier fieldNameSupplier) {
    return this.getHumanString(fieldNameSupplier);
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName()
        + "{"
        + this.toHumanString(PositionToStringFieldSupplier.INSTANCE)
        + "}";
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    return new DefaultMemoryStatistic.Builder()
        .withName("Partitioning")
        .withCreatorClasses(this.getClass())
        .withChildren(this.coordinatesToPartitionId.getMemoryStatistic(blockIdsCollector))
        .build();
  }

  /**
   * Implication checker for the cartesian product partitioning.
   */
  public static class CartesianProductPartitioningImplicationChecker extends
      APartitioningImplicationChecker<CartesianProductPartitioning> {

    /**
     * Constructor.
     *
     * @param implied The implied partitioning.
     * @param fieldMapping {@link TIntIntMap} mapping the fields from the checker to the partitioning
     * received in the visit methods.
     *
     */
    public CartesianProductPartitioningImplicationChecker(
        final CartesianProductPartitioning implied,
        final TIntIntMap fieldMapping) {
      super(implied, fieldMapping);
    }

    @Override
    public Boolean visit(final ConstantPartitioning partitioning) {
      // A single partition cannot imply a cartesian partitioning
      return false;
    }

    @Override
    public Boolean visit(final SinglePartitioning partitioning) {
      // A partitioning on 1 level cannot imply a cartesian partitioning
      return false;
    }

    @Override
    public Boolean visit(final CartesianProductPartitioning partitioning) {
      final int[] otherFields = partitioning.getPartitioningFields();
      final IntIntFunction[] otherFuncs = partitioning.getPartitioningFunctions();
      return this.impliedPartitioning.isImpliedBy(otherFields, otherFuncs, this.fieldMapping);
    }

    @Override
    public Boolean visit(final HierarchicalPartitioning partitioning) {
      // Hierarchical and modulo partitionings decide themselves whether they imply these fields
      // and functions.
      return partitioning.canImplyCartesianPartitioning(
          this.impliedPartitioning.fields,
          this.impliedPartitioning.functions,
          this.fieldMapping);
    }

    @Override
    public Boolean visit(final MultipleFieldsModuloPartitioning partitioning) {
      return partitioning.canImplyCartesianPartitioning(
          this.impliedPartitioning.fields,
          this.impliedPartitioning.functions,
          this.fieldMapping);
    }

  }

  /**
   * {@link AImpliedPartitionRetriever} for {@link CartesianProductPartitioning}.
   */
  public static class CartesianProductPartitioningImpliedPartitionRetriever extends
      AImpliedPartitionRetriever<CartesianProductPartitioning> {

    /**
     * Constructor.
     *
     * @param impliedPartitioning {@link CartesianProductPartitioning} in which the partition is searched.
     * @param fieldMapping {@link TIntIntMap} mapping the fields of the implying partitioning to those of the
     * implied partitioning.
     * @param implyingPartitionId Partition id of the "implying" partitioning.
     */
    public CartesianProductPartitioningImpliedPartitionRetriever(
        final CartesianProductPartitioning impliedPartitioning,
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
      // The implying partition's coordinates are recomputed onto this partitioning's fields; a
      // tuple not yet mapped gets a new id.
      return this.impliedPartitioning.getPartitionId(partitioning, this.fieldMapping, this.implyingPartitionId);
    }

    @Override
    public Integer visit(final HierarchicalPartitioning partitioning) {
      return this.impliedPartitioning.getPartitionId(partitioning, this.fieldMapping, this.implyingPartitionId);
    }

    @Override
    public Integer visit(final MultipleFieldsModuloPartitioning partitioning) {
      return this.impliedPartitioning.getPartitionId(partitioning, this.fieldMapping, this.implyingPartitionId);
    }

  }

  /**
   * {@link AOriginalPartitionRetriever} for {@link CartesianProductPartitioning}.
   */
  public static class CartesianProductPartitioningOriginalPartitionRetriever
      extends AOriginalPartitionRetriever<CartesianProductPartitioning> {

    /**
     * Constructor.
     *
     * @param originalPartitioning The original partitioning.
     * @param reducedPartitionId The partition id the search is targeting.
     */
    public CartesianProductPartitioningOriginalPartitionRetriever(
        final CartesianProductPartitioning originalPartitioning,
        final int reducedPartitionId) {
      super(originalPartitioning, reducedPartitionId);
    }

    @Override
    public TIntSet visit(final ConstantPartitioning partitioning) {
      // Return all partition ids available in the original partitioning.
      return new TIntHashSet(IntStream.range(0, this.originalPartitioning.coordinatesToPartitionId.size())
          .toArray());
    }

    @Override
    public TIntSet visit(final SinglePartitioning reducedPartitioning) {
      return this.originalPartitioning
          .getPossiblePartitionIds(reducedPartitioning.getPartitioningFields(), new int[] { this.reducedPartitionId });
    }

    @Override
    public TIntSet visit(final CartesianProductPartitioning reducedPartitioning) {
      return this.originalPartitioning
          .getPossiblePartitionIds(
              reducedPartitioning.getPartitioningFields(),
              reducedPartitioning.getPartitionCoordinates(this.reducedPartitionId));
    }

  }

  /**
   * Greatest Common Partitioning calculator for the cartesian product partitioning.
   *
   */
  public static class GcpCalculator extends AGreatestCommonPartitioningCalculator<CartesianProductPartitioning> {

    /**
     * Constructor.
     *
     * @param part The partitioning.
     * @param targetFields The fields considered by the query.
     */
    public GcpCalculator(final CartesianProductPartitioning part, final TIntSet targetFields) {
      super(part, targetFields);
    }

    @Override
    public IPartitioning visit(final SinglePartitioning other) {
      return this.combine(other, this.partitioning);
    }

    @Override
    public IPartitioning visit(final CartesianProductPartitioning other) {
      // The partitioning is returned unchanged only when both are equal and every field is
      // targeted by the query; otherwise they are combined.
      if (this.partitioning.equals(other) && this.targetFields.containsAll(other.fields)) {
        return other;
      } else {
        return this.combine((APartitioningWithMultipleStandalonePartitionings) this.partitioning, other);
      }
    }

    @Override
    public IPartitioning visit(final HierarchicalPartitioning other) {
      // Only the cartesian part of the hierarchical partitioning takes part in the combination.
      return this.combine((APartitioningWithMultipleStandalonePartitionings) this.partitioning, other.cartesianPart);
    }

    @Override
    public IPartitioning visit(final MultipleFieldsModuloPartitioning other) {
      return this.combine((APartitioningWithMultipleStandalonePartitionings) this.partitioning, other.cartesianPart);
    }

    @Override
    public IPartitioning visit(final AdaptivePartitioning adaptive) {
      return this.combine(this.partitioning, adaptive);
    }

  }

}
