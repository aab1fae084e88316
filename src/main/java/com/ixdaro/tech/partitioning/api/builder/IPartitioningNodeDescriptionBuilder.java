package com.ixdaro.tech.partitioning.api.builder;

/**
 * Fluent interfaces for the states of a node declaration, so the compiler only allows the calls
 * that are valid in each state.
 */
public interface IPartitioningNodeDescriptionBuilder {
  /**
   * Combines every step so one builder object can move through all the states.
   */
  interface IDescriptionBuilder<ParentT> extends
      ICanHaveField<ParentT>,
      ICanHaveSpecialPartitioningRule<ParentT>,
      ICanAddSpecialPartitioningRule<ParentT>,
      ICanHaveDefaultPartitioning<ParentT>,
      ICanAddSubPartitioning<ParentT> {}

  /**
   * The starting state of a node: pick exactly one way to partition, or none at all.
   */
  interface ICanHaveField<ParentT> {
    /**
     * Declare that the current node distributes its entries using the given field and the "default" partitioning for that field.
     * Should only be called if no field has been declared for this node.
     *
     * @param field The field to partition on.
     */
    ICanHaveSpecialPartitioningRule<ParentT> withPartitioningOn(String field);

    /**
     * Declare that the current node does not distribute its entries anymore.
     * Should only be called if no field has been declared for this node.
     */
    ParentT withSinglePartition();

    /**
     * Declare that the current node distributes its entries using a modulo on the given field.
     * Should only be called if no field has been declared for this node.
     *
     * @param field The field to partition on
     * @param modulo The modulo used when partitioning the keys
     */
    ICanAddSubPartitioning<ParentT> useModuloPartitioning(String field, int modulo);

    /**
     * Declare that the current node distributes its entries using a modulo over the combination of the provided fields.
     * Should only be called if no field has been declared for this node.
     *
     * @param modulo The modulo used when partitioning the keys
     * @param fields The fields to partition on
     */
    ICanAddSubPartitioning<ParentT> useModuloPartitioning(int modulo, String... fields);

    /**
     * Declare that the current node distributes its entries using a modulo over the fields available at that node (according to the fields declared in the parent nodes' functions, if any).
     * Should only be called if no field has been declared for this node.
     *
     * @param modulo The modulo used when partitioning the keys
     */
    ParentT useModuloPartitioningOnAvailableKeyFields(int modulo);

    /**
     * Declare that the current node distributes its entries on the values of the given field.
     * Should only be called if no field has been declared for this node.
     *
     * @param field The field to partition on.
     */
    ICanAddSubPartitioning<ParentT> useValuePartitioningOn(String field);
  }

  /**
   * A special rule opens a nested node whose parent is ICanAddSpecialPartitioningRule, so after it
   * the caller may add more rules or close them with forOthers.
   */
  interface ICanHaveSpecialPartitioningRule<ParentT> {
    /**
     * Declare a special partitioning rule.
     * Once this rule is defined, the partitioning on the according field must be declared using one of the {@code withPartitioningOn(...)} methods.
     * If no other such rule is to be declared in the current branch, only {@code forOthers()} can be called afterwards.
     *
     * @param values Values that will be partitioned differently.
     */
    ICanHaveField<ICanAddSpecialPartitioningRule<ParentT>> forValues(Object... values);

    /**
     * Declare a special partitioning rule.
     * Once this rule is defined, the partitioning on the according field must be declared using one of the {@code withPartitioningOn(...)} methods.
     * If no other such rule is to be declared in the current branch, only {@code forOthers()} can be called afterwards.
     *
     * @param value Value that will be partitioned differently.
     */
    default ICanHaveField<ICanAddSpecialPartitioningRule<ParentT>> forValue(Object value) {
      // A single value goes through forValues as an array of one element.
      return forValues(value);
    }

    /**
     * Shortcut: the matching values get a nested node that has no further partitioning.
     */
    default ICanAddSpecialPartitioningRule<ParentT> useSinglePartitionForValues(final Object... values) {
      return this.forValues(values).withSinglePartition();
    }

    default ICanAddSpecialPartitioningRule<ParentT> useSinglePartitionForValue(final Object value) {
      return this.useSinglePartitionForValues(value);
    }
  }

  /**
   * After at least one special rule, forOthers becomes available to declare how the other values
   * are partitioned.
   */
  interface ICanAddSpecialPartitioningRule<ParentT> extends ICanHaveSpecialPartitioningRule<ParentT> {
    ICanHaveDefaultPartitioning<ParentT> forOthers();
  }

  /**
   * Choices for the values not covered by the special rules; every choice except
   * useSinglePartition can still have sub-partitionings.
   */
  interface ICanHaveDefaultPartitioning<ParentT> {
    /**
     * Declare that the current node distributes its entries using the given modulo, so that sub-nodes come out of this declaration.
     *
     * @param modulo The modulo used when partitioning the keys.
     */
    ICanAddSubPartitioning<ParentT> useModuloPartitioning(int modulo);

    /**
     * Declare that the current node distributes its entries using a partition per object/value, so that sub-nodes come out of this declaration.
     */
    ICanAddSubPartitioning<ParentT> useValuePartitioning();

    /**
     * Declare that the current node uses a constant partitioning, so that sub-nodes come out of this declaration.
     */
    ICanAddSubPartitioning<ParentT> useConstantPartitioning();

    /**
     * Declare that the current node does not distribute its entries anymore.
     * End of declaration.
     */
    ParentT useSinglePartition();
  }

  /**
   * Adds field partitionings below the current node until end or the available-key-fields modulo
   * returns to the parent.
   */
  interface ICanAddSubPartitioning<ParentT> {
    /**
     * Declare that the current node does not provide additional sub-partitioning rules. Return to the parent context/declaration context.
     */
    ParentT end();

    /**
     * Declare a sub-partitioning using a modulo on the given field.
     *
     * @param field The field to partition on
     * @param modulo The modulo used when partitioning the keys
     */
    ICanAddSubPartitioning<ParentT> withModuloPartitioning(String field, int modulo);

    /**
     * Declare a sub-partitioning using a modulo over the combination of the provided fields.
     *
     * @param modulo The modulo used when partitioning the keys
     * @param fields The fields to partition on
     */
    ICanAddSubPartitioning<ParentT> withModuloPartitioning(int modulo, String... fields);

    /**
     * Declare that the current node distributes its entries using a modulo over the keys defined in the parent nodes (see {@link ICanHaveField#useModuloPartitioningOnAvailableKeyFields(int)}).
     *
     * @param modulo The modulo used when partitioning the keys
     */
    ParentT withModuloPartitioningOnAvailableKeyFields(int modulo);

    /**
     * Declare a sub-partitioning using value partitioning on the given field.
     *
     * @param field Field to partition on.
     */
    ICanAddSubPartitioning<ParentT> withValuePartitioningOn(final String field);
  }
}
