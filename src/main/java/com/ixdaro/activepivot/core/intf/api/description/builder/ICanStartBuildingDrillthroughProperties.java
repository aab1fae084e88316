package com.ixdaro.activepivot.core.intf.api.description.builder;

import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.ICalculatedDrillthroughColumnDescription;
import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.ICalculatedDrillthroughColumnSetDescription;
import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.IDrillthroughProperties;
import com.ixdaro.tech.core.api.ordering.IComparator;

/**
 * Interface grouping the permissions to build a {@linkplain IDrillthroughProperties
 * drillthrough properties}.
 *
 * @param <ParentBuilderT> The type of the parent entity
 */
public interface ICanStartBuildingDrillthroughProperties<ParentBuilderT> {

  /**
   * Access the part of the application where {@link IDrillthroughPropertiesBuilder drillthrough
   * properties} can be built.
   *
   * @return Interface to build the drillthrough properties
   */
  IDrillthroughPropertiesBuilder<ParentBuilderT> withDrillthroughProperties();

  /**
   * Interface grouping the permissions to add a header comparator.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanHaveHeaderComparator<ParentBuilderT> {
    /**
     * Sets the header comparator of the configuration.
     *
     * @param headerComparator the comparator
     * @return this builder
     */
    IDrillthroughPropertiesBuilder<ParentBuilderT> withHeaderComparator(
            IComparator<String> headerComparator);
  }

  /**
   * Interface grouping the permissions to hide columns.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanHideColumn<ParentBuilderT> {
    /**
     * Hide the column with the column name.
     *
     * @param columnName the column to hide
     * @return this builder
     */
    IDrillthroughPropertiesBuilder<ParentBuilderT> hideColumn(String columnName);
  }

  /**
   * Interface grouping the permissions to add a calculated column.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanHaveCalculatedColumn<ParentBuilderT>
      extends ICanStartBuildingCalculatedDrillthroughColumnDescription<
          IDrillthroughPropertiesBuilder<ParentBuilderT>> {

    /**
     * Adds the calculated column to the drillthrough properties.
     *
     * @param calculatedColumn configuration to add.
     * @return this builder
     */
    IDrillthroughPropertiesBuilder<ParentBuilderT> withCalculatedColumn(
        ICalculatedDrillthroughColumnDescription calculatedColumn);

    /**
     * Adds a calculated column to the drillthrough properties.
     *
     * @param builder builder configured to add
     * @return this builder
     */
    default IDrillthroughPropertiesBuilder<ParentBuilderT> withCalculatedColumn(
        ICanStartBuildingCalculatedDrillthroughColumnDescription.ICanBuild<
                ICalculatedDrillthroughColumnDescription>
            builder) {
      // The nested builder is built right here, when it is passed in, so any later change to that
      // builder is not seen by these properties. This overload only delegates, and the
      // single-description method is the one an implementation must provide.
      return withCalculatedColumn(builder.build());
    }

    /**
     * Adds calculated columns to the configuration.
     *
     * @param calculatedColumns calculated columns to add
     * @return this builder
     */
    IDrillthroughPropertiesBuilder<ParentBuilderT> withCalculatedColumns(
        ICalculatedDrillthroughColumnDescription... calculatedColumns);
  }

  /**
   * Interface grouping the permissions to add a calculated column set.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanHaveCalculatedColumnSet<ParentBuilderT>
      extends ICanStartBuildingCalculatedDrillthroughColumnSetDescription<
          IDrillthroughPropertiesBuilder<ParentBuilderT>> {

    /**
     * Adds the calculated column set to the drillthrough properties.
     *
     * @param calculatedColumnSet the calculated column set to add
     * @return this builder
     */
    IDrillthroughPropertiesBuilder<ParentBuilderT> withCalculatedColumnSet(
        ICalculatedDrillthroughColumnSetDescription calculatedColumnSet);

    /**
     * Adds the calculated column set to the drillthrough properties.
     *
     * @param builder builder configured to add
     * @return this builder
     */
    default IDrillthroughPropertiesBuilder<ParentBuilderT> withCalculatedColumnSet(
        ICanStartBuildingCalculatedDrillthroughColumnSetDescription.ICanBuild<
                ICalculatedDrillthroughColumnSetDescription>
            builder) {
      // As with calculated columns, the set is built at the moment of the call and then added
      // through the single-description method. A builder still missing required fields fails here,
      // not at the final build of the drillthrough properties.
      return withCalculatedColumnSet(builder.build());
    }

    /**
     * Adds calculated column sets to the configuration.
     *
     * @param calculatedColumnSets calculated column sets to add
     * @return this builder
     */
    IDrillthroughPropertiesBuilder<ParentBuilderT> withCalculatedColumnSets(
        ICalculatedDrillthroughColumnSetDescription... calculatedColumnSets);
  }

  /**
   * Interface grouping the permissions to add a max rows.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanHaveMaxRows<ParentBuilderT> {

    /**
     * Configures the max rows.
     *
     * @param maxRows the max rows
     * @return this builder
     */
    IDrillthroughPropertiesBuilder<ParentBuilderT> withMaxRows(int maxRows);
  }

  /**
   * Interface grouping the permissions to ignore a queried measure.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanIgnoreQueriedMeasure<ParentBuilderT> {

    /**
     * Configures whether the queried measure should be ignored.
     *
     * @param ignoreQueriedMeasure true to ignore the measure
     * @return this builder
     */
    IDrillthroughPropertiesBuilder<ParentBuilderT> ignoreQueriedMeasure(
        boolean ignoreQueriedMeasure);
  }

  /**
   * Interface grouping the permissions to set an error behavior.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanSetErrorBehavior<ParentBuilderT> {

    /**
     * Sets the error behavior for requests producing errors.
     *
     * @param errorBehavior the error behavior
     * @return this builder
     */
    IDrillthroughPropertiesBuilder<ParentBuilderT> withErrorBehavior(
        IDrillthroughProperties.DrillthroughBehavior errorBehavior);
  }

  /**
   * Interface grouping the permissions to set the unknown column behavior.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanSetUnknownColumnBehavior<ParentBuilderT> {

    /**
     * Sets the unknown column behavior.
     *
     * @param unknownColumnBehavior the unknownColumnBehavior to set
     * @return this builder
     */
    IDrillthroughPropertiesBuilder<ParentBuilderT> withUnknownColumnBehavior(
        IDrillthroughProperties.DrillthroughBehavior unknownColumnBehavior);
  }

  /**
   * Interface grouping the permissions to build the drillthrough properties.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanBuild<ParentBuilderT> extends IContextValueBuilder.ICanBuild {
    /**
     * Go back to the parent builder.
     *
     * @return the parent builder
     */
    ParentBuilderT end();

    /**
     * Builds the configured configuration.
     *
     * @return the configured configuration
     */
    @Override
    IDrillthroughProperties build();
  }

  /**
   * Interface grouping the permissions to set drillthrough properties.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface IDrillthroughPropertiesBuilder<ParentBuilderT>
      extends ICanHaveHeaderComparator<ParentBuilderT>,
          ICanHideColumn<ParentBuilderT>,
          ICanHaveCalculatedColumn<ParentBuilderT>,
          ICanHaveCalculatedColumnSet<ParentBuilderT>,
          ICanHaveMaxRows<ParentBuilderT>,
          ICanIgnoreQueriedMeasure<ParentBuilderT>,
          ICanSetErrorBehavior<ParentBuilderT>,
          ICanSetUnknownColumnBehavior<ParentBuilderT>,
          ICanStartBuildingDrillthroughProperties.ICanBuild<ParentBuilderT> {}
}
