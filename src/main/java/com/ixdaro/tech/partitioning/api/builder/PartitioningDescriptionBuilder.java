package com.ixdaro.tech.partitioning.api.builder;

import com.ixdaro.tech.partitioning.api.ConstantPartitioningDescription;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.api.PartitioningDescription;
import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder class to create a new {@link PartitioningDescription}, with
 *
 * <ul>
 *   <li>{@link PartitioningDescriptionBuilder#addSubPartitioning(String,
 *       IPartitioningFunctionDescription)}
 *   <li>{@link PartitioningDescriptionBuilder#build()}
 * </ul>
 *
 * @see PartitioningDescription
 */
public sealed class PartitioningDescriptionBuilder
    permits HierarchicalPartitioningDescriptionBuilder,
            MultipleFieldsModuloPartitioningDescriptionBuilder {

  /** List of partitioning functions used for partitioning. */
  protected final List<IPartitioningFunctionDescription> functions = new ArrayList<>();

  /** List of fields involved in the "simple" partitioning. */
  protected final List<String> fields = new ArrayList<>();

  /**
   * Adds a sub-partitioning to the builder.
   *
   * @param field The field involved in the partitioning.
   * @param function The function used for this partitioning.
   * @return The builder itself.
   */
  public PartitioningDescriptionBuilder addSubPartitioning(
      final String field, final IPartitioningFunctionDescription function) {
    // The field and its function are added together so both lists keep the same size and match by
    // index.
    fields.add(field);
    functions.add(function);
    return this;
  }

  /**
   * Builds the partitioning scheme described with this builder.
   *
   * @return The resulting partitioning scheme, constant if no field was added.
   */
  public IPartitioningDescription build() {
    // Only the fields are checked: functions added without fields still give the constant
    // description.
    if (fields.isEmpty()) {
      return ConstantPartitioningDescription.INSTANCE;
    }
    // Passes the live lists; the constructor copies them, so later additions to the builder do not
    // affect the result.
    return new PartitioningDescription(fields, functions);
  }

  /**
   * Returns the list of partitioning functions.
   *
   * @return the list of partitioning functions.
   */
  protected List<IPartitioningFunctionDescription> getPartitioningFunctions() {
    return this.functions;
  }

  /**
   * Returns the list of partitioning fields.
   *
   * @return the list of partitioning fields.
   */
  protected List<String> getPartitioningFields() {
    return this.fields;
  }
}
