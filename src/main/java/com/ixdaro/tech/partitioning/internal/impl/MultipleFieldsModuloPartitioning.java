package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.core.internal.trove.impl.QIntIntHashMap;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.util.PointHashing;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.IFieldNameSupplier;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.visitor.AGreatestCommonPartitioningCalculator;
import com.ixdaro.tech.partitioning.internal.visitor.AImpliedPartitionRetriever;
import com.ixdaro.tech.partitioning.internal.visitor.AOriginalPartitionRetriever;
import com.ixdaro.tech.partitioning.internal.visitor.APartitioningImplicationChecker;
import com.ixdaro.tech.partitioning.internal.visitor.IPartitioningVisitor;
import com.ixdaro.tech.partitioning.internal.visitor.SinglePartitioning;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Partitioning composed by a cartesian partitioning and a function applied on multiple fields. The
 * function can NOT be applied on a single field as the fields used by function and the fields used
 * to create the cartesian partitioning must act as if they were one.
 *
 * <p>Example: {@code h:5|modulo([h,a], 10)}.
 *
 * <p>A {@link MultipleFieldsModuloPartitioning} has one cartesian sub-part (possibly empty) and one
 * <b>mandatory</b> function on multiple fields.
 */
public class MultipleFieldsModuloPartitioning
    extends APartitioningWithCartesianAsSubPartitioning
    implements IPartitioning.IPartitioningWithMultipleSubPartitionings {

  private static final long serialVersionUID = 1L;

  /**
   * The fields used for the multiple fields modulo. They include the cartesian partitioning fields,
   * and the fields of {@link MultipleFieldsModuloFunction}. {@link #cartesianPart} and {@link
   * #multiFieldsModuloFunction} defines how these function act on the fields of {@link #fields}.
   */
  protected final int[] fields;
  /** The function that applies on the multiple fields, after the cartesian sub-partitioning. */
  @Getter protected final MultipleFieldsModuloFunction multiFieldsModuloFunction;

  /**
   * Constructor when there is only the function on multiple fields (and no cartesian
   * partitioning).
   *
   * @param fun The modulo function applied on multiple fields.
   */
  public MultipleFieldsModuloPartitioning(MultipleFieldsModuloFunction fun) {
    this(CartesianSubPartitioning.EMPTY_INSTANCE, fun);
  }

  /**
   * Constructor.
   *
   * @param cartesianSubPartitioning The cartesian sub-partitioning applied before the multiple
   *     fields function.
   * @param func The modulo function applied on multiple fields, after the cartesian
   *     sub-partitioning.
   */
  public MultipleFieldsModuloPartitioning(
      CartesianSubPartitioning cartesianSubPartitioning,
      MultipleFieldsModuloFunction func) {
    this(
        cartesianSubPartitioning,
        createDefaultDictionary(cartesianSubPartitioning.fields.length + 1),
        func,
        ArrayUtil.concat(cartesianSubPartitioning.fields, func.fields));
  }

  public MultipleFieldsModuloPartitioning(
      CartesianSubPartitioning cartesianSubPartitioning,
      IWritableDictionary<int[]> dictionary,
      MultipleFieldsModuloFunction func,
      int[] fields) {
    super(cartesianSubPartitioning, dictionary);
    this.fields = fields;
    this.multiFieldsModuloFunction = func;
    // This is checked again here because this constructor accepts an explicit fields array that
    // might not come from the function.
    if (fields.length < 2) {
      throw new ConfigurationException(
          "The input has only one partitioning fields.",
          "This partitioning scheme must have at least two partitioning fields.");
    }

    // This rejects a field that appears twice, for example a field used both by the cartesian part
    // and by the function.
    if (new TIntHashSet(fields).size() < fields.length) {
      throw new ConfigurationException(
          "Fields duplication: " + Arrays.toString(fields),
          "Please verify the input partitioning fields.");
    }
  }

  @Override
  protected int calculateCardinalityOfOtherPart() {
    return this.multiFieldsModuloFunction.getCardinality();
  }

  @Override
  public <T> T accept(IPartitioningVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  protected int[] prepareCoordinatesArray() {
    // There is one slot per cartesian field plus one slot for the function value, and every slot
    // starts at -1.
    return createCoordinatesArray(-1, this.cartesianPart.fields.length + 1);
  }

  @Override
  protected void calculateCoordinatesOnOtherPart(
      IPositionalReader recordReader, int[] coordinates) {
    // The function value always goes in the last coordinate slot, at the index equal to the number
    // of cartesian fields. The cartesian coordinates come first. With two cartesian fields, for
    // example, it goes in slot 2.
    coordinates[this.cartesianPart.fields.length] =
        this.multiFieldsModuloFunction.compute(recordReader);
  }

  @Override
  public int[] getPartitioningFields() {
    return this.fields;
  }

  @Override
  protected boolean canOtherPartImplyCartesianPartitioning(
      int[] otherFields,
      IntIntFunction[] otherFunctions,
      TIntIntMap fieldMapping,
      TIntSet matchedPartitioningFields) {
    // The other part implies the cartesian partitioning only when every one of its fields has a
    // match in this partitioning.
    return matchedPartitioningFields.size() == otherFields.length;
  }

  /**
   * Gets the implied partition ID in {@code this} partitioning scheme by another partition ID of
   * another partitioning scheme.
   *
   * @param other {@link MultipleFieldsModuloPartitioning} The other partitioning scheme that might
   *     imply {@code this}.
   * @param fieldMapping {@link TIntIntMap} A mapping between the fields of {@code this} and {@code
   *     other} partitioning. Needed if {@code other} partitioning has no elementary partitioning
   *     with same fields and parameters than a one from {@code this}.
   * @param otherPartitionId int The partition ID of the other partitioning scheme.
   * @return An int representing the partition ID of {@code this} partitioning scheme implied by the
   *     provided other partition ID of the other partitioning scheme.
   */
  protected int getPartitionId(
      MultipleFieldsModuloPartitioning other,
      TIntIntMap fieldMapping,
      int otherPartitionId) {
    int[] coordinates = prepareCoordinatesArray();
    final int[] otherCoordinates = other.getPartitionCoordinates(otherPartitionId);
    // The cartesian coordinates are derived first, and the function slot is written right after.
    // Both must be set before the lookup in the dictionary.
    this.cartesianPart.calculateCoordinatesUsingCoordinatesFromImplyingPartitioning(
        other.cartesianPart.getPartitioningFields(),
        other.cartesianPart.getPartitioningFunctions(),
        otherCoordinates,
        fieldMapping,
        coordinates);
    // The implied function value comes only from the other partitioning's function output, which
    // is read from its last coordinate slot. The fields of the function are not needed.
    coordinates[this.cartesianPart.fields.length] =
        this.multiFieldsModuloFunction.compute(
            other.multiFieldsModuloFunction,
            otherCoordinates[other.cartesianPart.fields.length]);
    // A coordinate tuple that has not been seen yet gets a new partition ID, so the result is
    // always a valid ID of this partitioning.
    return getOrMapPartitionId(coordinates);
  }

  @Override
  public int[] getPartitionCoordinates(int partitionId) {
    return getPartitionCoordinatesKnowingPartitionId(partitionId);
  }

  @Override
  protected boolean canSkipPartitionOnOtherPart(int[] fields) {
    // Partitions can be skipped on the function part only when all partitioning fields, cartesian
    // and function, are among the given fields. One missing field means the hash cannot be known.
    for (int f : this.fields) {
      if (!ArrayUtil.contains(fields, f)) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected boolean isPartitionedByValueOnOtherPart(int field) {
    // No field alone determines a partition through its value, because the function mixes several
    // fields.
    return false;
  }

  @Override
  public TIntIntMap getPartitionedByValueMap(int partitionId) {
    // The map is always empty for the same reason, and a new map is returned on each call.
    return new QIntIntHashMap();
  }

  @Override
  protected int[] prepareCoordinatesArrayWithWildCard() {
    // This has the same layout as prepareCoordinatesArray. Slots that are never filled stay -1 and
    // act as wildcards when partition IDs are matched.
    return createCoordinatesArray(WILDCARD_VALUE, this.cartesianPart.fields.length + 1);
  }

  @Override
  protected TIntSet getPartitionIdsForPartialRecord(
      int[] fields, int[] values, int[] coordinatesWithWildcard) {
    final int result = this.multiFieldsModuloFunction.computeWithPartialRecords(fields, values);
    // A -1 from the function is kept in the last slot as a wildcard, so every partition of the
    // function part can match. Any other result pins that slot to one value.
    coordinatesWithWildcard[this.cartesianPart.fields.length] = (result == -1) ? -1 : result;

    return getMatchedPartitionIds(coordinatesWithWildcard);
  }

  /**
   * Gets the partition IDs of {@code this} partitioning that might overlap with the provided partition ID of a less
   * restrictive partitioning.
   *
   * @param reducedPartitioning {@link MultipleFieldsModuloPartitioning} Partitioning that is less restrictive
   * than {@code this}.
   * @param reducedPartitionId int partition ID of the less restrictive partitioning.
   * @return TIntSet of all the partition IDs of {@code this} partitioning that might overlap with the provided
   * partition ID of the less restrictive partitioning.
   */
  protected TIntSet getPossiblePartitionIds(MultipleFieldsModuloPartitioning reducedPartitioning, int reducedPartitionId) {
    final int[] coordinatesWithWildcard = prepareCoordinatesArrayWithWildCard();
    final int[] otherCoordinates = reducedPartitioning.getPartitionCoordinates(reducedPartitionId);
    // Cartesian fields that the reduced partitioning does not fix stay -1, so this can match
    // several partitions of this partitioning.
    this.cartesianPart.calculateCoordinatesForPartialRecord(
        reducedPartitioning.getPartitioningFields(), otherCoordinates, coordinatesWithWildcard);
    // The reduced function output is turned into this function's value, so only partitions whose
    // function slot agrees are kept.
    coordinatesWithWildcard[this.cartesianPart.fields.length] =
        this.multiFieldsModuloFunction.compute(reducedPartitioning.multiFieldsModuloFunction,
            otherCoordinates[reducedPartitioning.cartesianPart.fields.length]);

    return getMatchedPartitionIds(coordinatesWithWildcard);
  }

  /**
   * Reduction is possible only when the selection is not empty and covers every partitioning
   * field. A copy of the fields is returned so callers cannot change them.
   */
  @Override
  public int[] canBeReduced(int[] selectedFields) {
    // Reducible only if all the partitioning fields are selected.
    return selectedFields.length > 0 && ArrayUtil.containsAll(selectedFields, this.fields)
        ? Arrays.copyOf(this.fields, this.fields.length)
        : null;
  }

  @Override
  public IPartitioning createReducedPartitioning(int[] selectedFields) {
    // With no selected field, nothing is left to partition on.
    if (selectedFields.length == 0) {
      return ConstantPartitioning.INSTANCE;
    }

    final APartitioningWithMultipleStandalonePartitionings.PartitioningReductionResult reducedStandalone =
        this.cartesianPart.reducePartitioning(selectedFields);

    // When even one function field is not selected, the function is dropped and only the reduced
    // cartesian part is kept.
    if (!ArrayUtil.containsAll(selectedFields, this.multiFieldsModuloFunction.fields)) {
      // Partially reduced => no reduce of the multi fields function
      return reducedStandalone.toPartitioning();
    }

    // The modulo applies on a fully reduced function => create a new partitioning
    final CartesianSubPartitioning reducedStandalonePartitioning =
        reducedStandalone.fields.isEmpty()
            ? CartesianSubPartitioning.EMPTY_INSTANCE
            : new CartesianSubPartitioning(
                reducedStandalone.getFields(), reducedStandalone.getFunctions());

    // The function is copied, and its field array is copied with it.
    return new MultipleFieldsModuloPartitioning(
        reducedStandalonePartitioning,
        new MultipleFieldsModuloFunction(this.multiFieldsModuloFunction));
  }

  public IntIntFunction[] getPartitioningFunctions() {
    final IntIntFunction[] result =
        Arrays.copyOf(this.cartesianPart.functions, this.cartesianPart.functions.length + 1);
    // The modulo function sits at the last index, matching the last coordinate slot. The cartesian
    // functions keep their own order before it.
    result[this.cartesianPart.functions.length] = this.multiFieldsModuloFunction.moduloFunc;
    return result;
  }

  @Override
  public MultipleFieldsModuloPartitioning translate(TIntIntMap fieldMapping) {
    final int[] translatedFields = IPartitioning.translateFields(this.cartesianPart.fields, fieldMapping);
    final MultipleFieldsModuloFunction translatedMultiFunction =
        this.multiFieldsModuloFunction.translate(fieldMapping);
    // The cartesian fields must stay sorted after translation. If they are not, fields and
    // functions are sorted together so each function stays with its field.
    final boolean needSortForCartesianFields = !ArrayUtil.isSorted(translatedFields);
    final IntIntFunction[] alignedFunctions;

    if (needSortForCartesianFields) {
      alignedFunctions = Arrays.copyOf(this.cartesianPart.functions, this.cartesianPart.functions.length);
      PartitioningUtil.sortFieldsAndFunctions(translatedFields, alignedFunctions, 0, translatedFields.length);
    } else {
      alignedFunctions = this.cartesianPart.functions;
    }

    final int[] allFields = ArrayUtil.concat(translatedFields, translatedMultiFunction.fields);
    final IWritableDictionary<int[]> dictionary;

    // After the sort, the dictionary coordinates no longer line up with the new field order, so
    // the dictionary is rebuilt from the old and new field arrays.
    if (needSortForCartesianFields) {
      // We sorted the translated fields and functions..
      // For that, we must update the translating dictionary!
      dictionary = PartitioningUtil.translateDictionary(
          this.coordinatesToPartitionId, this.fields, allFields, fieldMapping);
    } else {
      // Without a sort, the coordinate order is unchanged and the same dictionary is reused.
      dictionary = this.coordinatesToPartitionId;
    }
    return new MultipleFieldsModuloPartitioning(
        new CartesianSubPartitioning(translatedFields, alignedFunctions),
        dictionary, translatedMultiFunction, allFields
    );
  }

  // cartesianPart is excluded since it is handled by super.
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    MultipleFieldsModuloPartitioning that = (MultipleFieldsModuloPartitioning) o;
    // The cartesian part is compared by super, so this only adds the fields and the function.
    if (!Arrays.equals(this.fields, that.fields)) {
      return false;
    }
    return this.multiFieldsModuloFunction.equals(that.multiFieldsModuloFunction);
  }

  // cartesianPart is excluded since it is handled by super.
  @Override
  public int hashCode() {
    int result = super.hashCode();
    // This follows the same members as equals, keeping the hash consistent with it.
    result = 31 * result + Arrays.hashCode(this.fields);
    result = 31 * result + this.multiFieldsModuloFunction.hashCode();
    return result;
  }

  @Override
  protected void getHumanStringOfOtherPart(
      StringBuilder sb, IFieldNameSupplier fieldNameSupplier) {
    sb.append(this.multiFieldsModuloFunction.toHumanString(fieldNameSupplier));
  }

  @Override
  public String toString() {
    return getClass().getSimpleName()
        + "{"
        + toHumanString(PositionToStringFieldSupplier.INSTANCE)
        + "}";
  }

  /**
   * Modulo function applied on a group of fields.
   *
   * <p>The fields must be sorted in a deterministic order.
   */
  @EqualsAndHashCode
  public static class MultipleFieldsModuloFunction {
    /** All fields involved in the modulo operation. Given in a deterministic order. */
    @Getter protected final int[] fields;

    /** The modulo operation that will be applied on a group of fields. */
    protected final IntIntFunction moduloFunc;

    /**
     * Create a modulo function of a group of fields.
     *
     * @param fields int[] Fields on which the modulo function is applied.
     * @param moduloFunc {@link IntIntFunction} The modulo function to apply.
     */
    public MultipleFieldsModuloFunction(int[] fields, IntIntFunction moduloFunc) {
      // A function on one field is rejected. That case is a plain single-field partitioning.
      if (fields.length < 2) {
        throw new ConfigurationException(
            "A multiple fields modulo function requires at least two fields.",
            "Add more fields to the function or use another function.");
      }

      this.fields = fields;
      this.moduloFunc = moduloFunc;
      final int cardinality = moduloFunc.getCardinality();

      // -999 marks an unknown cardinality
      if ((cardinality == -999)
          || (!(moduloFunc instanceof PartitioningUtil.ModuloFunction) && cardinality > 1)) {
        throw new ConfigurationException(
            "The underlying function is not a modulo function or"
                + " it may return an infinite number of result: "
                + moduloFunc
                + '.',
            "The function to apply on the group of fields has to be a modulo function.");
      }
    }

    /**
     * Copy constructor.
     *
     * @param multiFieldsModuloFunction Multi field modulo function to copy.
     */
    public MultipleFieldsModuloFunction(MultipleFieldsModuloFunction multiFieldsModuloFunction) {
      // The field array is copied, and the modulo function instance is shared.
      this(
          Arrays.copyOf(multiFieldsModuloFunction.fields, multiFieldsModuloFunction.fields.length),
              multiFieldsModuloFunction.moduloFunc);
    }

    /**
     * Gets the modulo number of the function; e.g.: {@code 2} for {@code modulo([h,a],2}.
     *
     * @return int the modulo number, given by the cardinality of the underlying function.
     */
    public int getModulo() {
      return this.moduloFunc.getCardinality();
    }

    /**
     * Get a partition from a record.
     *
     * @param recordReader Reader of a record.
     * @return the value between 0 and the modulo function exclusive.
     */
    public int compute(IPositionalReader recordReader) {
      final int[] fieldValues = new int[this.fields.length];

      for (int i = 0; i < this.fields.length; i++) {
        fieldValues[i] = recordReader.readInt(this.fields[i]);
      }

      final int hashcode = PointHashing.hashCode(fieldValues);
      // The hash covers the values in the order of the function's fields, and its absolute value
      // is passed to the modulo so that the input is not negative. The partial-record path below
      // hashes the same way, so a partial record that holds every function field gets the same
      // value as a full record.
      return this.moduloFunc.compute(Math.abs(hashcode));
    }

    /**
     * See {@link IntIntFunction#compute(IntIntFunction, int)}.
     *
     * @param other The other function applied.
     * @param otherOutput The result of applying the other function.
     * @return The new value..
     */
    public int compute(MultipleFieldsModuloFunction other, int otherOutput) {
      return this.moduloFunc.compute(other.moduloFunc, otherOutput);
    }

    /**
     * Same as {@link #compute(IPositionalReader)} but with record having only a subset of the required fields.
     *
     * @param knownFields int[] Known fields of partial record.
     * @param values int[] Values of the known fields.
     * @return The value or -1 if the provided fields are not enough to calculate the function value.
     */
    public int computeWithPartialRecords(int[] knownFields, int[] values) {
      // This is a quick exit. With fewer known fields than function fields, at least one field
      // must be missing, so the value cannot be computed.
      if (this.fields.length > knownFields.length) {
        return -1;
      }

      final int[] fieldValues = new int[this.fields.length];

      for (int i = 0; i < this.fields.length; i++) {
        int indexInKnown = ArrayUtil.indexOf(knownFields, this.fields[i]);
        // One missing function field is enough to make the hash unknown. In that case -1 is
        // returned as a wildcard instead of a partial value.
        if (indexInKnown == -1) {
          return -1;
        }

        fieldValues[i] = values[indexInKnown];
      }

      final int hashcode = PointHashing.hashCode(fieldValues);
      // This uses the same hashing as compute(IPositionalReader), so a partial record that
      // contains all the function fields lands in the same partition as the full record would.
      return this.moduloFunc.compute(Math.abs(hashcode));
    }

    /**
     * Gets the number of different values that the function could return.
     *
     * @return int maximum number of results.
     */
    public int getCardinality() {
      return this.moduloFunc.getCardinality();
    }

    /**
     * Check if {@code this} is a function of the given function: both must act on the same number of
     * fields, each field of {@code other} must be mapped to the field of {@code this} at the same
     * position, and the underlying modulo function of {@code this} must be a function of the one of
     * {@code other}.
     *
     * @param other       {@link MultipleFieldsModuloFunction} The supposedly less restrictive function.
     * @param fieldMapping {@link TIntIntMap} A mapping between the fields of {@code this} and {@code other} partitioning.
     *                     Needed if {@code other} partitioning has no elementary partitioning with same fields
     *                     and parameters than a one from {@code this}.
     * @return boolean indicating if the modulo function over multiple fields can be considered as a function of a less restrictive function,
     * from another partitioning scheme.
     */
    public boolean isFunctionOf(MultipleFieldsModuloFunction other, TIntIntMap fieldMapping) {
      if (this.fields.length != other.fields.length) {
        return false;
      }

      for (int i = 0; i < other.fields.length; i++) {
        // verify the field of the other function can be found
        if (this.fields[i] != fieldMapping.get(other.fields[i])) {
          return false;
        }
      }

      // This is checked only after the fields line up. The final answer then depends on the modulo
      // functions alone.
      return this.moduloFunc.isFunctionOf(other.moduloFunc);
    }

    public String toHumanString(IFieldNameSupplier fieldNameSupplier) {
      return this.moduloFunc.toHumanString(IntStream.of(this.fields)
          .mapToObj(fieldNameSupplier).toList());
    }

    @Override
    public String toString() {
      return getClass().getSimpleName() + "{" + this.toHumanString(
          PositionToStringFieldSupplier.INSTANCE) + "}";
    }

    public MultipleFieldsModuloFunction translate(TIntIntMap fieldMapping) {
      // The translated fields keep the original position order and are not sorted, because the
      // hash depends on that order.
      return new MultipleFieldsModuloFunction(
          IPartitioning.translateFields(this.fields, fieldMapping), this.moduloFunc);
    }
  }

  /**
   * Specific {@link IPartitioningVisitor} class that determines whether the partitioning that
   * implements the main one also implies it. It checks if both have a modulo on same fields under
   * particular conditions. Indeed, two modulo functions managing same fields but with different
   * modulo numbers are not equal. Nevertheless, they might imply each other if their modulo numbers
   * are multiple.
   *
   * <p>This visitor MUST be called on the potentially less restricting partitioning.
   */
  public static class MultipleFieldsModuloPartitioningImplicationChecker
          extends APartitioningImplicationChecker<MultipleFieldsModuloPartitioning> {

    public MultipleFieldsModuloPartitioningImplicationChecker(
            MultipleFieldsModuloPartitioning impliedPartitioning, TIntIntMap fieldMapping) {
      super(impliedPartitioning, fieldMapping);
    }

    @Override
    public Boolean visit(ConstantPartitioning partitioning) {
      return false; // not equal to MultiFieldsModuloPartitioning
    }

    @Override
    public Boolean visit(SinglePartitioning partitioning) {
      return false; // not equal to MultiFieldsModuloPartitioning
    }

    @Override
    public Boolean visit(CartesianProductPartitioning partitioning) {
      return false; // not equal to MultiFieldsModuloPartitioning
    }

    @Override
    public Boolean visit(HierarchicalPartitioning partitioning) {
      return false; // not equal to MultiFieldsModuloPartitioning
    }

    @Override
    public Boolean visit(MultipleFieldsModuloPartitioning partitioning) {
      // verify whether the cartesian partition of 'this' implies
      // the cartesian partition of the other partitioning
      if (!this.impliedPartitioning.cartesianPart.isImpliedBy(
          partitioning.cartesianPart, this.fieldMapping)) {
        return false;
      }
      // verify whether the multiFieldsModuloFunction is the same
      // or is a function of the other one
      return this.impliedPartitioning.multiFieldsModuloFunction.isFunctionOf(
          partitioning.multiFieldsModuloFunction, this.fieldMapping);
    }
  }

  /**
   * Specific {@link IPartitioningVisitor} class that retrieves the partition of {@code this} implied by a
   * partition of another partitioning. Only another {@link MultipleFieldsModuloPartitioning} is supported.
   *
   * <p>This visitor MUST be called on the potentially less restricting partitioning.
   */
  public static class MultipleFieldsModuloPartitioningImpliedPartitionRetriever
          extends AImpliedPartitionRetriever<MultipleFieldsModuloPartitioning> {

    public MultipleFieldsModuloPartitioningImpliedPartitionRetriever(
            MultipleFieldsModuloPartitioning impliedPartitioning, TIntIntMap fieldMapping, int implyingPartitionId) {
      super(impliedPartitioning, fieldMapping, implyingPartitionId);
    }

    @Override
    public Integer visit(ConstantPartitioning partitioning) {
      return throwCannotGetImpliedPartition(partitioning);
    }

    @Override
    public Integer visit(SinglePartitioning partitioning) {
      return throwCannotGetImpliedPartition(partitioning);
    }

    @Override
    public Integer visit(CartesianProductPartitioning partitioning) {
      return throwCannotGetImpliedPartition(partitioning);
    }

    @Override
    public Integer visit(HierarchicalPartitioning partitioning) {
      return throwCannotGetImpliedPartition(partitioning);
    }

    @Override
    public Integer visit(MultipleFieldsModuloPartitioning partitioning) {
      return this.impliedPartitioning.getPartitionId(
              partitioning, this.fieldMapping, this.implyingPartitionId);
    }
  }

  /**
   * Specific {@link IPartitioningVisitor} class that searches for an original partition from an original
   * partitioning {@code this} depending on a previously reduced partition id of an implying partitioning
   * (from which the reduction resulted). {@code this} partitioning implied the reduced partitioning.
   *
   * <p>This visitor MUST be called on the very original partitioning.
   */
  public static class MultipleFieldsModuloPartitioningOriginalPartitionSeeker
          extends AOriginalPartitionRetriever<MultipleFieldsModuloPartitioning> {

    public MultipleFieldsModuloPartitioningOriginalPartitionSeeker(MultipleFieldsModuloPartitioning originalPartitioning, int reducedPartitionId) {
      super(originalPartitioning, reducedPartitionId);
    }

    @Override
    public TIntSet visit(ConstantPartitioning partitioning) {
      // When the reduced partitioning is constant, every original partition might overlap, so all
      // IDs from 0 to the dictionary size minus one are returned.
      return new TIntHashSet(IntStream.range(0, this.originalPartitioning
          .coordinatesToPartitionId.size()).toArray());
    }

    @Override
    public TIntSet visit(MultipleFieldsModuloPartitioning reducedPartitioning) {
      return this.originalPartitioning.getPossiblePartitionIds(reducedPartitioning, this.reducedPartitionId);
    }
  }

  /**
   * Specific {@link IPartitioningVisitor} class that calculates the greatest common partitioning from a first
   * {@link MultipleFieldsModuloPartitioning} and another one.
   *
   * <p>This visitor MUST be called on the partitioning to combine with the another one.
   */
  public static class GcpCalculator extends AGreatestCommonPartitioningCalculator<MultipleFieldsModuloPartitioning> {

    public GcpCalculator(MultipleFieldsModuloPartitioning partitioning, TIntSet targetFields) {
      super(partitioning, targetFields);
    }

    @Override
    public IPartitioning visit(SinglePartitioning other) {
      return combine(other, this.partitioning);
    }

    @Override
    public IPartitioning visit(CartesianProductPartitioning other) {
      return combine(other, this.partitioning.cartesianPart);
    }

    @Override
    public IPartitioning visit(MultipleFieldsModuloPartitioning other) {
      // no need to recalculate the GCP if the other partitioning scheme matches with this one
      if (this.partitioning.equals(other)
          && this.targetFields.containsAll(this.partitioning.getPartitioningFields())) {
        return this.partitioning;
      }

      // in this case we calculate the GCP between the two cartesian partitions
      final int[] standaloneFields =
          intersectFields(this.partitioning.cartesianPart.fields, other.cartesianPart.fields);

      // then we try to combine the two multiFieldsModuloFunctions
      // only if they act on the same target fields
      final MultipleFieldsModuloFunction newMultiFunction =
          canCombineMultiFieldFunction(other) ? combine(other.multiFieldsModuloFunction) : null;

      // if at least a cartesian field or a combined multi field function is found
      // we can compute its result, whether one it nil
      if (standaloneFields.length == 0 && newMultiFunction == null) {
        // When there is no common cartesian field and no combined function, only the constant
        // partitioning remains.
        return ConstantPartitioning.INSTANCE;
      } else {
        // before measuring lengths, we need to sort our arrays to retain only
        // the functions of same type on same field. Please give a look to the
        // following example to have an understanding if the method below:
        //
        // given this = fX:N.fY:M.T0:8.T1:2,
        // other = fY:R.T0:8.fX:S.T1:2.T2:3
        //
        // we must sort the 'standaloneFields' and the fields related functions
        // such that we have 'retain and combine' the functions if they operate
        // on the same fields
        Arrays.sort(standaloneFields);

        final TIntList fields = new TIntArrayList();
        final List<IntIntFunction> functions = new ArrayList<>();
        retainAndCombineFunctions(standaloneFields, this.partitioning.cartesianPart,
            other.cartesianPart, fields, functions);

        // save some work and based the partitioning creation on the greatest
        // common elements among the given partitioning
        if (newMultiFunction != null) {
          // A combined function with no cartesian field yields a partitioning that holds the
          // function alone.
          return fields.isEmpty()
              ? new MultipleFieldsModuloPartitioning(newMultiFunction)
              : new MultipleFieldsModuloPartitioning(
                  new CartesianSubPartitioning(
                      fields.toArray(), functions.toArray(new IntIntFunction[0])),
                  newMultiFunction);
        } else if (!fields.isEmpty()) {
          // A single retained field gives a SinglePartitioning, and two or more give a cartesian
          // product.
          return fields.size() == 1
              ? new SinglePartitioning(fields.get(0), functions.get(0))
              : new CartesianProductPartitioning(
                  fields.toArray(), functions.toArray(new IntIntFunction[0]));
        } else {
          // this is the case where the input arguments has a 'standalone'
          // field *but* this one, even if it is a key of the input sets,
          // may not be retained among the output of the current method
          return ConstantPartitioning.INSTANCE;
        }
      }
    }

    @Override
    public IPartitioning visit(HierarchicalPartitioning other) {
      return combine(this.partitioning, other);
    }

    @Override
    public IPartitioning visit(AdaptivePartitioning adaptivePartitioning) {
      return combine(this.partitioning, adaptivePartitioning);
    }

    /**
     * Determines whether the multi fields function of {@code this} can be combined with the provided one.
     *
     * <p>They can be if they operates on the same fields and these fields are also retained.
     *
     * @param other {@link MultipleFieldsModuloPartitioning} The partitioning with which to perform the combination.
     * @return boolean {@code true} if the multi fields function of {@code this} can be combined with the provided one,
     * {@code false} otherwise.
     */
    protected boolean canCombineMultiFieldFunction(MultipleFieldsModuloPartitioning other) {
      final int[] thisMultiFields = this.partitioning.multiFieldsModuloFunction.fields;
      final int[] otherMultiFields = other.multiFieldsModuloFunction.fields;

      // The functions hash the field values in field order, so the fields must be the same and in
      // the same order.
      return Arrays.equals(thisMultiFields, otherMultiFields)
              && this.targetFields.containsAll(thisMultiFields);
    }

    /**
     * Combines the multi fields function of {@code this} with another provided one.
     *
     * @param otherFunction {@link MultipleFieldsModuloFunction} The function with which to perform the combination.
     * @return {@link MultipleFieldsModuloFunction} the constructed function based on {@code this} and the other
     * provided, or {@code null} if the greatest common divisor of both modulos is 1.
     */
    protected MultipleFieldsModuloFunction combine(MultipleFieldsModuloFunction otherFunction) {
      final int thisModulo = this.partitioning.multiFieldsModuloFunction.getCardinality();
      final int otherModulo = otherFunction.getCardinality();

      // With equal modulos, the other function is returned unchanged, together with its own field
      // order.
      if (thisModulo == otherModulo) {
        return otherFunction;
      }

      // The common modulo is the greatest common divisor. For example, moduli 6 and 4 give 2,
      // while 3 and 5 give 1, which means no common function part.
      final int gcdModulo = gcd(thisModulo, otherModulo);

      return gcdModulo == 1
          ? null
          : new MultipleFieldsModuloFunction(
                  this.partitioning.multiFieldsModuloFunction.fields,
                  PartitioningUtil.createModuloFunction(gcdModulo));
    }
  }
}
