package com.ixdaro.tech.partitioning.api.builder;

/**
 * Can describe how to partition on a given field.
 *
 * @param <R> type to be returned when describing the partitioning.
 */
public interface ICanPartition<R> {

  /**
   * Partition on the given field using its default partitioning.
   *
   * @param field name of the field to be used for partitioning
   */
  R withPartitioning(String field);

  /**
   * Partition on the given field using value partitioning.
   *
   * @param field name of the field to be used for partitioning
   */
  R withValuePartitioningOn(String field);

  /**
   * Partition on the given fields using a multiple modulo partitioning. See {@link
   * com.ixdaro.tech.partitioning.api.MultipleFieldsModuloPartitioningDescription}.
   *
   * @param modulo Modulo of the partitioning
   * @param fields Names of the fields to be used for partitioning
   */
  R withModuloPartitioning(int modulo, String... fields);

  /**
   * Partition on the given field using modulo partitioning.
   *
   * @param modulo Modulo of the partitioning
   * @param field Name of the field to be used for partitioning
   */
  R withModuloPartitioning(String field, int modulo);

  /**
   * Partition on the given field.
   *
   * @param field name of the field to be used for partitioning
   */
  IPartitioningNodeDescriptionBuilder.ICanHaveSpecialPartitioningRule<R> withPartitioningOn(String field);
}
