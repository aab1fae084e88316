/*
 * Checks a partitioning description against a store's format and throws ConfigurationException at
 * the first problem. validate dispatches on the description type. Constant and adaptive
 * descriptions are accepted as they are. Hierarchical and multi-field modulo descriptions run the
 * shared field checks plus their own, and every other description runs only the shared checks. The
 * shared checks require the partitioning fields to be distinct, known to the format and valid for
 * it.
 */
package com.ixdaro.tech.partitioning.internal.description;

import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.partitioning.api.HierarchicalPartitioningDescription;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.api.MultipleFieldsModuloPartitioningDescription;
import com.ixdaro.tech.partitioning.api.PartitioningDescription;
import com.ixdaro.tech.partitioning.internal.IPartitioningFormat;
import com.ixdaro.tech.partitioning.internal.IPartitioningFormat.IStorePartitioningFormat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Helper to validate a partitioning.
 *
 * @see IPartitioningDescription
 */
public final class PartitioningValidator {

  private PartitioningValidator() {}

  /**
   * Checks that the definition is valid and consistent with the {@link IPartitioningFormat format}.
   *
   * @param description the description of the partitioning.
   * @param format the format to validate against.
   */
  public static void validate(
      final IPartitioningDescription description,
      final IStorePartitioningFormat format) throws ConfigurationException {
    // Constant and adaptive descriptions get empty handlers, so they pass without any check.
    PartitioningDescriptionVisitor.switchOnTypeConsumer(
        description,
        constant -> {},
        hierarchical -> validateHierarchicalPartitioningDescription(hierarchical, format),
        multi -> validateMultiFieldsModuloPartitioningDescription(multi, format),
        adaptive -> {},
        singleOrCartesian -> validatePartitioning(singleOrCartesian, format));
  }

  /**
   * ConfigurationException must be unchecked, since this method throws it without declaring it.
   */
  private static void validatePartitioning(
      final PartitioningDescription description,
      final IStorePartitioningFormat format) {
    final List<String> fields = description.getPartitioningFields();

    // The fields of the partitioning must all be different.
    if (new HashSet<>(fields).size() != fields.size()) {
      // Comparing sizes catches duplicates: fields [a, b, a] give a set of size 2 against a list
      // of size 3.
      throw new ConfigurationException(
          "Store " + format.getStoreName() + ": Duplicated fields in provided list " + fields + ".",
          "A partitioning field can only be used once to define the partitioning.");
    }

    // Each field must exist in the format and be valid for it.
    for (final String fieldName : fields) {
      // An index of -1 means the format does not know the field. A known field must still pass
      // isValidField, and the message names possible reasons when it fails.
      final int fieldIdx = format.getRecordFieldIndex(fieldName);
      if (fieldIdx == -1) {
        throw new ConfigurationException(
            "Store "
                + format.getStoreName()
                + ": Cannot partition on field "
                + fieldName
                + ", unknown in "
                + format.getName(),
            "Use one field from " + format.getAvailableFieldNames() + ".");
      } else if (!format.isValidField(fieldIdx)) {
        throw new ConfigurationException(
            "Store "
                + format.getStoreName()
                + ": Cannot partition on field "
                + fieldName
                + ", invalid for "
                + format.getName()
                + ". It could be because it is not the key field or the field has no dictionary.",
            "Use one field from " + format.getAvailableFieldNames() + ".");
      }
    }
  }

  private static void validateHierarchicalPartitioningDescription(
      final HierarchicalPartitioningDescription description, final IStorePartitioningFormat format) {
    validatePartitioning(description, format);
    // Seeding the used set with the standalone fields stops any node in the tree from partitioning
    // on one of them again. Each node then adds its own decision field to the set it passes to its
    // children.
    PartitioningNodeValidator.validate(description.getRootNode(), format, new HashSet<>(description.getStandaloneFields()));
  }

  private static void validateMultiFieldsModuloPartitioningDescription(
      final MultipleFieldsModuloPartitioningDescription description, final IStorePartitioningFormat format) {
    // validatePartitioning covers getPartitioningFields, and the checks below add the modulo
    // function's fields.
    validatePartitioning(description, format);
    final MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription moduloFunctionDescription =
        description.getMultiFieldsModuloFunction();
    // The fields of the partitioning function of the node must all be different.
    final List<String> allFields = new ArrayList<>(description.getStandaloneFields().size() + moduloFunctionDescription.getFields().size());
    allFields.addAll(description.getStandaloneFields());
    // Standalone and modulo fields are pooled, so a field named in both counts as a duplicate.
    // Example: standalone [a] and modulo [a, b] give [a, a, b], a list of size 3 against a set of
    // size 2.
    allFields.addAll(moduloFunctionDescription.getFields());

    // This duplicate check runs before the existence checks, so a repeated unknown field is
    // reported as a duplicate.
    if (new HashSet<>(allFields).size() != allFields.size()) {
      throw new ConfigurationException(
          "Store " + format.getStoreName() + ": Duplicated fields in provided list " + allFields + ".",
          "A partitioning field can only be used once to define the partitioning.");
    }

    // Each field must exist in the format and be valid for it.
    for (final String fieldName : moduloFunctionDescription.getFields()) {
      // The same existence and validity checks as in validatePartitioning run on each modulo field
      // in list order, so the first bad field is the one reported.
      final int fieldId = format.getRecordFieldIndex(fieldName);
      if (fieldId == -1) {
        throw new ConfigurationException(
            "Store "
                + format.getStoreName()
                + ": Cannot partition on field "
                + fieldName
                + ", unknown in "
                + format.getName(),
            "Use one field from " + format.getAvailableFieldNames() + ".");
      } else if (!format.isValidField(fieldId)) {
        throw new ConfigurationException(
            "Store "
                + format.getStoreName()
                + ": Cannot partition on field "
                + fieldName
                + ", invalid for "
                + format.getName()
                + ". It could be because it is not the key field or the field has no dictionary.",
            "Use one field from " + format.getAvailableFieldNames() + ".");
      }
    }
  }
}
