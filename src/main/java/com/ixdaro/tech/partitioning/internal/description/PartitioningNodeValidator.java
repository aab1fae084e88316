package com.ixdaro.tech.partitioning.internal.description;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.partitioning.api.node.PartitioningNodeDescription;
import com.ixdaro.tech.partitioning.api.node.PartitioningNodeWithMultiFieldsModuloDescription;
import com.ixdaro.tech.partitioning.internal.IPartitioningFormat;
import com.ixdaro.tech.partitioning.internal.IPartitioningFormat.IStorePartitioningFormat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper to validate a partitioning node hierarchy.
 *
 * @see PartitioningValidator
 */
public final class PartitioningNodeValidator {

  /**
   * Static helper class, never instantiated.
   */
  private PartitioningNodeValidator() {}

  /**
   * Checks that the tree hierarchy is valid and consistent with the {@link IPartitioningFormat
   * format}.
   *
   * @param description the description of the partitioning node.
   * @param format the format to validate against.
   * @param parentUsedFields the fields that are already used to partition because of
   *     {@link PartitioningValidator#validateHierarchicalPartitioningDescription partitioning} and
   *     of parent nodes in the hierarchy.
   */
  public static void validate(
      final PartitioningNodeDescription description,
      final IStorePartitioningFormat format,
      final Set<String> parentUsedFields) throws ConfigurationException {
    // Single-partition nodes have nothing to validate.
    PartitioningNodeDescriptionVisitor.switchOnTypeConsumer(
        description,
        single -> {},
        multi -> validatePartitioningNodeWithMultiFieldsModuloDescription(multi, format, parentUsedFields),
        other -> validatePartitioningNode(description, format, parentUsedFields));
  }

  private static void validatePartitioningNode(
      final PartitioningNodeDescription partitioningNode,
      final IStorePartitioningFormat format,
      final Set<String> parentUsedFields) throws ConfigurationException {
    // Checks that the fields of this node can be used for partitioning.
    validatePartitioningNodeFields(partitioningNode, format, parentUsedFields);

    // A fresh copy is made for each node, so sibling subtrees do not see each other's fields,
    // while every descendant sees this node's decision field.
    final Set<String> nodeUsedFields = new HashSet<>(parentUsedFields);
    nodeUsedFields.add(partitioningNode.getPartitioningFields().get(0));

    final String fieldName = partitioningNode.getPartitioningFields().get(0);
    // The decision value of each child is checked against the type of this field.
    final int fieldType = format.getFieldType(fieldName);
    assert fieldType > -1;
    final String errorMsgPrefix = "Field " + fieldName;

    partitioningNode
        .getChildren()
        .forEach(
            (decisionValue, child) -> {
              Types.validateValueType(errorMsgPrefix, "decision value", decisionValue, fieldType);
              validate(child, format, nodeUsedFields);
            });
  }

  /**
   * Rejects duplicates within the node and any field already used by an ancestor or by the
   * enclosing partitioning.
   */
  private static void validatePartitioningNodeFields(
      final PartitioningNodeDescription partitioningNode,
      final IStorePartitioningFormat format,
      final Set<String> parentUsedFields) throws ConfigurationException {
    final List<String> fields = partitioningNode.getPartitioningFields();
    // The fields of the partitioning function of the node must all be different.
    if (new HashSet<>(fields).size() != fields.size()) {
      throw new ConfigurationException(
          "Duplicated fields in provided list " + fields + ".",
          "A partitioning field can only be used once to define the partitioning.");
    }

    // All the fields must have never been used before in the partitioning node hierarchy
    for (final String field : fields) {
      if (parentUsedFields.contains(field)) {
        throw new ConfigurationException(
            "Store "
                + format.getStoreName()
                + ": The partitioning field "
                + field
                + " has already been used to define a sub partitioning or a partitioning node.",
            "Please use another partitioning field.");
      }
    }
  }

  private static void validatePartitioningNodeWithMultiFieldsModuloDescription(
      final PartitioningNodeWithMultiFieldsModuloDescription description,
      final IStorePartitioningFormat format,
      final Set<String> parentUsedFields) {

    validateFieldsOfPartitioningNodeWithMultiFieldsModulo(description, format, parentUsedFields);
    // With no partitioning fields there is no decision field, so the children are not validated.
    if (!description.getPartitioningFields().isEmpty()) {
      final Set<String> nodeUsedFields = new HashSet<>(parentUsedFields);
      final String fieldName = description.getPartitioningFields().get(0);
      nodeUsedFields.add(fieldName);
      final int fieldType = format.getFieldType(fieldName);
      assert fieldType > -1;
      final String errorMsgPrefix = "Field " + fieldName;

      description
          .getChildren()
          .forEach(
              (decisionValue, child) -> {
                Types.validateValueType(errorMsgPrefix, " decision value", decisionValue, fieldType);
                validate(child, format, nodeUsedFields);
              });
    }
  }

  /**
   * Also checks the modulo fields: they must not be used by an ancestor and must not repeat one of
   * this node's partitioning fields. allFields is only used in the error message.
   */
  private static void validateFieldsOfPartitioningNodeWithMultiFieldsModulo(
      final PartitioningNodeWithMultiFieldsModuloDescription description,
      final IStorePartitioningFormat format,
      final Set<String> parentUsedFields) {
    validatePartitioningNodeFields(description, format, parentUsedFields);
    // The fields of the partitioning function of the node must all be different.
    final List<String> fields = description.getPartitioningFields();
    final List<String> allFields = new ArrayList<>(fields.size() + description.getMultipleFieldsModuloFunction().getFields().size());
    allFields.addAll(description.getMultipleFieldsModuloFunction().getFields());
    allFields.addAll(fields);
    // All the fields must have never been used before in the partitioning node hierarchy
    for (final String field : description.getMultipleFieldsModuloFunction().getFields()) {
      if (parentUsedFields.contains(field)) {
        throw new ConfigurationException(
            "Store "
                + format.getStoreName()
                + ": The partitioning field "
                + field
                + " has already been used to define a sub partitioning or a partitioning node.",
            "Please use another partitioning field.");
      } else if (fields.contains(field)) {
        throw new ConfigurationException(
            "Store "
                + format.getStoreName()
                + ": Duplicated fields in provided list "
                + allFields
                + ".",
            "A partitioning field can only be used once to define the partitioning.");
      }
    }
  }
}
