package com.ixdaro.tech.partitioning.api.builder;

import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.api.MultipleFieldsModuloPartitioningDescription;
import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builder class to create a new {@link MultipleFieldsModuloPartitioningDescription}.
 *
 * @see MultipleFieldsModuloPartitioningDescription
 */
public final class MultipleFieldsModuloPartitioningDescriptionBuilder
    extends PartitioningDescriptionBuilder {

  /** The applied modulo. */
  private final int modulo;

  /** List of fields involved in the multiple fields modulo partitioning. */
  private final List<String> groupedFields;

  /** List of fields using a standalone partitioning function, not involved in the Cartesian part. */
  private final List<String> standaloneFields = new ArrayList<>();

  /**
   * Creates a new instance with no standalone fields.
   *
   * @param groupedFields {@link
   *     MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription#getFields()}
   * @param modulo {@link
   *     MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription#getCardinality()}
   */
  public MultipleFieldsModuloPartitioningDescriptionBuilder(
      final String[] groupedFields, final int modulo) {
    // The modulo and the field count are not checked here; they are checked when build creates the
    // function description.
    this.modulo = modulo;
    this.groupedFields = new ArrayList<>(groupedFields.length);
    Collections.addAll(this.groupedFields, groupedFields);
  }

  /**
   * Creates an instance from another partitioning description. The complete partitioning is split
   * into a part to be handled by the "multiple fields modulo" functions, and a part with any other
   * kind of functions (the "standalone" fields).
   *
   * <p>The fields of the standalone partitioning are given by the provided {@link
   * PartitioningDescriptionBuilder}. The fields for the "multiple fields modulo" functions are
   * given by an additional {@code String} array, and a modulo value.
   *
   * @param srcDesc The builder from which we will extract the standalone partitioning. The fields
   *     and functions associated will be used to create the new partitioning.
   * @param groupedFields The names of the fields for the "multiple fields modulos" functions
   * @param modulo The multiple fields modulo function's modulo
   */
  public MultipleFieldsModuloPartitioningDescriptionBuilder(
      final PartitioningDescriptionBuilder srcDesc, final String[] groupedFields, final int modulo) {
    // The source's fields and functions become the standalone part, kept in the same order so they
    // still match by index.
    this.standaloneFields.addAll(srcDesc.getPartitioningFields());
    this.functions.addAll(srcDesc.getPartitioningFunctions());
    this.modulo = modulo;
    this.groupedFields = new ArrayList<>(groupedFields.length);
    Collections.addAll(this.groupedFields, groupedFields);
  }

  @Override
  public PartitioningDescriptionBuilder addSubPartitioning(
      final String field, final IPartitioningFunctionDescription function) {
    // Checks both lists so that no field can be partitioned twice.
    if (standaloneFields.contains(field) || groupedFields.contains(field)) {
      throw new ConfigurationException(
          "The field " + field + " is already used in another sub-partitioning",
          "Remove the field from one of the partitioning");
    }

    standaloneFields.add(field);
    functions.add(function);

    return this;
  }

  @Override
  protected List<String> getPartitioningFields() {
    // Standalone fields come first, then grouped fields. The list is rebuilt on every call, so
    // repeated builds do not add duplicates.
    this.fields.clear();
    fields.addAll(this.standaloneFields);
    fields.addAll(this.groupedFields);
    return fields;
  }

  @Override
  public IPartitioningDescription build() {
    // Unlike the base builder, this never returns a constant description; an invalid grouping
    // throws IllegalArgumentException here.
    return new MultipleFieldsModuloPartitioningDescription(
        getPartitioningFields(),
        standaloneFields,
        functions,
        new MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription(
            groupedFields, modulo));
  }
}
