package com.ixdaro.tech.partitioning.api;

import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A partitioning description that defines a partitioning based on a combination of several fields
 * and a modulo.
 *
 * <p>There may also be optional standalone fields partitioned using standalone partitioning
 * functions.
 */
@EqualsAndHashCode(callSuper = true)
public final class MultipleFieldsModuloPartitioningDescription extends PartitioningDescription {
  /**
   * Built from only the grouped fields, so at least 2 of them and a modulo of at least 2 are
   * always enforced before this object exists.
   */
  @Getter private final MultipleFieldsModuloFunctionDescription multiFieldsModuloFunction;
  @Getter private final List<String> standaloneFields;

  /**
   * Constructor of {@link MultipleFieldsModuloPartitioningDescription}.
   *
   * @param fields List of all partitioning fields
   * @param standaloneFields List of partitioning fields that use a standalone partitioning function
   *     without being involved in the multiple fields modulo partitioning
   * @param standaloneFunctions List of standalone partitioning functions
   * @param multiFieldsModuloFunction The multiple fields modulo partitioning's {@link
   *     MultipleFieldsModuloFunctionDescription}
   */
  public MultipleFieldsModuloPartitioningDescription(
      final List<String> fields,
      final List<String> standaloneFields,
      final List<IPartitioningFunctionDescription> standaloneFunctions,
      final MultipleFieldsModuloFunctionDescription multiFieldsModuloFunction) {

    // The standalone functions are stored as the inherited partitioningFunctions, so they line up
    // by index with standaloneFields and not with fields.
    super(fields, standaloneFunctions);
    // Copied into an immutable list, so later changes to the builder's list do not affect this
    // description.
    this.standaloneFields = List.copyOf(standaloneFields);
    this.multiFieldsModuloFunction = multiFieldsModuloFunction;
  }

  /** Returns the list of partitioning functions for standalone fields. */
  public List<IPartitioningFunctionDescription> getStandaloneFunctions() {
    return partitioningFunctions;
  }

  @Override
  public boolean isUsedForPartitioning(final String fieldName) {
    // Grouped fields count as used whatever their position; only the standalone fields go through
    // the per-index constant-function check.
    if (multiFieldsModuloFunction.getFields().contains(fieldName)) {
      return true;
    }
    // Passes standaloneFields rather than the full field list, because partitioningFunctions only
    // has one entry per standalone field and the size check would fail otherwise.
    return super.isUsedForPartitioning(fieldName, standaloneFields, partitioningFunctions);
  }

  /**
   * The standalone partitionings are joined with " | ", followed by the multiple fields modulo
   * function, for example: "... | modulo3(genderVT,techVT)"
   */
  @Override
  public String toHumanString() {
    final StringBuilder sb = new StringBuilder();
    // With no standalone fields the output is only the modulo function, with no leading separator.
    if (!standaloneFields.isEmpty()) {
      // Assumes standaloneFields and partitioningFunctions have the same size; a shorter function
      // list throws IndexOutOfBoundsException here.
      sb.append(
              IntStream.range(0, standaloneFields.size())
                  .mapToObj(
                      i ->
                          partitioningFunctions
                              .get(i)
                              .toHumanString(standaloneFields.get(i)))
                  .collect(Collectors.joining(" | ")))
          .append(" | ");
    }
    sb.append(multiFieldsModuloFunction.toHumanString());

    return sb.toString();
  }

  @Override
  public List<IPartitioningFunctionDescription> getPartitioningFunctions() {
    // Throws because the stored functions cover only the standalone fields, so returning them
    // would not match the fields from getPartitioningFields.
    throw new UnsupportedOperationException(
        "Could not get the partitioning functions of a multiple fields modulo partitioning."
            + " Please either use getCartesianSubPartitioningFunctions() or getRootNode() to"
            + " retrieve the partitioning functions in the Cartesian partitioning part or to"
            + " retrieve the root node of the partitioning tree.");
  }

  /** Class which describe a multiple fields modulo partitioning function. */
  @EqualsAndHashCode
  public static final class MultipleFieldsModuloFunctionDescription {

    @Getter private final List<String> fields;
    private final int modulo;
    private static final String FUNCTION_NAME = "modulo";

    /**
     * Constructor of {@link MultipleFieldsModuloFunctionDescription}.
     *
     * @param fields List of fields involved in the multiple fields modulo function
     * @param modulo The modulo cardinality
     */
    public MultipleFieldsModuloFunctionDescription(final List<String> fields, final int modulo) {
      // A single grouped field would just be a plain modulo partitioning, so fewer than 2 fields
      // is rejected.
      if (fields.size() < 2) {
        throw new IllegalArgumentException(
            "You are not allowed to create a multiple fields modulo function on less than 2"
                + " fields: "
                + fields.size()
                + ".");
      }
      // A modulo of 0 or 1 would put every entry in one partition, and a negative one is
      // meaningless, so anything below 2 is rejected.
      if (modulo < 2) {
        throw new IllegalArgumentException(
            "You are not allowed to create a modulo "
                + modulo
                + " function.");
      }
      this.fields = List.copyOf(fields);
      this.modulo = modulo;
    }

    /**
     * Getter of multiple fields modulo function's modulo.
     *
     * @return the modulo.
     */
    public int getCardinality() {
      return modulo;
    }

    /**
     * Returns a human readable {@link String} description for this partitioning.
     *
     * <p>For example, the description of "modulo3(genderVT,techVT)" partitioning is:
     * "modulo3(genderVT,techVT)"
     *
     * @return a human readable string.
     */
    public String toHumanString() {
      // For example modulo 3 over [genderVT, techVT] gives "modulo3(genderVT,techVT)".
      return FUNCTION_NAME
          + modulo
          + fields.stream().collect(Collectors.joining(",", "(", ")"));
    }
  }
}
