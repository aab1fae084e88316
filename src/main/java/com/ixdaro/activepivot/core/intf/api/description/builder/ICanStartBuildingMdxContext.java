package com.ixdaro.activepivot.core.intf.api.description.builder;

import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.IMdxContext;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.ICalculatedMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.IKpiDescription;
import com.ixdaro.activepivot.core.intf.api.description.INamedSetDescription;

/**
 * Interface grouping the permissions to build an {@linkplain IMdxContext MDX query context}.
 *
 * @param <ParentBuilderT> The type of the parent entity
 */
public interface ICanStartBuildingMdxContext<ParentBuilderT> {

  /**
   * Access the part of the chain where {@linkplain IMdxContext MDX query context} can be built.
   *
   * @return MDX context builder
   */
  IMdxContextBuilder<ParentBuilderT> withMdxContext();

  /**
   * Permission to add formatters.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanAddFormatter<ParentBuilderT> {

    /**
     * Sets a formatter for a measure.
     *
     * @param measure Measure to associate a formatter with
     * @param formatter Formatter to use when displaying values of this measure
     * @return Interface to build the MDX context
     * @deprecated Use {@link ICanAddFormatter#withMeasureFormatter} instead.
     */
    @Deprecated(since = "6.1.0", forRemoval = true)
    IMdxContextBuilder<ParentBuilderT> withFormatter(String measure, String formatter);

    /**
     * Sets a formatter for a level member.
     *
     * @param level Level to associate a formatter with
     * @param formatter Formatter to use when displaying values of this level's members
     * @return Interface to build the MDX context
     */
    IMdxContextBuilder<ParentBuilderT> withLevelFormatter(
        LevelIdentifier level,
        String formatter);

    /**
     * Sets a formatter for a measure.
     *
     * @param measure Measure to associate a formatter with
     * @param formatter Formatter to use when displaying values of this measure
     * @return Interface to build the MDX context
     */
    IMdxContextBuilder<ParentBuilderT> withMeasureFormatter(
        String measure,
        String formatter);

  }

  /**
   * Permission to enable the lightCrossJoin MDX optimization
   *
   * @param <ParentBuilderT> The type of the parent entity.
   */
  interface ICanEnableLightCrossJoin<ParentBuilderT> {
    /**
     * Sets the lightCrossJoin MDX optimization.
     *
     * @param lightCrossJoin Use lightCrossJoin noop-MDX-function only if <code>true</code>
     * @return Interface to build the MDX context
     */
    IMdxContextBuilder<ParentBuilderT> lightCrossJoin(boolean lightCrossJoin);
  }

  /**
   * Permission to set the default formatter.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanSetCubeFormatter<ParentBuilderT> {

    /**
     * Sets the default formatter for measures that do not have an associated one.
     *
     * @param defaultFormatter Default formatter
     * @return Interface to build the MDX context
     */
    IMdxContextBuilder<ParentBuilderT> withCubeFormatter(String defaultFormatter);
  }

  /**
   * Interface used to set a default member on a hierarchy.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface IDefiningDefaultMember<ParentBuilderT> {

    /**
     * Selects the hierarchy for which the default member is defined.
     *
     * @param hierarchyPath Name of the hierarchy
     * @return Interface to set the default member
     */
    IDefiningDefaultMemberOnHierarchy<ParentBuilderT> onHierarchy(String hierarchyPath);
  }

  /**
   * Interface used to set a default member on a hierarchy.
   *
   * <p>It is called only when a {@link #withDefaultMember() default member} is set to a hierarchy.
   *
   * @param <ParentBuilderT> The type of the parent entity
   * @see IDefiningDefaultMember#onHierarchy(String)
   */
  interface IDefiningDefaultMemberOnHierarchy<ParentBuilderT>
      extends ICanEnableLightCrossJoin<ParentBuilderT>,
      ICanAddFormatter<ParentBuilderT>,
      ICanSetCubeFormatter<ParentBuilderT>,
      ICanAddDefaultMember<ParentBuilderT>,
      ICanAddMeasureAlias<ParentBuilderT>,
      ICanSetAxisPositionLimit<ParentBuilderT>,
      ICanSetResultLimit<ParentBuilderT>,
      ICanEnableCaseSensitivity<ParentBuilderT>,
      ICanIgnoreInvalidMembers<ParentBuilderT>,
      ICanEnableAggressiveFormulaEvaluation<ParentBuilderT>,
      ICanDisableMdxCompilation<ParentBuilderT>,
      ICanEnableMemberNamePathStyle<ParentBuilderT>,
      ICanHideSubTotals<ParentBuilderT>,
      ICanHaveCalculatedMember<ParentBuilderT>,
      ICanHaveNamedSet<ParentBuilderT>,
      ICanHaveKpi<ParentBuilderT>,
      ICanHaveAdditionalProperty<ParentBuilderT>,
      ICanStartBuildingMdxContext.ICanBuild<ParentBuilderT> {

    /**
     * Specify the {@link IDefiningDefaultMember#onHierarchy(String) hierarchy} default member with
     * a path.
     *
     * @param defaultMember Path of the member to be used by default
     * @return Interface to provide more information about the default value to set
     */
    IDefiningDefaultMemberOnHierarchy<ParentBuilderT> withMemberPath(String defaultMember);
  }

  /**
   * Permission to add default members.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanAddDefaultMember<ParentBuilderT> {

    /**
     * <b>DEPRECATED</b>: use {@link ICanAddDefaultMember#withDefaultMember(LevelIdentifier,
     * String...)} or {@link ICanAddDefaultMember#withDefaultMeasure(String)} instead.
     *
     * <p>Specify the default value to use for a hierarchy.
     *
     * @return Builder to choose what default value to use
     * @deprecated Use {@link ICanAddDefaultMember#withDefaultMember} or {@link
     * ICanAddDefaultMember#withDefaultMeasure(String)} instead
     */
    @Deprecated(forRemoval = true, since = "6.1.0")
    IDefiningDefaultMember<ParentBuilderT> withDefaultMember();

    /**
     * Specify the default value to use for a dimension/hierarchy.
     *
     * @param level Level of the default value
     * @param memberPath Path of the member to be used by default
     * @return Interface to define which parts of the context benefit from the default member or
     * measure
     */
    IMdxContextBuilder<ParentBuilderT> withDefaultMember(
        LevelIdentifier level,
        String... memberPath);

    /**
     * Specify the default measure.
     *
     * @param measure Name of the measure to be used by default
     * @return Interface to define which parts of the context benefit from the default member or
     * measure
     */
    IMdxContextBuilder<ParentBuilderT> withDefaultMeasure(String measure);
  }

  /**
   * Interface to hide subtotals and grand totals.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanHideSubTotals<ParentBuilderT> {

    /**
     * Hide a level.
     *
     * @param hierarchyLevel Level for which elements are hidden
     * @return Interface to hide elements
     */
    IMdxContextBuilder<ParentBuilderT> hideSubtotal(LevelIdentifier hierarchyLevel);

    /**
     * Hide all grand total positions.
     *
     * @param axes indices of the axes on which to hide the grand totals
     * @return Interface to hide subtotals
     */
    IMdxContextBuilder<ParentBuilderT> hideGrandTotals(
        int... axes);
  }

  /**
   * Interface to add a list of additional properties.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanHaveAdditionalProperty<ParentBuilderT> {
    /**
     * Adds an additional property to the context.
     *
     * @param key property key
     * @param value property value
     * @return Interface to build the MDX context
     */
    IMdxContextBuilder<ParentBuilderT> withAdditionalProperty(String key, String value);
  }

  /**
   * Interface to add a list of aliases.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanAddMeasureAlias<ParentBuilderT> {
    /**
     * Sets an alias for the measure.
     *
     * @param measure measure name
     * @param alias alias name
     * @return Interface to build the MDX context
     */
    IMdxContextBuilder<ParentBuilderT> withMeasureAlias(String measure, String alias);
  }

  /**
   * Interface to set a list of hierarchy visibilities.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanOverrideHierarchyVisibilities<ParentBuilderT> {
    /**
     * Sets the visibility of the hierarchy overriding the default visibility.
     *
     * @param hierarchyIdentifier hierarchyIdentifier to override
     * @param visible visibility
     * @return Interface to build the MDX context
     */
    IMdxContextBuilder<ParentBuilderT> overrideHierarchyVisibility(
        HierarchyIdentifier hierarchyIdentifier,
        boolean visible);

    /**
     * Sets the visibility of the hierarchy overriding the default visibility.
     *
     * @param dimensionName dimension name
     * @param hierarchyName hierarchy name
     * @param visible visibility
     * @return Interface to build the MDX context
     * @deprecated use {@link #overrideHierarchyVisibility(HierarchyIdentifier, boolean)}
     */
    @Deprecated(forRemoval = true, since = "6.1.0")
    IMdxContextBuilder<ParentBuilderT> overrideHierarchyVisibility(
        String dimensionName,
        String hierarchyName,
        boolean visible);
  }

  /**
   * Interface to set a list of dimension visibilities.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanOverrideDimensionVisibilities<ParentBuilderT> {
    /**
     * Sets the visibility of the dimension overriding the default visibility.
     *
     * @param dimensionIdentifier dimension to override
     * @param visible visibility
     * @return Interface to build the MDX context
     */
    IMdxContextBuilder<ParentBuilderT> overrideDimensionVisibility(
        DimensionIdentifier dimensionIdentifier,
        boolean visible);

    /**
     * Sets the visibility of the dimension overriding the default visibility.
     *
     * @param qualifiedDimension dimension name
     * @param visible visibility
     * @return Interface to build the MDX context
     * @deprecated use {@link #overrideDimensionVisibility(DimensionIdentifier, boolean)}
     */
    @Deprecated(forRemoval = true, since = "6.1.0")
    IMdxContextBuilder<ParentBuilderT> overrideDimensionVisibility(
        String qualifiedDimension,
        boolean visible);
  }

  /**
   * Interface to set the axis position limit of MDX queries.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanSetAxisPositionLimit<ParentBuilderT> {
    /**
     * Sets the maximum number of positions on an axis of an MDX query result.
     *
     * @param axisPositionLimit maximum number of positions
     * @return Interface to build the MDX context
     */
    IMdxContextBuilder<ParentBuilderT> withAxisPositionLimit(int axisPositionLimit);
  }

  /**
   * Interface to set the result limit for the queries.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanSetResultLimit<ParentBuilderT> {
    /**
     * Sets the maximum number of records that are retrieved from the in-memory layers per subquery.
     *
     * @param resultLimit maximum number of records
     * @return Interface to build the MDX context
     */
    IMdxContextBuilder<ParentBuilderT> withResultLimit(int resultLimit);
  }

  /**
   * Interface to enable the case sensitivity.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanEnableCaseSensitivity<ParentBuilderT> {
    /**
     * Sets the case sensitivity.
     *
     * @param caseSensitive case sensitivity activation
     * @return Interface to build the MDX context
     */
    IMdxContextBuilder<ParentBuilderT> caseSensitive(boolean caseSensitive);
  }

  /**
   * Permission to ignore invalid members.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanIgnoreInvalidMembers<ParentBuilderT> {

    /**
     * @param ignoreInvalidMembers Sets whether invalid members are ignored during the target
     *                             resolution
     * @return Interface to add parts to the MDX context
     */
    IMdxContextBuilder<ParentBuilderT> ignoreInvalidMembers(
        boolean ignoreInvalidMembers);

    /**
     * The default implementation throws an {@link UnsupportedOperationException}.
     *
     * @param ignoreInvalidMeasures Sets whether invalid measures are ignored
     * @return Interface to add parts to the MDX context
     */
    default IMdxContextBuilder<ParentBuilderT> ignoreInvalidMeasures(
        final boolean ignoreInvalidMeasures) {
      // Only implementations that override this method support ignoring invalid measures. Calling
      // it through the default fails at once instead of being silently ignored, so callers must
      // know the concrete builder in use.
      throw new UnsupportedOperationException();
    }

  }

  /**
   * Permission to enable the Aggressive Formula Evaluation feature.
   * <p>
   * This feature optimizes the evaluation of MDX formulas for which the cells of the pivot table
   * for which the formula might return a non-null value is imposed by another measure.
   * </p>
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanEnableAggressiveFormulaEvaluation<ParentBuilderT> {
    /**
     * Sets whether the Aggressive Formula Evaluation feature is enabled.
     *
     * @param enabled is the Aggressive Formula Evaluation feature enabled
     * @return Interface to add parts to the MDX context
     */
    IMdxContextBuilder<ParentBuilderT> aggressiveFormulaEvaluation(boolean enabled);
  }

  /**
   * Permission to disable MDX compilation.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanDisableMdxCompilation<ParentBuilderT> {

    /**
     * Set whether the mdx command should be compiled to copper.
     *
     * @param disableMdxCompilation Whether the mdx command should not be compiled to copper
     * @return Interface to add parts to the MDX context
     */
    IMdxContextBuilder<ParentBuilderT> disableMdxCompilation(boolean disableMdxCompilation);
  }

  /**
   * Permission to enable/disable member name path style.
   */
  interface ICanEnableMemberNamePathStyle<ParentBuilderT> {

    /**
     * Like the other permissions, this returns the full MDX context builder so the chain can go
     * on. The boolean switches the member name path style on or off for the context being built.
     */
    IMdxContextBuilder<ParentBuilderT> memberNamePathStyle(boolean enabled);
  }

  /**
   * Permission to add Named Set.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanHaveNamedSet<ParentBuilderT> extends
      ICanStartBuildingNamedSetDescription<IMdxContextBuilder<ParentBuilderT>> {

    /**
     * Add a Named Set to the MDX context.
     *
     * @param namedSetDescription Named Set to add
     * @return Interface to add parts to the MDX context
     */
    IMdxContextBuilder<ParentBuilderT> withNamedSet(INamedSetDescription namedSetDescription);

    /**
     * Add a Named Set to the MDX context.
     *
     * @param builder builder of the Named Set to add
     * @return Interface to add parts to the MDX context
     */
    default IMdxContextBuilder<ParentBuilderT> withNamedSet(
        ICanStartBuildingNamedSetDescription.ICanBuild<INamedSetDescription> builder) {
      // The named set builder is built on the spot and the result goes through the
      // single-description overload. Any check that the implementation makes on a named set
      // therefore also applies to sets made with a builder.
      return this.withNamedSet(builder.build());
    }

    /**
     * Add Named Sets to the MDX context.
     *
     * @param namedSetDescriptions Named Sets to add
     * @return Interface to add parts to the MDX context
     */
    IMdxContextBuilder<ParentBuilderT> withNamedSets(INamedSetDescription... namedSetDescriptions);

  }

  /**
   * Permission to add Calculated Members.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanHaveCalculatedMember<ParentBuilderT> extends
      ICanStartBuildingCalculatedMember<IMdxContextBuilder<ParentBuilderT>> {

    /**
     * Add a Calculated member to the MDX context.
     *
     * @param calculatedMemberDescription Calculated member to add
     * @return Interface to add parts to the MDX context
     */
    IMdxContextBuilder<ParentBuilderT> withCalculatedMember(
        ICalculatedMemberDescription calculatedMemberDescription);

    /**
     * Add a Calculated Member to the MDX context.
     *
     * @param builder builder of the Calculated Member to add
     * @return Interface to add parts to the MDX context
     */
    default IMdxContextBuilder<ParentBuilderT> withCalculatedMember(
        ICanStartBuildingCalculatedMember.ICanBuild<ICalculatedMemberDescription> builder) {
      // The builder is turned into a description at this point, so it must already hold every
      // required field. The description then takes the same path as one passed in directly.
      return this.withCalculatedMember(builder.build());
    }

    /**
     * Add Calculated Members to the MDX context.
     *
     * @param calculatedMemberDescriptions Calculated Members to add
     * @return Interface to add parts to the MDX context
     */
    IMdxContextBuilder<ParentBuilderT> withCalculatedMembers(
        ICalculatedMemberDescription... calculatedMemberDescriptions);

  }

  /**
   * Permission to add KPIs.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanHaveKpi<ParentBuilderT> extends
      ICanStartBuildingKpiDescription<IMdxContextBuilder<ParentBuilderT>> {

    /**
     * Add a KPI to the MDX context.
     *
     * @param kpiDescription KPI to add
     * @return Interface to add parts to the MDX context
     */
    IMdxContextBuilder<ParentBuilderT> withKpi(IKpiDescription kpiDescription);

    /**
     * Add a Built KPI to the MDX context.
     *
     * @param builder builder of the KPI to add
     * @return Interface to add parts to the MDX context
     */
    default IMdxContextBuilder<ParentBuilderT> withKpi(
        ICanStartBuildingKpiDescription.ICanBuild<IKpiDescription> builder) {
      // Only a builder that has reached its final stage, with a name and a value set, can be
      // passed here, because the parameter type is that stage. It is built now and added like a
      // ready-made KPI.
      return this.withKpi(builder.build());
    }

    /**
     * Add KPIs to the MDX context.
     *
     * @param kpis KPIs to add
     * @return Interface to add parts to the MDX context
     */
    IMdxContextBuilder<ParentBuilderT> withKpis(IKpiDescription... kpis);

  }

  /**
   * Permission to build the MDX context.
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
     * Finish building the MDX context.
     *
     * @return The MDX Context described
     */
    @Override
    IMdxContext build();
  }

  /**
   * Interface grouping the permissions to build an {@linkplain IMdxContext MDX query context}.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface IMdxContextBuilder<ParentBuilderT>
      extends ICanEnableLightCrossJoin<ParentBuilderT>,
      ICanAddFormatter<ParentBuilderT>,
      ICanSetCubeFormatter<ParentBuilderT>,
      ICanAddDefaultMember<ParentBuilderT>,
      ICanAddMeasureAlias<ParentBuilderT>,
      ICanSetAxisPositionLimit<ParentBuilderT>,
      ICanSetResultLimit<ParentBuilderT>,
      ICanEnableCaseSensitivity<ParentBuilderT>,
      ICanIgnoreInvalidMembers<ParentBuilderT>,
      ICanEnableAggressiveFormulaEvaluation<ParentBuilderT>,
      ICanDisableMdxCompilation<ParentBuilderT>,
      ICanEnableMemberNamePathStyle<ParentBuilderT>,
      ICanHideSubTotals<ParentBuilderT>,
      ICanHaveCalculatedMember<ParentBuilderT>,
      ICanHaveNamedSet<ParentBuilderT>,
      ICanHaveKpi<ParentBuilderT>,
      ICanHaveAdditionalProperty<ParentBuilderT>,
      ICanOverrideHierarchyVisibilities<ParentBuilderT>,
      ICanOverrideDimensionVisibilities<ParentBuilderT>,
      ICanStartBuildingMdxContext.ICanBuild<ParentBuilderT> {

  }
}
