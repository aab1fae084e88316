/*
 * Implements a partitioning-tree node whose coordinates combine per-field functions with one
 * combined function computed over several fields together, held in multipleFieldsModuloFunction.
 * The node's fields array has a fixed layout: an optional decision field first, then sorted
 * ordinary fields, then the sorted fields of the combined function; functions holds entries only
 * for the fields before that trailing segment. Coordinates can be filled from full records, from
 * partial records or from another partitioning's coordinates. In each case every field of the
 * combined function receives the same encoded value. Reduction and translation rebuild nodes that
 * keep this layout, because the constructor rejects any other.
 */
package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.IFieldNameSupplier;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Getter;

/**
 * Node of a partitioning hierarchy with multi modulo function field.
 *
 * <p>Works the same way as {@link PartitioningNode} apart from:
 *
 * <ul>
 *   <li>It keeps track of ModuloFunction ref
 *   <li>It implements the {@link #calculateCoordinatesForRecordsUsingDefaultPartitioningRule}
 *   <li>{@link #toHumanString} output
 * </ul>
 *
 * This node type is a specialization of {@link PartitioningNode}.
 */
public class PartitioningNodeWithMultiFieldsModulo extends APartitioningNode {

  /** Modulo function of fields used in {@link #calculateCoordinatesForRecordsUsingDefaultPartitioningRule} */
  @Getter
  protected final MultipleFieldsModuloPartitioning.MultipleFieldsModuloFunction multipleFieldsModuloFunction;
  /**
   * Whether the first field of this node is a decision field, placed before the other fields and
   * the multi-modulo fields.
   */
  protected final boolean hasDecisionField;


  /**
   * Constructor.
   *
   * @param fields The id of the fields on which apply the partitioning function.
   * @param functions The partitioning function on each field.
   * @param multipleFieldsModuloFunction MultiModuloFunction to be applied on the multi-modulo fields
   * @param children The child levels.
   * @param dict The dictionary to which the field values are related.
   * @param hasDecisionField whether the first field of this node is a decision field
   */
  public PartitioningNodeWithMultiFieldsModulo(
      final int[] fields,
      final IntIntFunction[] functions,
      final MultipleFieldsModuloPartitioning.MultipleFieldsModuloFunction multipleFieldsModuloFunction,
      final TIntObjectMap<APartitioningNode> children,
      final IDictionary<Object> dict,
      final boolean hasDecisionField) {

    // The base constructor receives the full fields array, including the trailing fields of the
    // combined function that have no entry in functions.
    super(fields, functions, children, dict);
    this.multipleFieldsModuloFunction =
        Objects.requireNonNull(
            multipleFieldsModuloFunction,
            "The multiple fields modulo function should not be null.");
    this.hasDecisionField = hasDecisionField;
    // Checks only the trailing segment holding the combined function's fields. For example, fields
    // {d, 3, 7, 2, 5} with a two-field combined function checks {2, 5} at indexes 3 to 5.
    if (!ArrayUtil.isSorted(
        fields, fields.length - multipleFieldsModuloFunction.fields.length, fields.length)) {
      throw new IllegalArgumentException("Multi-modulo fields must be sorted");
    }
    // Checks the ordinary fields between the decision field and the trailing segment, which is {3,
    // 7} at indexes 1 to 3 in the example above. The decision field is left out of the order
    // check.
    if (!ArrayUtil.isSorted(
        fields, hasDecisionField ? 1 : 0, fields.length - multipleFieldsModuloFunction.fields.length)) {
      throw new IllegalArgumentException("Provided fields are required to be sorted");
    }
  }

  @Override
  public int[] getFields() {
    return super.getFields();
  }

  @Override
  public IntIntFunction[] getDefaultPartitioningFunctions() {
    return super.getDefaultPartitioningFunctions();
  }

  /**
   * Double dispatch, so the walker gets the overload for this concrete node type.
   */
  @Override
  public <T> T accept(final PartitioningNodeWalkers.APartitioningNodeWalker<T> visitor) {
    return visitor.walk(this);
  }

  /**
   * Returns true only when the other node has the same type, this combined function is a function
   * of the other's under the mapping, and each ordinary field of this node is reached by a mapped
   * field of the other node whose function this field's function is a function of.
   */
  @Override
  protected boolean isDefaultPartitioningRuleImplied(
      final APartitioningNode otherNode, final TIntIntMap fieldMapping) {
    if (!(otherNode instanceof PartitioningNodeWithMultiFieldsModulo)) {
      return false;
    }

    if (!this.multipleFieldsModuloFunction.isFunctionOf(
        ((PartitioningNodeWithMultiFieldsModulo) otherNode).multipleFieldsModuloFunction,
        fieldMapping)) {
      return false;
    }

    // every non multi-modulo field must be partitioned by a function of the other node's function
    int count = multipleFieldsModuloFunction.fields.length;
    for (int i = 0; i < otherNode.fields.length; i++) {
      final int otherField = otherNode.fields[i];
      // Fields of the other node with no entry in the mapping cannot match anything here and add
      // nothing to the count.
      if (fieldMapping.containsKey(otherField)) {
        // the mapping is known, the field is used.
        final int index = ArrayUtil.indexOf(this.fields, fieldMapping.get(otherField));
        // An index of -1 means the mapped field is not in this node. Fields of the combined
        // function are skipped so they are not counted twice.
        if (index != -1
            && !ArrayUtil.contains(multipleFieldsModuloFunction.fields,
              this.fields[index])) {
          if (this.functions[index].isFunctionOf(otherNode.functions[i])) {
            count += 1;
          }
        }
      }
    }
    return count == this.fields.length;
  }

  /**
   * Fills this node's slots in coordinates, located through partitioningFields. The combined value
   * is computed once from the record and reused for each of its fields, and each slot is checked
   * against -2 before it is written.
   */
  @Override
  protected void calculateCoordinatesForRecordsUsingDefaultPartitioningRule(
      final int[] coordinates, final int[] partitioningFields, final IPositionalReader recordReader) {
    final int v;
    // fill in the coordinates
    v = HierarchicalPartitioning.encode(this.multipleFieldsModuloFunction.compute(recordReader));
    // fill in the result
    for (int i = 0; i < this.fields.length; i += 1) {
      verifyPartitioningFieldInHierarchicalPartitioning(partitioningFields, this.fields[i]);
      // Throws if a node field is absent from the partitioning fields, so every field of this node
      // must be part of the hierarchy.
      final int index = ArrayUtil.indexOfOrThrow(partitioningFields, this.fields[i]);
      verifyArrayPositionEquals(
          coordinates, this.fields[i], index, -2);
      // mark values computed from moduloFunction
      coordinates[index] =
          ArrayUtil.contains(this.multipleFieldsModuloFunction.fields, this.fields[i])
              ? v
              : HierarchicalPartitioning.encode(
                  this.functions[i].compute(recordReader.readInt(this.fields[i])));
    }
  }

  /**
   * Works on a copy, so the caller's wildcard array is left unchanged. Only slots that are -1 and
   * belong to a known field are filled; all others keep their incoming value.
   */
  @Override
  public int[] calculateCoordinatesForPartialRecordsUsingDefaultPartitioningRule(
      final int[] coordinatesWithWildCard,
      final int[] fields,
      final int[] knownFields,
      final int[] knownValues,
      final boolean fromReducedPartitioning) {
    final int[] res = Arrays.copyOf(coordinatesWithWildCard, coordinatesWithWildCard.length);

    final int v;
    // After a reduction, the slot of a combined-function field already holds the encoded combined
    // value. Decoding the known value of the first such field therefore recovers it, and -1 marks
    // it as unknown.
    if (fromReducedPartitioning) {
      // if the hierarchy of the current node is a reduction of some other partitioning in which
      // these known fields & values were used
      final int indexInKnown = ArrayUtil.indexOf(knownFields,
          this.multipleFieldsModuloFunction.fields[0]);
      // then the modulo value is contained in one of the known value and decoded:
      v = indexInKnown != -1 ? HierarchicalPartitioning.decode(knownValues[indexInKnown]) : -1;
    } else {
      // if the known partial record is from the actual chunk, we can directly compute it from known
      // fields & values:
      v = this.multipleFieldsModuloFunction
          .computeWithPartialRecords(knownFields, knownValues);
    }

    for (int i = 0; i < knownFields.length; i += 1) {
      final int indexInHierarchy = ArrayUtil.indexOfOrThrow(fields, knownFields[i]);
      // Slots that are already resolved are never overwritten.
      if (res[indexInHierarchy] == -1) {
        if (ArrayUtil.contains(
            multipleFieldsModuloFunction.fields, knownFields[i])) {
          // A v of -1 keeps every combined-function slot as a wildcard instead of encoding -1.
          res[indexInHierarchy] = v == -1 ? -1 : HierarchicalPartitioning.encode(v);
        } else {
          final int indexInNodeFields = ArrayUtil.indexOf(this.fields, knownFields[i]);
          res[indexInHierarchy] =
              indexInNodeFields == -1 ?
                  -2 :
                  // the known value is decoded before the function is applied, then encoded again.
                  HierarchicalPartitioning.encode(
                      this.functions[indexInNodeFields].compute(
                          HierarchicalPartitioning.decode(knownValues[i])));
        }
      }
    }

    return res;
  }

  /**
   * An encoded coordinate on the first field means this node's own rule produced the partition, so
   * functions are written for all of its fields. Otherwise the coordinate is a child key: the
   * first field gets the identity function and the lookup continues in that child.
   */
  @Override
  protected void getPartitioningFunctions(
      final IntIntFunction[] functions, final int[] hierarchyFields, final int[] coordinates) {
    final int indexInHierarchy = ArrayUtil.indexOfOrThrow(hierarchyFields, this.fields[0]);
    final int coordinate = coordinates[indexInHierarchy];

    if (HierarchicalPartitioning.isEncoded(coordinate)) {
      functions[indexInHierarchy] =
          ArrayUtil.contains(this.multipleFieldsModuloFunction.fields, this.fields[0])
              ? multipleFieldsModuloFunction.moduloFunc
              : this.functions[0];
      // Starts at 1 because the first field was handled just above.
      for (int i = 1; i < fields.length; i += 1) {
        verifyPartitioningFieldInHierarchicalPartitioning(hierarchyFields, this.fields[i]);
        final int index = ArrayUtil.indexOfOrThrow(hierarchyFields, this.fields[i]);
       if (ArrayUtil.contains(this.multipleFieldsModuloFunction.fields, this.fields[i])) {
          functions[index] = multipleFieldsModuloFunction.moduloFunc;
        } else {
          functions[index] = this.functions[i];
        }
      }
    } else {
      verifyPartitioningFieldInHierarchicalPartitioning(hierarchyFields, this.fields[0]);
      // Each child covers one value of the first field, so that field maps to itself.
      functions[indexInHierarchy] = PartitioningUtil.IdentityFunction.INSTANCE;
      assert this.children != null : "This node has no child node.";
      final APartitioningNode childLevel = this.children.get(coordinate);
      assert childLevel != null :
          "No child node is associated with the value " + this.dict.read(coordinate);
      childLevel.getPartitioningFunctions(functions, hierarchyFields, coordinates);
    }
  }

  /**
   * Removes candidates this node cannot partition by value. These are fields of the combined
   * function, fields absent from this node, and fields whose function is not invertible.
   */
  @Override
  protected void getPartitionedByValueFromCandidates(
      final TIntList candidates, final TIntSet visitedFields) {
    final TIntIterator iter = candidates.iterator();
    while (iter.hasNext()) {
      final int field = iter.next();
      // Fields already marked visited by an ancestor's decision field are kept without checks.
      if (visitedFields.contains(field)) {
        continue;
      }
      if (ArrayUtil.contains(multipleFieldsModuloFunction.fields, field)) {
        iter.remove();
        continue;
      }
      final int index = ArrayUtil.indexOf(this.fields, field);
      if (index == -1 || !this.functions[index].isInvertible()) {
        iter.remove();
      }
    }

    // The decision field is marked visited only while the children are walked, so children keep it
    // as a candidate. It is then unmarked so the caller's set is left as it was found.
    if (hasDecisionField) {
      visitedFields.add(this.fields[0]);
      this.children.forEachValue(
          child -> {
            child.getPartitionedByValueFromCandidates(candidates, visitedFields);
            return true;
          });
      visitedFields.remove(this.fields[0]);
    }
  }

  @Override
  protected APartitioningNode createReducedPartitioning(final int[] selectedFields) {
    // Without the first field, children cannot be selected, so the whole subtree collapses to one
    // partition.
    if (!ArrayUtil.contains(selectedFields, this.fields[0])) {
      // no remaining decision field
      return SinglePartitionPartitioningNode.INSTANCE;
    }

    final TIntList selectedNodeFields = new TIntArrayList();
    final List<IntIntFunction> selectedNodeFunctions = new ArrayList<>();
    // Only ordinary fields are copied here, keeping selectedNodeFunctions aligned with them.
    // Fields of the combined function have no function entry.
    for (int i = 0; i < this.fields.length; i += 1) {
      if (ArrayUtil.contains(selectedFields, this.fields[i])
          && !ArrayUtil.contains(multipleFieldsModuloFunction.fields, this.fields[i])) {
        selectedNodeFields.add(this.fields[i]);
        selectedNodeFunctions.add(this.functions[i]);
      }
    }

    // the multi-modulo function is kept only if all of its fields are selected
    boolean includeMultiFieldsModuloFunction = true;
    // The combined value needs all of its fields, so one missing field drops the whole function.
    // For example, selecting m1 but not m2 keeps neither.
    for (final int fid : multipleFieldsModuloFunction.fields) {
      if (!ArrayUtil.contains(selectedFields, fid)) {
        includeMultiFieldsModuloFunction = false;
        break;
      }
    }

    if (includeMultiFieldsModuloFunction) {
      // Appended last and in their original sorted order, which keeps the trailing-segment layout
      // the constructor checks.
      for(int fid : multipleFieldsModuloFunction.fields) {
        selectedNodeFields.add(fid);
      }
    }

    final TIntObjectMap<APartitioningNode> childNodes =
        new TIntObjectHashMap<>(this.children.size());
    // Child keys are kept as they are; only the child subtrees are reduced.
    this.children.forEachEntry(
        (key, child) -> {
          childNodes.put(key, child.createReducedPartitioning(selectedFields));
          return true;
        });
    return createReducedNode(
        selectedNodeFields, selectedNodeFunctions, includeMultiFieldsModuloFunction, childNodes);
  }

  /**
   * With the combined function kept, this returns a node of this type using a copy of the
   * function. Without it, the result is a plain PartitioningNode, or a single partition when no
   * field remains.
   */
  protected APartitioningNode createReducedNode(
      TIntList selectedNodeFields,
      List<IntIntFunction> selectedNodeFunctions,
      boolean includeMultiFieldsModuloFunction,
      TIntObjectMap<APartitioningNode> childNodes) {
    return includeMultiFieldsModuloFunction
        ? new PartitioningNodeWithMultiFieldsModulo(
            selectedNodeFields.toArray(),
            selectedNodeFunctions.toArray(new IntIntFunction[0]),
            new MultipleFieldsModuloPartitioning.MultipleFieldsModuloFunction(multipleFieldsModuloFunction),
            childNodes,
            this.dict,
            !selectedNodeFields.isEmpty()
              && !ArrayUtil.contains(multipleFieldsModuloFunction.fields,
              selectedNodeFields.get(0)))
        : selectedNodeFields.isEmpty()
            ? SinglePartitionPartitioningNode.INSTANCE
            : new PartitioningNode(
            selectedNodeFields.toArray(),
            selectedNodeFunctions.toArray(new IntIntFunction[0]),
            childNodes,
            this.dict);
  }

  /**
   * For each node field, the other partitioning's coordinate is decoded, passed with the other's
   * function through this field's function (or through the combined function's moduloFunc), then
   * encoded again. Every node field must appear in otherFields, or the lookup throws.
   */
  @Override
  protected void
      calculateCoordinatesForPartitionFromAnotherPartitioningUsingDefaultPartitioningRule(
          final int[] otherFields,
          final IntIntFunction[] otherFunctions,
          final int[] otherCoordinates,
          final int[] partitioningFields,
          final int[] thisCoordinates) {
    for (int i = 0; i < this.fields.length; i += 1) {
      verifyPartitioningFieldInHierarchicalPartitioning(partitioningFields, this.fields[i]);
      final int index = ArrayUtil.indexOfOrThrow(partitioningFields, this.fields[i]);
      verifyArrayPositionEquals(
              thisCoordinates, this.fields[i], index, -2);

      final int indexInOtherFields = ArrayUtil.indexOfOrThrow(otherFields, this.fields[i]);
      if (ArrayUtil.contains(this.multipleFieldsModuloFunction.fields, this.fields[i])) {
        thisCoordinates[index] =
          HierarchicalPartitioning.encode(
            multipleFieldsModuloFunction.moduloFunc.compute(
              otherFunctions[indexInOtherFields],
              HierarchicalPartitioning.decode(otherCoordinates[indexInOtherFields])));
      } else {
        thisCoordinates[index] =
            HierarchicalPartitioning.encode(
                this.functions[i].compute(
                  otherFunctions[indexInOtherFields],
                  HierarchicalPartitioning.decode(otherCoordinates[indexInOtherFields])));
      }
    }
  }

  /**
   * Prints one "For <value> -->" line per child, with children nested one tab deeper. It then
   * prints "For others -->" followed by the ordinary functions joined with " | " and the combined
   * function.
   */
  @Override
  protected void toHumanString(
    final IFieldNameSupplier fieldNameSupplier, final StringBuilder sb, final int indentLevel) {
    final String indent =
        IntStream.range(0, indentLevel).mapToObj(i -> "\t").collect(Collectors.joining());

    final String fieldName = fieldNameSupplier.apply(this.fields[0]);
    if (!this.children.isEmpty()) {
      // The separator is added only when text is already present, so top-level output does not
      // start with an empty line.
      if (sb.length() > 0) {
        sb.append(LINE_SEPARATOR);
      }
      sb.append(indent).append("Field ").append(fieldName).append(LINE_SEPARATOR);
      this.children.forEachEntry(
          (key, subLevel) -> {
            sb.append(indent).append("For ").append(this.dict.read(key)).append(" --> ");
            subLevel.toHumanString(fieldNameSupplier, sb, indentLevel + 1);
            return true;
          });
      sb.append(indent).append("For others").append(" --> ");
    }

    // When there are no children, only the rule line is printed, with no header.
    sb.append(
      IntStream.range(0, this.fields.length)
        // add all functions except those used to compute the modulo
        .filter(i -> !ArrayUtil.contains(multipleFieldsModuloFunction.fields, this.fields[i]))
        .mapToObj(
          i -> this.functions[i].toHumanString(fieldNameSupplier.apply(this.fields[i])))
        .collect(Collectors.joining(" | ")))
      .append(" | ")
      // add the multi-fields modulo function to string
      .append(multipleFieldsModuloFunction.toHumanString(fieldNameSupplier))
      .append(LINE_SEPARATOR);
  }

  /**
   * Field ids change under the mapping, so the order can break. The ordinary segment is re-sorted
   * together with its functions, and the trailing segment is sorted on its own, so the
   * constructor's checks still pass.
   */
  @Override
  public APartitioningNode translate(final TIntIntMap fieldMapping) {
    final TIntObjectMap<APartitioningNode> translatedChildren =
        new TIntObjectHashMap<>(this.children);
    translatedChildren.transformValues(node -> node.translate(fieldMapping));
    final int[] translatedFields =
        IPartitioning.translateFields(this.fields, fieldMapping);

    final IntIntFunction[] alignedFunctions;
    final int otherFieldStart = hasDecisionField ? 1 : 0;
    // Sorting ends at functions.length because the multi-modulo fields come after the functions
    // that have entries. Those fields have no functions and are sorted on their own below.
    final int multiModuloFieldStart = this.functions.length;
    if (ArrayUtil.isSorted(translatedFields, otherFieldStart, multiModuloFieldStart)) {
      alignedFunctions = this.functions;
    } else {
      // The functions are copied before sorting so this node's own array is never reordered.
      alignedFunctions = Arrays.copyOf(this.functions, this.functions.length);
      PartitioningUtil.sortFieldsAndFunctions(translatedFields, alignedFunctions, otherFieldStart, multiModuloFieldStart);
    }
    // The trailing fields have no functions to keep aligned, so a plain sort is enough.
    Arrays.sort(translatedFields, multiModuloFieldStart, translatedFields.length);

    return new PartitioningNodeWithMultiFieldsModulo(
        translatedFields,
        alignedFunctions,
            multipleFieldsModuloFunction.translate(fieldMapping),
        translatedChildren,
        this.dict,
        hasDecisionField);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Requires the exact same class, so instances of a subclass are never equal to this type.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    final PartitioningNodeWithMultiFieldsModulo that = (PartitioningNodeWithMultiFieldsModulo) o;
    return multipleFieldsModuloFunction.equals(that.multipleFieldsModuloFunction);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Includes the combined function, so the hash code stays consistent with equals.
    result = 31 * result + this.multipleFieldsModuloFunction.hashCode();
    return result;
  }
}
