package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.core.internal.trove.IIntIntMultiMap;
import com.ixdaro.tech.core.internal.trove.impl.IntIntArrayListMultiMap;
import com.ixdaro.tech.core.internal.trove.impl.QIntIntHashMap;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.SharedDelegateDictionary;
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

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Partitioning which defines partition using a Cartesian product of some fields and a partitioning
 * hierarchy on the other fields.
 *
 */
public class HierarchicalPartitioning extends APartitioningWithCartesianAsSubPartitioning
    implements IPartitioning.IPartitioningWithMultipleSubPartitionings {

  /**
   * Serial version UID for Java Serialization.
   */
  private static final long serialVersionUID = 1L;
  /**
   * Value of the fields that are not used in a given partition.
   */
  public static final int FIELD_NOT_USED_VALUE = -2;

  /**
   * Partitioning fields.
   */
  protected final int[] fields;

  /**
   * Root partitioning node.
   */
  protected final APartitioningNode rootPartitioningNode;

  /**
   * Fields used in the hierarchy, sorted.
   */
  protected final int[] hierarchyFields;
  /**
   * Statuses of fields used in the hierarchy. {@code partitionedByValueInHierarchy[i]} is {@code
   * true} if the hierarchy partitions by value on the field {@code hierarchyFields[i]}.
   */
  protected final boolean[] partitionedByValueInHierarchy;

  /**
   * Constructor.
   *
   * @param cartesian the sub partitioning using Cartesian product of its partitioning functions
   * @param dictionary the reified dictionary
   * @param rootNode the partitioning node at root
   * @param fields the partitioning fields
   * @param hierarchyFields the fields in the hierarchy
   */
  public HierarchicalPartitioning(CartesianSubPartitioning cartesian, IWritableDictionary<int[]> dictionary, APartitioningNode rootNode,
      int[] fields, int[] hierarchyFields) {
    super(cartesian, dictionary);
    this.hierarchyFields = hierarchyFields;
    this.fields = fields;

    // Several lookups use ArrayUtil.indexOf and contains on hierarchyFields, and
    // partitionedByValueInHierarchy is indexed in the same order, so the sort order is an
    // invariant of this class.
    if(!ArrayUtil.isSorted(hierarchyFields)) {
      throw new IllegalArgumentException("Hierarchy fields are required to be sorted");
    }
    // A duplicated field would give one field two coordinate slots, so duplicates are rejected
    // here.
    if (new TIntHashSet(fields).size() < fields.length) {
      throw new ConfigurationException(
          "Some partitioning fields used twice in defining this partitioning: "
              + Arrays.toString(fields),
          "A partitioning field should be used only once to declare this partitioning.");
    }

    // A hierarchy with no children makes no decision on any field. Such a setup belongs to a plain
    // Cartesian partitioning instead.
    if (rootNode.getChildren().isEmpty()) {
      throw new ConfigurationException(
          "The hierarchical partitioning has no decision rule.",
          "A hierarchical partitioning must have at least one decision rule based on its "
              + "partitioning fields. If your partitioning assigns only one partitioning function "
              + "for each partitioning field, please use other type of partitioning.");
    }
    this.rootPartitioningNode = rootNode;
    this.partitionedByValueInHierarchy = new boolean[hierarchyFields.length];
    // Built once here so isPartitionedByValueOnOtherPart is a single index lookup. Index i lines
    // up with hierarchyFields[i].
    final int[] partitionedByValue = rootNode.getPartitionedByValueFields(hierarchyFields);
    for (int i = 0; i < hierarchyFields.length; ++i) {
      this.partitionedByValueInHierarchy[i] = ArrayUtil.contains(partitionedByValue, hierarchyFields[i]);
    }
  }

  /**
   * Collects the fields used by the hierarchy and sorts them to meet the constructor's rule. The
   * fields array is laid out as the Cartesian fields first, then the hierarchy fields, and
   * coordinate arrays follow that order.
   */
  public static HierarchicalPartitioning from(CartesianSubPartitioning cartesian, APartitioningNode rootNode) {
    final int[] hierarchyFields = rootNode.accept(new PartitioningNodeWalkers.PartitioningFieldsRetriever()).toArray();
    Arrays.sort(hierarchyFields);
    final int[] allFields = ArrayUtil.concat(cartesian.fields, hierarchyFields);

    // the new reified dictionary size must be the size of all the dimensions, including the hierarchy part
    return new HierarchicalPartitioning(cartesian,
        createDefaultDictionary(cartesian.fields.length + hierarchyFields.length), rootNode, allFields,
        hierarchyFields);
  }

  @Override
  protected int calculateCardinalityOfOtherPart() {
    return rootPartitioningNode.accept(new PartitioningNodeWalkers.CardinalityCalculator()).intValue();
  }

  @Override
  public <T> T accept(final IPartitioningVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  protected boolean canOtherPartImplyCartesianPartitioning(int[] otherFields,
      IntIntFunction[] otherFunctions, TIntIntMap fieldMapping, TIntSet matchedHierarchyFields) {
    return rootPartitioningNode.implies(otherFields, otherFunctions, fieldMapping,
        matchedHierarchyFields);
  }

  /**
   * Returns the partition ID of this partitioning which contains a partition of the given {@link
   * HierarchicalPartitioning}, which is uniquely identified by <code>otherPartitionId</code>.
   *
   * @param other the {@link HierarchicalPartitioning} that implies this partitioning
   * @param fieldMapping the mapping to translate field IDs in <code>other</code> to those in <code>
   *                     this</code>
   * @param otherPartitionId the partition ID of the given {@link HierarchicalPartitioning}
   * @return the partition ID of this partitioning which contains the given partition
   */
  protected int getPartitionId(HierarchicalPartitioning other, TIntIntMap fieldMapping,
      int otherPartitionId) {
    final int[] otherCoordinates = other.getPartitionCoordinates(otherPartitionId);
    final int[] otherFields = other.getPartitioningFields();
    final IntIntFunction[] otherFunctions = other.getPartitioningFunctions(otherPartitionId);
    return getPartitionIdFromOtherPartitioningFunctions(otherFields, otherCoordinates,
        otherFunctions, fieldMapping);
  }

  /**
   * Returns the partition ID of this partitioning which contains a partition of the given {@link
   * CartesianProductPartitioning}, which is uniquely identified by <code>otherPartitionId</code>.
   *
   * @param other the Cartesian product partitioning that implies this partitioning
   * @param fieldMapping the mapping to translate field IDs in <code>other</code> to those in <code>
   *                     this</code>
   * @param otherPartitionId the partition ID of the given {@link CartesianProductPartitioning}
   * @return the partition ID of this partitioning which contains the given partition
   */
  protected int getPartitionId(CartesianProductPartitioning other, TIntIntMap fieldMapping,
      int otherPartitionId) {
    final int[] otherCoordinates = other.getPartitionCoordinates(otherPartitionId);
    final int[] otherFields = other.getPartitioningFields();
    final IntIntFunction[] otherFunctions = other.getPartitioningFunctions();
    return getPartitionIdFromOtherPartitioningFunctions(otherFields, otherCoordinates,
        otherFunctions, fieldMapping);
  }

  /**
   * Returns the partition ID of this partitioning which contains a partition of the given
   * partitioning identified by <code>otherFields</code>, <code>otherCoordinates</code> and
   * <code>otherFunctions</code>.
   *
   * @param otherFields the partitioning fields of the partitioning that implies this partitioning
   * @param otherCoordinates the coordinates identifying the partition of the given partitioning
   * @param otherFunctions the partitioning functions of the partitioning that implies this
   *                       partitioning
   * @param fieldMapping the mapping to translate field IDs in <code>otherFields</code> to those of
   *                     <code>this</code>
   * @return the partition ID of this partitioning which contains the given partition
   */
  protected int getPartitionIdFromOtherPartitioningFunctions(
      int[] otherFields,
      int[] otherCoordinates,
      IntIntFunction[] otherFunctions,
      TIntIntMap fieldMapping) {
    final int[] coordinates = prepareCoordinatesArray();
    // The Cartesian part fills its coordinates first. The hierarchy walk then writes into the same
    // array, so both halves end up in one key for getOrMapPartitionId.
    cartesianPart.calculateCoordinatesUsingCoordinatesFromImplyingPartitioning(otherFields,
        otherFunctions, otherCoordinates, fieldMapping, coordinates);
    // in otherFields, a field that can not be found on this partitioning is mapped to -1,
    // which is not a field of this partitioning
    final int[] translatedOtherFields = Arrays
        .stream(otherFields)
        .map(field -> fieldMapping.containsKey(field) ? fieldMapping.get(field) : -1)
        .toArray();
    rootPartitioningNode
        .calculateCoordinatesForPartitionFromAnotherPartitioning(
            translatedOtherFields, otherFunctions, otherCoordinates, fields, coordinates);
    return getOrMapPartitionId(coordinates);
  }

  /**
   * Creates a coordinates array with size equals to the number of partitioning fields.
   */
  @Override
  protected int[] prepareCoordinatesArray() {
    // Every slot starts as FIELD_NOT_USED_VALUE (-2). Hierarchy fields that the path to a leaf
    // does not reach keep -2, which gives the same key for every record in that partition.
    return createCoordinatesArray(FIELD_NOT_USED_VALUE, fields.length);
  }

  @Override
  protected void calculateCoordinatesOnOtherPart(IPositionalReader recordReader,
      int[] coordinates) {
    rootPartitioningNode.calculateCoordinates(recordReader, coordinates, fields);
  }

  @Override
  public int[] getPartitioningFields() {
    return fields;
  }

  /**
   * Retrieves the root partitioning node of this partitioning.
   *
   * @return the root partitioning node
   */
  public APartitioningNode getRootNode() {
    return rootPartitioningNode;
  }

  @Override
  public int[] getPartitionCoordinates(final int partitionId) {
    // Stored coordinates may hold encoded values. Each one is decoded, so callers get plain
    // values, with -2 still marking an unused field and -1 still passing through as is.
    final int[] encodedCoordinatesArray = getPartitionCoordinatesKnowingPartitionId(partitionId);
    final int[] result = new int[encodedCoordinatesArray.length];
    for (int i = 0; i < encodedCoordinatesArray.length; ++i) {
      result[i] = decode(encodedCoordinatesArray[i]);
    }
    return result;
  }

  /**
   * Encodes the given coordinate value into its negative counterpart.
   *
   * @param value the coordinate value
   * @return the encoded value
   */
  protected static int encode(final int value) {
    // Maps a value v to -v - 3, so 0 becomes -3 and 5 becomes -8. Every encoded value is below -2,
    // which keeps it clear of FIELD_NOT_USED_VALUE (-2) and the -1 wildcard, so the three kinds of
    // coordinate never collide.
    return -value - 2 - 1;
  }

  /**
   * @param coordinateValue some coordinate value
   * @return whether the value is encoded
   */
  public static boolean isEncoded(final int coordinateValue) {
    // Values of -2 and -1 are the markers for an unused field and a wildcard, so only values
    // strictly below -2 count as encoded.
    return coordinateValue < FIELD_NOT_USED_VALUE;
  }

  /**
   * Decodes the given value if it is encoded i.e. lower than -2.
   *
   * @param coordinate the coordinate value
   * @return the decoded value
   */
  protected static int decode(final int coordinate) {
    // Inverse of encode: -8 gives 5 and -3 gives 0. Non-negative values and the -1 and -2 markers
    // come back unchanged, so this can be applied to any stored coordinate.
    return isEncoded(coordinate) ? -coordinate - 2 - 1 : coordinate;
  }

  @Override
  protected boolean canSkipPartitionOnOtherPart(int[] fields) {
    for (int field : fields) {
      if (ArrayUtil.contains(hierarchyFields, field)) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected boolean isPartitionedByValueOnOtherPart(int field) {
    final int hierarchyIndex = ArrayUtil.indexOf(hierarchyFields, field);
    // Fields outside the hierarchy give false.
    return hierarchyIndex == -1 ? false : partitionedByValueInHierarchy[hierarchyIndex];
  }

  @Override
  public TIntIntMap getPartitionedByValueMap(int partitionId) {
    final TIntIntMap result = new QIntIntHashMap();
    final int[] coordinates = getPartitionCoordinatesKnowingPartitionId(partitionId);
    final IntIntFunction[] functions = getPartitioningFunctions(partitionId);
    for (int i = 0; i < fields.length; ++i) {
      // Functions can be null for hierarchy fields the partition's path does not use, so those
      // fields are skipped. Only invertible functions have a coordinate that stands for a single
      // field value.
      if (functions[i] != null && functions[i].isInvertible()) {
        result.put(fields[i], decode(coordinates[i]));
      }
    }
    return result;
  }

  @Override
  public TIntList getPartitionedByValueFields(int partitionId) {
    final TIntList result = new TIntArrayList();
    final IntIntFunction[] functions = getPartitioningFunctions(partitionId);
    for (int i = 0; i < fields.length; ++i) {
      if (functions[i] != null && functions[i].isInvertible()) {
        result.add(fields[i]);
      }
    }
    return result;
  }

  @Override
  public boolean canDropPartition(final IIntIntMultiMap<TIntList> removeCondition) {
    // If any cartesian field is not partitioned by value, we cannot infer for certain
    // that a partition needs to be dropped (each value of the cartesian product serves another
    // hierarchical partitioning tree connected to this hierarchy).
    for (final int fid : cartesianPart.fields) {
      // A condition on a Cartesian field that is not partitioned by value cannot be matched to a
      // single partition.
      if (removeCondition.containsKey(fid) && !cartesianPart.checkFieldPartitionedByValue(fid)) {
        return false;
      }
    }
    // Keeping only the fields used for the hierarchy.
    // We allow other fields not in the hierarchy as long as they are all in the cartesian.
    final IIntIntMultiMap<TIntList> conditionOnHierarchyFields =
        new IntIntArrayListMultiMap(-1);
    for (final int fid : removeCondition.keys()) {
      if (ArrayUtil.contains(hierarchyFields, fid)) {
        conditionOnHierarchyFields.put(fid, removeCondition.get(fid));
      } else if (!ArrayUtil.contains(cartesianPart.fields, fid)) {
        return false;
      }
    }
    return rootPartitioningNode.canDropPartition(conditionOnHierarchyFields);
  }

  /**
   * Creates an empty coordinates array with size equals to the number of partitioning fields. The
   * fields array is considered to be the same as returned by {@link #getPartitioningFields()}
   */
  @Override
  protected int[] prepareCoordinatesArrayWithWildCard() {
    // Uses -1 as the wildcard, in contrast with -2 for an unused field, so partial-record lookups
    // can tell "any value" from "not part of this partition".
    return createCoordinatesArray(WILDCARD_VALUE, fields.length);
  }

  @Override
  protected TIntSet getPartitionIdsForPartialRecord(final int[] currentFields,
      final int[] currentValues,
      final int[] coordinatesWithWildcard) {
    return rootPartitioningNode.accept(
        new PartitioningNodeWalkers.MatchedPartitionIdsRetriever(this, currentFields, currentValues,
            coordinatesWithWildcard));
  }

  /**
   * Retrieves the IDs of the partitions of this partitioning matching the given coordinates of a
   * reduced partitioning.
   */
  public TIntSet getOriginalPartitionIds(final int[] reducedPartitioningFields,
      final int[] reducedPartitionCoordinates) {
    // prepare record to query with, which is (some) target field values associated with their values
    // in the reduced partitioning
    final int[] coordinatesWithWildcard = prepareCoordinatesArrayWithWildCard();
    cartesianPart.calculateCoordinatesForPartialRecord(reducedPartitioningFields,
        reducedPartitionCoordinates, coordinatesWithWildcard);
    return rootPartitioningNode.accept(
        new PartitioningNodeWalkers.OriginalPartitionIdsRetriever(this, reducedPartitioningFields, reducedPartitionCoordinates,
            coordinatesWithWildcard));
  }

  @Override
  public int[] canBeReduced(final int[] selectedFields) {
    // An empty selection cannot be reduced, so null is returned. Null is also returned when
    // nothing matched.
    if (selectedFields.length == 0) {
      return null;
    }

    final TIntList reductionFields = new TIntArrayList();
    for (final int selectedField : selectedFields) {
      if (ArrayUtil.contains(cartesianPart.fields, selectedField)) {
        reductionFields.add(selectedField);
      }
    }

    // Walks the root node's fields in order and stops at the first one that is not selected. Only
    // a prefix of the root fields can be kept, because a later decision depends on the earlier
    // ones.
    for (final int hierarchicalField : rootPartitioningNode.fields) {
      if (!ArrayUtil.contains(selectedFields, hierarchicalField)) {
        break;
      }
      reductionFields.add(hierarchicalField);
    }

    return reductionFields.isEmpty() ? null : reductionFields.toArray();
  }

  @Override
  public IPartitioning createReducedPartitioning(final int[] selectedFields) {
    // reduce the cartesian part
    final APartitioningWithMultipleStandalonePartitionings.PartitioningReductionResult reducedStandalone =
        cartesianPart.reducePartitioning(selectedFields);

    // Simple reduction of the hierarchy part.
    final APartitioningNode reducedNode =
        ArrayUtil.contains(selectedFields, rootPartitioningNode.fields[0])
            ? rootPartitioningNode.createReducedPartitioning(selectedFields)
            : null;

    if (reducedNode == null) {
      // only the cartesian could be kept
      return (reducedStandalone.toPartitioning());
    }

    // A reduced node with no children is no longer a hierarchy. Its functions join the Cartesian
    // part, except those of cardinality 1, which would add one constant value and split nothing.
    if (reducedNode.children.isEmpty()) {
      // only keep the first element of the partitioning hierarchy
      for (int i = 0; i < reducedNode.fields.length; i++) {
        if (reducedNode.functions[i].getCardinality() != 1) {
          reducedStandalone.addPartitioning(reducedNode.fields[i], reducedNode.functions[i]);
        }
      }

      return (reducedStandalone.toPartitioning());
    }

    // Uses the shared empty instance when no Cartesian field remains.
    final CartesianSubPartitioning reducedStandalonePartitioning =
        reducedStandalone.fields.size() == 0
            ? CartesianSubPartitioning.EMPTY_INSTANCE
            : new CartesianSubPartitioning(reducedStandalone.getFields(),
                reducedStandalone.getFunctions());

    return HierarchicalPartitioning.from(reducedStandalonePartitioning, reducedNode);
  }

  @Override
  public HierarchicalPartitioning translate(final TIntIntMap fieldMapping) {
    final int[] translatedFields = IPartitioning.translateFields(cartesianPart.fields, fieldMapping);
    // Translation can reorder field ids. The Cartesian functions are sorted together with their
    // fields on a copy, so the original functions array is never changed.
    final boolean needSortingCartesianFields = !ArrayUtil.isSorted(translatedFields);
    final IntIntFunction[] alignedFunctions;
    if (needSortingCartesianFields) {
      alignedFunctions = Arrays.copyOf(cartesianPart.functions, cartesianPart.functions.length);
      PartitioningUtil.sortFieldsAndFunctions(translatedFields, alignedFunctions, 0, translatedFields.length);
    } else {
      alignedFunctions = cartesianPart.functions;
    }

    final int[] translatedHierarchyFields = IPartitioning.translateFields(hierarchyFields, fieldMapping);
    final boolean needSortingHierarchyFields = !ArrayUtil.isSorted(translatedHierarchyFields);
    if (needSortingHierarchyFields) {
      // Hierarchy fields must stay sorted to satisfy the constructor.
      Arrays.sort(translatedHierarchyFields);
    }

    final int[] allFields = ArrayUtil.concat(translatedFields, translatedHierarchyFields);
    final IWritableDictionary<int[]> dictionary;
    // If neither part was reordered, the coordinate layout is unchanged and the existing key-to-ID
    // content still applies. Otherwise the keys are rewritten for the new field order.
    if (!needSortingCartesianFields && !needSortingHierarchyFields) {
      // we can re use the same dictionary content as it does not need to be sorted
      dictionary = coordinatesToPartitionId;
    } else {
      dictionary =
          PartitioningUtil.translateDictionary(coordinatesToPartitionId, fields, allFields, fieldMapping);
    }
    return new HierarchicalPartitioning(
        new CartesianSubPartitioning(translatedFields, alignedFunctions),
        SharedDelegateDictionary.share(dictionary),
        rootPartitioningNode.translate(fieldMapping),
        allFields,
        translatedHierarchyFields);
  }

  @Override
  protected void getHumanStringOfOtherPart(
      final StringBuilder sb,
      final IFieldNameSupplier fieldNameSupplier) {
    rootPartitioningNode.toHumanString(fieldNameSupplier, sb, 0);
  }

  public IntIntFunction[] getPartitioningFunctions(final int partitionId) {
    // Starts with the Cartesian functions and is padded with nulls to fields.length. The tree then
    // fills the hierarchy slots that lie on the partition's path, so unused hierarchy fields stay
    // null.
    final IntIntFunction[] functions =
        Arrays.copyOf(cartesianPart.getPartitioningFunctions(), fields.length);
    final int[] coordinates = getPartitionCoordinatesKnowingPartitionId(partitionId);

    rootPartitioningNode.getPartitioningFunctions(functions, fields, coordinates);
    return functions;
  }

  /**
   * hierarchyFields and the per-field by-value statuses are left out of hashCode and equals. They
   * are derived from the root node and fields, so they stay consistent with these two methods.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (cartesianPart == null ? 0 : cartesianPart.hashCode());
    result = prime * result + Arrays.hashCode(fields);
    result =
        prime
            * result
            + ((rootPartitioningNode == null) ? 0 : rootPartitioningNode.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final HierarchicalPartitioning other = (HierarchicalPartitioning) obj;
    if (cartesianPart == null) {
      if (other.cartesianPart != null) {
        return false;
      }
    } else if (!cartesianPart.equals(other.cartesianPart)) {
      return false;
    }
    if (!Arrays.equals(fields, other.fields)) {
      return false;
    }

    if (rootPartitioningNode == null) {
      if (other.rootPartitioningNode != null) {
        return false;
      }
    } else if (!rootPartitioningNode.equals(other.rootPartitioningNode)) {
      return false;
    }

    return true;
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName()
        + "{"
        + toHumanString(PositionToStringFieldSupplier.INSTANCE)
        + "}";
  }

  /**
   * Checks the implication relationship between hierarchical partitioning.
   *
   * <p>Checks if the visited partitioning implies the given hierarchical partitioning
   * whereas the implication pairs of fields are given by the field mapping.
   *
   */
  public static class HierarchicalPartitioningImplicationChecker
      extends APartitioningImplicationChecker<HierarchicalPartitioning> {

    /**
     * Constructor.
     *
     * @param impliedPartitioning the other hierarchical partitioning
     * @param fieldMapping the field mapping which gives pairs of fields that needs to be checked
     *     for implication/ implied
     */
    public HierarchicalPartitioningImplicationChecker(
        final HierarchicalPartitioning impliedPartitioning,
        final TIntIntMap fieldMapping) {
      super(impliedPartitioning, fieldMapping);
    }

    /**
     * Partitionings with no hierarchical structure are reported as never implying a hierarchical
     * one.
     */
    @Override
    public Boolean visit(final ConstantPartitioning partitioning) {
      return false;
    }

    @Override
    public Boolean visit(final SinglePartitioning partitioning) {
      return false;
    }

    @Override
    public Boolean visit(final MultipleFieldsModuloPartitioning partitioning) {
      return false;
    }

    @Override
    public Boolean visit(final CartesianProductPartitioning partitioning) {
      // we want to check whether the cartesian product implies the hierarchical partitioning.
      final int[] otherFields = partitioning.getPartitioningFields();
      final IntIntFunction[] otherFunctions = partitioning.getPartitioningFunctions();
      // Both the Cartesian part and the tree must be implied by the same Cartesian fields and
      // functions.
      return impliedPartitioning.cartesianPart.isImpliedBy(otherFields, otherFunctions, fieldMapping)
          && impliedPartitioning.rootPartitioningNode.isImpliedBy(
              otherFields,
              otherFunctions,
              fieldMapping);
    }

    @Override
    public Boolean visit(final HierarchicalPartitioning partitioning) {
      // we want to check whether the given hierarchical partitioning implies the implied one
      return impliedPartitioning.cartesianPart.isImpliedBy(partitioning.cartesianPart, fieldMapping)
          && impliedPartitioning.rootPartitioningNode.isImpliedBy(
              partitioning.rootPartitioningNode,
              fieldMapping);
    }
  }

  /**
   * Calculates partition ID of this hierarchical partitioning from the partition ID of the other
   * partitioning.
   */
  public static class HierarchicalPartitioningImpliedPartitionRetriever
      extends AImpliedPartitionRetriever<HierarchicalPartitioning> {

    /**
     * Constructor.
     *
     * @param impliedPartitioning this partitioning
     * @param fieldMapping the implication pairs
     * @param implyingPartitionId the partition ID of the other partitioning
     */
    public HierarchicalPartitioningImpliedPartitionRetriever(
        final HierarchicalPartitioning impliedPartitioning,
        final TIntIntMap fieldMapping,
        final int implyingPartitionId) {
      super(impliedPartitioning, fieldMapping, implyingPartitionId);
    }

    @Override
    public Integer visit(final ConstantPartitioning partitioning) {
      // These kinds cannot be mapped to a single partition of this partitioning, so the retrieval
      // throws.
      return throwCannotGetImpliedPartition(partitioning);
    }

    @Override
    public Integer visit(final SinglePartitioning partitioning) {
      return throwCannotGetImpliedPartition(partitioning);
    }

    @Override
    public Integer visit(final CartesianProductPartitioning partitioning) {
      return impliedPartitioning.getPartitionId(partitioning, fieldMapping, implyingPartitionId);
    }

    @Override
    public Integer visit(final HierarchicalPartitioning partitioning) {
      return impliedPartitioning.getPartitionId(partitioning, fieldMapping, implyingPartitionId);
    }

    @Override
    public Integer visit(final MultipleFieldsModuloPartitioning partitioning) {
      return throwCannotGetImpliedPartition(partitioning);
    }
  }

  /**
   * Reconstructs the set of partition IDs for partitioning fields of the reduced hierarchical
   * partitioning.
   */
  public static class HierarchicalPartitioningOriginalPartitionRetriever
      extends AOriginalPartitionRetriever<HierarchicalPartitioning> {

    /**
     * Constructor.
     *
     * @param originalPartitioning the original hierarchical partitioning
     * @param reducedPartitionId the partition ID of the reduced partitioning
     */
    public HierarchicalPartitioningOriginalPartitionRetriever(
        final HierarchicalPartitioning originalPartitioning,
        final int reducedPartitionId) {
      super(originalPartitioning, reducedPartitionId);
    }

    @Override
    public TIntSet visit(final ConstantPartitioning partitioning) {
      // A constant reduced partitioning has a single partition, so every original partition ID,
      // from 0 to the dictionary size minus one, maps to it.
      return new TIntHashSet(IntStream
          .range(0, originalPartitioning.coordinatesToPartitionId.size()).toArray());
    }

    @Override
    public TIntSet visit(final SinglePartitioning reducedPartitioning) {
      return originalPartitioning.getOriginalPartitionIds(
          reducedPartitioning.getPartitioningFields(),
          new int[] {reducedPartitionId});
    }

    @Override
    public TIntSet visit(final CartesianProductPartitioning reducedPartitioning) {
      return originalPartitioning.getOriginalPartitionIds(
          reducedPartitioning.getPartitioningFields(),
          reducedPartitioning
              .getPartitionCoordinates(reducedPartitionId));
    }

    @Override
    public TIntSet visit(final HierarchicalPartitioning reducedPartitioning) {
      final int[] otherFields = reducedPartitioning.getPartitioningFields();
      // The raw coordinates are kept encoded on purpose. Entries equal to -2 are dropped, so only
      // fields decided for that partition constrain the original lookup.
      final int[] otherEncodedCoordinates =
          reducedPartitioning.getPartitionCoordinatesKnowingPartitionId(reducedPartitionId);

      // fields not used on the reduced partition are excluded
      final TIntList filteredFields = new TIntArrayList(otherFields.length);
      final TIntList filteredCoordinates = new TIntArrayList(otherEncodedCoordinates.length);
      for (int i = 0; i < otherFields.length; ++i) {
        if (otherEncodedCoordinates[i] != FIELD_NOT_USED_VALUE) {
          filteredFields.add(otherFields[i]);
          filteredCoordinates.add(otherEncodedCoordinates[i]);
        }
      }
      return originalPartitioning.getOriginalPartitionIds(filteredFields.toArray(),
          filteredCoordinates.toArray());
    }

  }

  /**
   * Computes the GCP of a {@link HierarchicalPartitioning} with other partitionings.
   */
  public static class GcpCalculator extends AGreatestCommonPartitioningCalculator<HierarchicalPartitioning> {

    /**
     * Constructor.
     *
     * @param partitioning this hierarchical partitioning
     * @param targetFields the target fields
     */
    public GcpCalculator(final HierarchicalPartitioning partitioning, final TIntSet targetFields) {
      super(partitioning, targetFields);
    }

    @Override
    public IPartitioning visit(final SinglePartitioning other) {
      return combine(other, partitioning);
    }

    @Override
    public IPartitioning visit(final CartesianProductPartitioning other) {
      // Only the Cartesian part of this partitioning is combined with a Cartesian product.
      return combine(other, partitioning.cartesianPart);
    }

    @Override
    public IPartitioning visit(final HierarchicalPartitioning other) {
      // Only an equal partitioning whose fields all lie in the target set is returned whole.
      // Otherwise the result falls back to the common part of the two Cartesian sub-partitionings.
      if (this.partitioning.equals(other)
          && this.targetFields.containsAll(this.partitioning.getPartitioningFields())) {
        return this.partitioning;
      }
      return combine(partitioning.cartesianPart, other.cartesianPart);
    }

    @Override
    public IPartitioning visit(final MultipleFieldsModuloPartitioning other) {
      return combine(other, partitioning);
    }

    @Override
    public IPartitioning visit(final AdaptivePartitioning adaptive) {
      return combine(partitioning, adaptive);
    }
  }

}
