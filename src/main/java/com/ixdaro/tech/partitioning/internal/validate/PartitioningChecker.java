package com.ixdaro.tech.partitioning.internal.validate;

import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.api.MultipleFieldsModuloPartitioningDescription;
import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.AdaptivePartitioning;
import com.ixdaro.tech.partitioning.internal.impl.CartesianProductPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.ConstantPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.HierarchicalPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.MultipleFieldsModuloPartitioning;
import com.ixdaro.tech.partitioning.internal.visitor.IPartitioningVisitor;
import com.ixdaro.tech.partitioning.internal.visitor.SinglePartitioning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Check that a {@link IPartitioning} is equivalent to a {@link IPartitioningDescription}
 * by comparing their underlying {@link IPartitioningFunctionDescription}.
 */
public class PartitioningChecker implements IPartitioningVisitor<Boolean> {
  /** Expected partitioning. */
  private final IPartitioningDescription description;

  /**
   * Maps each field name of the description to the int field index used by the partitioning.
   */
  private final Map<String, Integer> fieldIdxs;

  /**
   * Creates a checker for {@link IPartitioningDescription} and an existing {@link IPartitioning}.
   *
   * <p>This constructor assumes that {@link IPartitioning} uses {@code int} representation for
   * field names.
   *
   * @param expectedPartitioning description of expected partitioning
   */
  public PartitioningChecker(IPartitioningDescription expectedPartitioning) {
    // Every field name must be a decimal integer string, otherwise parseInt throws
    // NumberFormatException.
    this(
        expectedPartitioning,
        expectedPartitioning.getPartitioningFields().stream()
            .collect(Collectors.toMap(Function.identity(), Integer::parseInt)));
  }

  /**
   * Creates a checker for {@link IPartitioningDescription} and an existing {@link IPartitioning}.
   *
   * @param expectedPartitioning description of expected partitioning
   * @param fieldIdxs links string and integer representation of a field
   */
  public PartitioningChecker(
      IPartitioningDescription expectedPartitioning, Map<String, Integer> fieldIdxs) {
    this.description = expectedPartitioning;
    this.fieldIdxs = fieldIdxs;
  }

  @Override
  public Boolean visit(ConstantPartitioning partitioning) {
    // A constant partitioning matches only a description that is not multi-field and has no
    // fields.
    return isNotMultiField() && this.description.getPartitioningFields().isEmpty();
  }

  @Override
  public Boolean visit(SinglePartitioning partitioning) {
    // A single partitioning carries one function, so the description must have exactly one.
    return isNotMultiField()
        && this.description.getPartitioningFunctions().size() == 1
        && areSameFunctions(
            this.description.getPartitioningFields(),
            this.description.getPartitioningFunctions(),
            partitioning.getPartitioningFields(),
            new IntIntFunction[] {partitioning.getPartitioningFunction()});
  }

  @Override
  public Boolean visit(CartesianProductPartitioning partitioning) {
    return isNotMultiField()
        && areSameFunctions(
            this.description.getPartitioningFields(),
            this.description.getPartitioningFunctions(),
            partitioning.getPartitioningFields(),
            partitioning.getPartitioningFunctions());
  }

  @Override
  public Boolean visit(HierarchicalPartitioning partitioning) {
    throw new UnsupportedOperationException(
        "Cannot represent a hierarchical partitioning with a string");
  }

  @Override
  public Boolean visit(MultipleFieldsModuloPartitioning partitioning) {
    // A multi-field partitioning only matches a multi-field description, which the cast below
    // relies on.
    if (isNotMultiField()) {
      return false;
    }
    final MultipleFieldsModuloPartitioningDescription mDescription =
        (MultipleFieldsModuloPartitioningDescription) this.description;
    final MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription
        multiDesc = mDescription.getMultiFieldsModuloFunction();
    final MultipleFieldsModuloPartitioning.MultipleFieldsModuloFunction multiFunc =
        partitioning.getMultiFieldsModuloFunction();
    if (multiFunc.getCardinality() != multiDesc.getCardinality()) {
      return false;
    }
    // Extract the indexes of the fields of the multi-field function.
    final int[] fieldIndexes = multiDesc.getFields().stream()
        .mapToInt(name -> this.fieldIdxs.getOrDefault(name, -1))
        .toArray();
    // Only the count and membership of the group's fields are compared, not their order.
    if (fieldIndexes.length != multiFunc.getFields().length ||
        !ArrayUtil.containsAll(fieldIndexes, multiFunc.getFields())) {
      return false;
    }

    // Fields outside the multi-field group must match the cartesian part.
    return areSameFunctions(
            mDescription.getStandaloneFields(),
            mDescription.getStandaloneFunctions(),
            partitioning.getCartesianPart().getPartitioningFields(),
            partitioning.getCartesianPart().getPartitioningFunctions());
  }

  @Override
  public Boolean visit(AdaptivePartitioning partitioning) {
    List<String> descFields = description.getPartitioningFields();
    int[] partFields = partitioning.getPartitioningFields();
    if (descFields.size() != partFields.length) {
      return false;
    }
    // Only field indices are compared, in order, not functions. A name missing from fieldIdxs
    // makes get return null, and unboxing it throws NullPointerException.
    int[] descIndices = descFields.stream().mapToInt(this.fieldIdxs::get).toArray();
    return Arrays.equals(descIndices, partFields);
  }

  @Override
  public Boolean visitOthers(IPartitioning partitioning) {
    return false;
  }

  private boolean isNotMultiField() {
    return !(this.description instanceof MultipleFieldsModuloPartitioningDescription);
  }

  /**
   * Verifies that the functions match each other.
   *
   * @param fieldNames ordered list of fields
   * @param fields ordered list of partitioning descriptions to the same fields
   * @param from encoded fields on which the functions to check are applied
   * @param functions partitioning to check
   * @return whether they apply to the same list of fields and use the same functions
   */
  private boolean areSameFunctions(
      List<String> fieldNames,
      List<IPartitioningFunctionDescription> fields,
      int[] from,
      IntIntFunction[] functions) {
    // Same number of functions?
    if (from.length != fieldNames.size()) {
      return false;
    }

    final Set<String> usedFields = new HashSet<>();

    // Simple check when fields keep the same order
    final int end = fieldNames.size();
    // The first pass pairs functions by field index. Names missing from fieldIdxs or absent from
    // the partitioning's fields are left for the second pass.
    for (int i = 0; i < end; i++) {
      final String fieldName = fieldNames.get(i);
      final int fieldIdx = this.fieldIdxs.getOrDefault(fieldName, -1);
      if (fieldIdx < 0) {
        continue;
      }
      int functionIdx = ArrayUtil.indexOf(from, fieldIdx);
      if (functionIdx < 0) {
        continue;
      }
      usedFields.add(fieldName);
      if (!areSameFunction(fields.get(i), functions[functionIdx])) {
        return false;
      }
    }
    // Every function of the partitioning was matched by field index.
    if (usedFields.size() == from.length) {
      return true;
    }

    // Field order does not match, extract list of unknown fields in the functions.
    final List<Integer> indices = collectUnknownFieldPositions(from);

    // Check each function with unknown field.
    final List<IntIntFunction> candidates = indices.stream()
        .map(idx -> functions[idx])
        .collect(Collectors.toCollection(ArrayList::new));
    // The second pass pairs each remaining description field with the first equal function among
    // those on unknown fields. Each function is used at most once.
    final int len = fieldNames.size();
    for (int i = 0; i < len; i++) {
      final String fieldName = fieldNames.get(i);
      if (usedFields.contains(fieldName)) {
        // already computed
        continue;
      }
      final OptionalInt match = findMatchingFunction(fields.get(i), candidates);
      if (match.isPresent()) {
        usedFields.add(fieldName);

        // Remove this function from candidates
        candidates.remove(match.getAsInt());
      } else {
        // Any remaining description field without an equal function means a mismatch.
        return false;
      }
    }

    return true;
  }

  private boolean areSameFunction(
      IPartitioningFunctionDescription description,
      IntIntFunction function) {
    // Functions are compared through the equals of the function built from the description.
    return description.toFunction().equals(function);
  }

  private List<Integer> collectUnknownFieldPositions(int[] from) {
    final List<Integer> indices = new ArrayList<>();

    // Unknown fields are encoded downward from Integer.MAX_VALUE, and collection stops at the
    // first missing code. For example, from = [3, MAX_VALUE, MAX_VALUE - 1] gives positions [1,
    // 2].
    int nextUnknown = Integer.MAX_VALUE;
    while (true) {
      final int idx = ArrayUtil.indexOf(from, nextUnknown);
      if (idx < 0) {
        break;
      }
      indices.add(idx);
      nextUnknown--;
    }
    return indices;
  }

  private OptionalInt findMatchingFunction(
      IPartitioningFunctionDescription description,
      List<IntIntFunction> candidates) {
    final int end = candidates.size();
    for (int i = 0; i < end; i++) {
      final IntIntFunction candidate = candidates.get(i);
      if (areSameFunction(description, candidate)) {
        return OptionalInt.of(i);
      }
    }
    return OptionalInt.empty();
  }
}
