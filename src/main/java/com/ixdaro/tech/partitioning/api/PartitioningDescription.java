package com.ixdaro.tech.partitioning.api;

import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.internal.impl.PartitioningUtil;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * A basic partitioning description that is not constant, made of partitioning fields and the
 * {@link IPartitioningFunctionDescription} applied on each of them.
 */
@Getter
@EqualsAndHashCode(doNotUseGetters = true)
public sealed class PartitioningDescription
  implements IPartitioningDescription
  permits
    MultipleFieldsModuloPartitioningDescription,
    HierarchicalPartitioningDescription {

  protected final List<String> partitioningFields;
  protected final List<IPartitioningFunctionDescription> partitioningFunctions;

  /**
   * Constructor of {@link PartitioningDescription}.
   *
   * @param fields List of all partitioning fields
   * @param functions List of all partitioning functions
   */
  public PartitioningDescription(
      @NonNull final List<String> fields,
      @NonNull final List<IPartitioningFunctionDescription> functions) {
    // Defensive copies also reject null elements, because List.copyOf throws NullPointerException
    // on them.
    this.partitioningFields = List.copyOf(fields);
    this.partitioningFunctions = List.copyOf(functions);

    // Checked on the inputs after copying. A list of fields with no functions passes here and is
    // only caught later by the size check in isUsedForPartitioning.
    if (functions.isEmpty() && fields.isEmpty()) {
      throw new IllegalArgumentException(
          "Rather use "
              + ConstantPartitioningDescription.class.getSimpleName()
              + " if you don't provide any partitioning fields or functions.");
    }
  }

  /**
   * Tells whether the field is involved in the partitioning scheme or not.
   *
   * @param fieldName Name of the field
   * @return True if the field is used for a partitioning, false otherwise
   */
  @Override
  public boolean isUsedForPartitioning(final String fieldName) {
    return isUsedForPartitioning(fieldName, partitioningFields, partitioningFunctions);
  }

  /**
   * Tells whether the field is involved in the partitioning scheme or not. The partitioning scheme
   * is defined by both {@code partitioningFields} and {@code partitioningFunctions}.
   *
   * @param fieldName Name of the field
   * @param partitioningFields All field involved in the partitioning
   * @param partitioningFunctions Partitioning functions applied on fields. Functions are defined
   *     with indices corresponding to the ones in {@code partitioningFields}. So {@code
   *     partitioningFields.get(0)} is involved in {@code partitioningFunctions.get(0)}, etc.
   * @return True if the field is used for a partitioning, false otherwise
   */
  protected boolean isUsedForPartitioning(
      final String fieldName,
      final List<String> partitioningFields,
      final List<IPartitioningFunctionDescription> partitioningFunctions) {

    // Fields and functions are matched by index, so lists of different sizes cannot be matched up.
    if (partitioningFields.size() != partitioningFunctions.size()) {
      throw new IllegalStateException(
          "The provided list of fields and functions must have "
              + "the same size.");
    }
    for (int i = 0; i < partitioningFields.size(); ++i) {
      // A field matched only with a constant function does not split the data, so it is not
      // reported as used.
      if (fieldName.equals(partitioningFields.get(i))
          && !PartitioningUtil.isConstantFunctionPartitioning(partitioningFunctions.get(i))) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    // The output depends on the subclass's toHumanString, so subclasses change it by overriding
    // that method.
    return getClass().getSimpleName() + "{" + toHumanString() + "}";
  }
}
