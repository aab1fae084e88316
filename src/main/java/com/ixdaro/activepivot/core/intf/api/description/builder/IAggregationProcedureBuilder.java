package com.ixdaro.activepivot.core.intf.api.description.builder;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IJoinMeasureDescription;

/**
 * An interface allowing to create an {@link IAggregateProviderDescription} manually, with fine
 * control over all the aggregates choices of the {@link ISubCube}.
 * <p> One {@link IAggregationProcedure} should be provided by default, then, one {@link
 * IAggregationProcedure} for some specific aggregates can be also provided.
 */
public interface IAggregationProcedureBuilder {

  /**
   * First interface to implement to refine an {@link IAggregationProcedure}. It defines a default
   * aggregation procedure.
   *
   * @param <NextBuilderT> {@link IAggregationProcedureBuilder} associated with this builder.
   */
  interface IDefaultAggregationProcedureBuilder<NextBuilderT> extends ICanHaveAggregationPlugin<ICanHaveHandledHierarchies<IWithAggregationProcedure<NextBuilderT>>> {

  }

  /**
   * Interface to implement when defining an {@link IAggregationProcedure} for a specific hierarchy,
   * other than the default one. It defines that the {@link IAggregationProcedure} is handling one
   * or a set of {@link IHierarchy}.
   *
   * @param <NextBuilderT> {@link IAggregationProcedureBuilder} associated with this builder.
   */
  interface IOnHierarchyAggregationProcedureBuilder<NextBuilderT> extends ICanHaveAggregationPlugin<IWithAggregationProcedure<NextBuilderT>> {

  }

  /**
   * Interface to implement to define the {@link IAggregationPlugin} providing the {@link
   * IAggregationProcedure} and its parameters.
   *
   * @param <NextBuilderT> the corresponding {@link ICanHaveHandledHierarchies} interface, or the
   *                       interface defining the referenced {@link IHierarchy hierarchies} if the
   *                       {@link IAggregationProcedure} is on one specific {@link IHierarchy}.
   */
  interface ICanHaveAggregationPlugin<NextBuilderT> {

    /**
     * Adds the {@link IAggregationPlugin} to the {@link IAggregationProcedureDescription} being
     * built.
     *
     * @param aggregationPlugin the valid Spring bean id for the wanted {@link IAggregationPlugin}
     * @return the corresponding {@link NextBuilderT} interface.
     */
    NextBuilderT withAggregationProcedure(String aggregationPlugin);

  }

  /**
   * Interface to implement to define which {@link IHierarchy hierarchies} are handled by the
   * current {@link IAggregationProcedure}.
   *
   * @param <NextBuilderT> the corresponding {@link IWithAggregationProcedure}
   */
  interface ICanHaveHandledHierarchies<NextBuilderT> {

    /**
     * Adds the {@link IHierarchy hierarchies} handled by the {@link IAggregationProcedure} being
     * built.
     *
     * @param hierarchyId      the first {@link IHierarchy hierarchies} handled by the {@link
     *                         IAggregationProcedure} being built.
     * @param hierarchyIds     the optional other {@link IHierarchy hierarchies} handled
     * @return the corresponding {@link NextBuilderT} interface.
     */
    NextBuilderT handlingHierarchies(HierarchyIdentifier hierarchyId, HierarchyIdentifier... hierarchyIds);

    /**
     * Create an {@link IAggregationProcedure} without specifying which hierarchies are handled.
     *
     * @return the corresponding {@link NextBuilderT} interface.
     */
    NextBuilderT withoutHierarchies();

  }

  /**
   * Interface to implement to define which {@link ILevel levels} are handled by the current {@link
   * IAggregationProcedure}.
   *
   * @param <ParentBuilderT> The {@link IAggregateProviderDescriptionBuilder} being built
   * @param <NextBuilderT>   the corresponding {@link IWithAggregationProcedure}
   */
  interface ICanHaveUnderlyingLevels<ParentBuilderT, NextBuilderT> extends IWithCompleteAggregationProcedure<ParentBuilderT> {

    /**
     * Add the {@link ILevel levels} handled by the {@link IAggregationProcedure} being built.
     *
     * @param firstLevelId   the first {@link ILevel level} handled by the {@link
     *                       IAggregationProcedure} being built.
     * @param otherLevelsIds the optional other {@link ILevel levels} handled
     * @return the corresponding {@link NextBuilderT} interface.
     */
    NextBuilderT withUnderlyingLevels(LevelIdentifier firstLevelId, LevelIdentifier... otherLevelsIds);

  }

  /**
   * Interface to implement to define which {@link IJoinMeasureDescription join measures} are
   * handled by the current {@link IAggregationProcedure}.
   *
   * @param <ParentBuilderT> The {@link IAggregateProviderDescriptionBuilder} being built
   * @param <NextBuilderT>   the corresponding {@link IWithAggregationProcedure}
   */
  interface ICanHaveJoinMeasures<ParentBuilderT, NextBuilderT> extends IWithCompleteAggregationProcedure<ParentBuilderT> {

    /**
     * Add the {@link IJoinMeasureDescription join measures} handled by the {@link
     * IAggregationProcedure} being built.
     *
     * @param firstJoinMeasure         the first {@link IJoinMeasureDescription join measures}
     *                                 handled by the {@link IAggregationProcedure} being built.
     * @param otherJoinMeasures optional {@link IJoinMeasureDescription join measures} handled
     * @return the corresponding {@link NextBuilderT} interface.
     */
    NextBuilderT withJoinMeasures(IJoinMeasureDescription firstJoinMeasure, IJoinMeasureDescription... otherJoinMeasures);

  }

  /**
   * Interface defining completion of the {@link IAggregationProcedure} configuration.
   *
   * @param <ParentBuilderT> the parent {@link IAggregateProviderDescriptionBuilder} being built
   */
  interface IWithCompleteAggregationProcedure<ParentBuilderT> {

    /**
     * Sets a property on the {@link IAggregationProcedureDescription} being built.
     *
     * @param key   the property key
     * @param value the property value
     * @return the builder, with the property set on the {@link IAggregationProcedureDescription}
     * being built.
     */
    IWithAggregationProcedure<ParentBuilderT> withProperty(String key, String value);

    /**
     * Finalizes the creation of the {@link IAggregationProcedureDescription} and returns the parent
     * builder.
     *
     * @return the parent {@link IAggregateProviderDescriptionBuilder} being built
     */
    ParentBuilderT end();

  }

  /**
   * Interface defining the {@link IAggregationProcedure} being built, it allows to add underlying
   * {@link ILevel levels} or {@link IJoinMeasureDescription join measures}.
   *
   * @param <ParentBuilderT> the parent {@link IAggregateProviderDescriptionBuilder} being built
   */
  interface IWithAggregationProcedure<ParentBuilderT> extends
      IWithCompleteAggregationProcedure<ParentBuilderT>,
      ICanHaveUnderlyingLevels<ParentBuilderT, ICanHaveJoinMeasures<ParentBuilderT, IWithCompleteAggregationProcedure<ParentBuilderT>>>,
      ICanHaveJoinMeasures<ParentBuilderT, ICanHaveUnderlyingLevels<ParentBuilderT, IWithCompleteAggregationProcedure<ParentBuilderT>>> {

  }

}
