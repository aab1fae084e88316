/*
 * Collects MDX context settings in a fluent builder and turns them into an MdxContext when build
 * or end is called. Each setter makes a new ResultConsumerMdxContextBuilder from every current
 * field, with one value changed, and returns it. The builder it was called on keeps its fields, so
 * it can serve as a shared starting point for several chains. toMdxContext converts the stored
 * collections into the plain forms the MdxContext setters take. end also passes that context to
 * the result function and returns whatever the function yields. Default members are added by level
 * path or by measure, or through the nested DefaultMemberOnHierarchyDescriber; it gathers a
 * hierarchy name and a member path, then commits them before it forwards any other call.
 */
package com.ixdaro.activepivot.core.impl.internal.context.impl;

import static com.ixdaro.activepivot.core.impl.internal.util.impl.MdxNamingUtil.getHierarchyIdentifier;
import static com.ixdaro.activepivot.core.impl.internal.util.impl.MdxNamingUtil.levelUniqueName;
import static com.ixdaro.activepivot.core.impl.internal.util.impl.MdxNamingUtil.measureUniqueName;
import static com.ixdaro.activepivot.core.impl.internal.util.impl.MdxNamingUtil.quote;
import static com.ixdaro.activepivot.core.impl.internal.util.impl.MdxNamingUtil.quoteAndAppend;

import com.ixdaro.activepivot.core.impl.api.contextvalues.mdx.MdxContext;
import com.ixdaro.activepivot.core.impl.private_.definitions.builder.impl.ResultConsumerCalculatedMemberDescriptionBuilder;
import com.ixdaro.activepivot.core.impl.private_.definitions.builder.impl.ResultConsumerKpiDescriptionBuilder;
import com.ixdaro.activepivot.core.impl.private_.definitions.builder.impl.ResultConsumerNamedSetDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.IMdxContext;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.ICalculatedMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.IKpiDescription;
import com.ixdaro.activepivot.core.intf.api.description.INamedSetDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingCalculatedMember.ICalculatedMemberDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingKpiDescription.IKpiDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingMdxContext;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingMdxContext.IDefiningDefaultMember;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingMdxContext.IDefiningDefaultMemberOnHierarchy;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingMdxContext.IMdxContextBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingNamedSetDescription.INamedSetDescriptionBuilder;
import com.ixdaro.tech.core.internal.collections.ImmutableList;
import com.ixdaro.tech.core.internal.collections.ImmutableMap;
import com.ixdaro.tech.core.internal.collections.impl.Empty;
import com.ixdaro.tech.core.internal.collections.impl.ImmutableArrayList;

import java.util.Arrays;
import java.util.function.Function;

import lombok.NonNull;

/**
 * A class for building {@link MdxContext MdxContexts} and consuming them.
 *
 * @param <ParentT> the type of the object that this {@link
 *        ICanStartBuildingMdxContext.IMdxContextBuilder} is attached to
 */
public class ResultConsumerMdxContextBuilder<ParentT>
    implements IMdxContextBuilder<ParentT> {

  /**
   * The function end() applies to each finished context; its return value is what end() gives
   * back, for example the object this builder was opened from.
   */
  protected final Function<IMdxContext, ParentT> resultConsumer;
  /**
   * The scalar settings from here down to memberNamePathStyleEnabled use wrapper types so that
   * null can mean the setting was never given. The one-argument constructor starts them all at
   * null.
   */
  protected final Boolean lightCrossJoinEnabled;
  /**
   * When set through withLevelFormatter or withMeasureFormatter, the keys are unique names built
   * by MdxNamingUtil; withFormatter stores whatever key it is given.
   */
  protected final ImmutableMap<String, String> memberFormatters;
  /**
   * Null until withCubeFormatter is called. toMdxContext calls setCubeFormatter only when this is
   * non-null, so the new context keeps its own value otherwise.
   */
  protected final String cubeFormatter;
  /**
   * Holds the default member strings for each hierarchy. withDefaultMember(level, path) and
   * withDefaultMeasure append to the list of one hierarchy, while addDefaultMember puts a whole
   * list in place for its hierarchy.
   */
  protected final ImmutableMap<HierarchyIdentifier, ImmutableList<String>> defaultMembers;
  protected final ImmutableMap<HierarchyIdentifier, Boolean> hierarchyVisibilityOverrides;
  protected final ImmutableMap<DimensionIdentifier, Boolean> dimensionVisibilityOverrides;
  protected final ImmutableMap<String, String> measureAliases;
  /**
   * This field and resultLimit are boxed so that null means unset. The int setters box their
   * argument, so once a limit is set no fluent method returns it to null.
   */
  protected final Integer axisPositionLimit;
  protected final Integer resultLimit;
  protected final Boolean caseSensitiveEnabled;
  protected final Boolean invalidMembersIgnored;
  protected final Boolean invalidMeasuresIgnored;
  protected final Boolean aggressiveFormulaEvaluationEnabled;
  protected final Boolean mdxCompilationDisabled;
  protected final Boolean memberNamePathStyleEnabled;
  /**
   * Levels appear in the order hideSubtotal was called; the same level added twice appears twice.
   */
  protected final ImmutableList<LevelIdentifier> hiddenSubtotals;
  /**
   * Axis ordinals are kept boxed and in call order; toMdxContext unboxes them into an int array.
   */
  protected final ImmutableList<Integer> hiddenGrandTotal;
  /**
   * This list and the namedSets and kpis lists below are appended to in call order, by both the
   * single-item adders and the varargs adders.
   */
  protected final ImmutableList<ICalculatedMemberDescription> calculatedMembers;
  protected final ImmutableList<INamedSetDescription> namedSets;
  protected final ImmutableList<IKpiDescription> kpis;
  /**
   * Free-form key and value strings, handed to the context as a Properties object.
   */
  protected final ImmutableMap<String, String> properties;

  /**
   * Creates a {@link ResultConsumerMdxContextBuilder} that will apply the provided {@link Function
   * function} to the created {@link IMdxContext}.
   *
   * @param resultConsumer a {@link Function}
   */
  public ResultConsumerMdxContextBuilder(Function<IMdxContext, ParentT> resultConsumer) {
    // Starts with nothing set: null for every flag, limit and the cube formatter, and an empty map
    // or list for every collection. toMdxContext on a fresh builder therefore yields empty
    // formatters, aliases, default members and lists.
    this(
        resultConsumer,
        null,
        Empty.map(),
        null,
        Empty.map(),
        Empty.map(),
        Empty.map(),
        Empty.map(),
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        Empty.list(),
        Empty.list(),
        Empty.list(),
        Empty.list(),
        Empty.list(),
        Empty.map());
  }

  /**
   * The full-state constructor that every setter uses to make the next builder. Arguments must
   * follow the field order exactly: several Boolean parameters sit side by side, so a swapped pair
   * would still compile and would silently change a different flag.
   */
  public ResultConsumerMdxContextBuilder(
      Function<IMdxContext, ParentT> resultConsumer,
      Boolean lightCrossJoinEnabled,
      ImmutableMap<String, String> memberFormatters,
      String cubeFormatter,
      ImmutableMap<HierarchyIdentifier, ImmutableList<String>> defaultMembers,
      ImmutableMap<HierarchyIdentifier, Boolean> hierarchyVisibilityOverrides,
      ImmutableMap<DimensionIdentifier, Boolean> dimensionVisibilityOverrides,
      ImmutableMap<String, String> measureAliases,
      Integer axisPositionLimit,
      Integer resultLimit,
      Boolean caseSensitiveEnabled,
      Boolean invalidMembersIgnored,
      Boolean invalidMeasuresIgnored,
      Boolean aggressiveFormulaEvaluationEnabled,
      Boolean mdxCompilationDisabled,
      Boolean memberNamePathStyleEnabled,
      ImmutableList<LevelIdentifier> hiddenSubtotals,
      ImmutableList<Integer> hiddenGrandTotal,
      ImmutableList<ICalculatedMemberDescription> calculatedMembers,
      ImmutableList<INamedSetDescription> namedSets,
      ImmutableList<IKpiDescription> kpis,
      ImmutableMap<String, String> properties) {
    // References are stored as given, without null checks. Every collection argument must be
    // non-null, because toMdxContext calls a conversion method on each one.
    this.resultConsumer = resultConsumer;
    this.lightCrossJoinEnabled = lightCrossJoinEnabled;
    this.memberFormatters = memberFormatters;
    this.cubeFormatter = cubeFormatter;
    this.defaultMembers = defaultMembers;
    this.hierarchyVisibilityOverrides = hierarchyVisibilityOverrides;
    this.dimensionVisibilityOverrides = dimensionVisibilityOverrides;
    this.measureAliases = measureAliases;
    this.axisPositionLimit = axisPositionLimit;
    this.resultLimit = resultLimit;
    this.caseSensitiveEnabled = caseSensitiveEnabled;
    this.invalidMembersIgnored = invalidMembersIgnored;
    this.invalidMeasuresIgnored = invalidMeasuresIgnored;
    this.aggressiveFormulaEvaluationEnabled = aggressiveFormulaEvaluationEnabled;
    this.mdxCompilationDisabled = mdxCompilationDisabled;
    this.memberNamePathStyleEnabled = memberNamePathStyleEnabled;
    this.hiddenSubtotals = hiddenSubtotals;
    this.hiddenGrandTotal = hiddenGrandTotal;
    this.calculatedMembers = calculatedMembers;
    this.namedSets = namedSets;
    this.kpis = kpis;
    this.properties = properties;
  }

  /**
   * Creates a new MdxContext on every call, so calling build or end twice gives two separate
   * context objects filled from the same settings.
   */
  protected IMdxContext toMdxContext() {
    MdxContext mdxContext = new MdxContext();
    mdxContext.setLightCrossJoinEnabled(this.lightCrossJoinEnabled);
    // toMap hands the context a plain map version of the formatters. The other collections below
    // are converted the same way, with toList, toCollection or toProperties.
    mdxContext.setFormatters(this.memberFormatters.toMap());
    if (this.cubeFormatter != null) {
      mdxContext.setCubeFormatter(this.cubeFormatter);
    }
    // mapValues turns each list of member strings into a plain List before the outer map is
    // converted, so the context receives a map whose values are plain lists.
    mdxContext.setDefaultMembers(this.defaultMembers.mapValues((k, v) -> v.toList()).toMap());
    mdxContext.setHierarchyVisibilities(this.hierarchyVisibilityOverrides.toMap());
    mdxContext.setDimensionVisibilities(this.dimensionVisibilityOverrides.toMap());
    mdxContext.setMeasureAliases(this.measureAliases.toMap());
    // The limits and flags from here to setMemberNamePathStyleEnabled are passed straight through;
    // a setter receives null when the matching builder method was never called.
    mdxContext.setAxisPositionLimit(this.axisPositionLimit);
    mdxContext.setResultLimit(this.resultLimit);
    mdxContext.setCaseSensitive(this.caseSensitiveEnabled);
    mdxContext.setIgnoreInvalidMembers(this.invalidMembersIgnored);
    mdxContext.setIgnoreInvalidMeasures(this.invalidMeasuresIgnored);
    mdxContext.setDisableMdxCompilation(this.mdxCompilationDisabled);
    mdxContext.setAggressiveFormulaEvaluation(this.aggressiveFormulaEvaluationEnabled);
    mdxContext.setMemberNamePathStyleEnabled(this.memberNamePathStyleEnabled);
    mdxContext.setHiddenSubtotals(this.hiddenSubtotals.toList());
    // Example: hideGrandTotals(0) followed by hideGrandTotals(1, 0) stores [0, 1, 0], which the
    // stream unboxes with i -> i into the int array {0, 1, 0}.
    mdxContext.setHiddenGrandTotals(this.hiddenGrandTotal.toCollection().stream().mapToInt(i -> i).toArray());
    mdxContext.setCalculatedMembers(this.calculatedMembers.toList());
    mdxContext.setNamedSets(this.namedSets.toList());
    mdxContext.setKpis(this.kpis.toList());
    // The string map becomes a Properties object through toProperties.
    mdxContext.setAdditionalProperties(this.properties.toProperties());

    // The returned context is not kept by the builder, so later setters on this builder never
    // reach a context that was already built.
    return mdxContext;
  }

  /**
   * Returns a {@link IMdxContext} from the IMdxContextBuilder current state.
   *
   * @return a {@link IMdxContext}
   */
  @Override
  public IMdxContext build() {
    // Does not call resultConsumer, so the caller keeps working at this level; end() is the method
    // that hands the context back through the consumer.
    return toMdxContext();
  }

  /**
   * Builds the {@link IMdxContext} and returns the result of the transformation function applied to it.
   *
   * @return the built {@link IMdxContext} (see {@link #build()}), transformed by the consumer.
   */
  @Override
  public ParentT end() {
    // The consumer runs once per call to end, each time on a newly built context.
    return this.resultConsumer.apply(toMdxContext());
  }

  @Override
  public IMdxContextBuilder<ParentT> lightCrossJoin(boolean lightCrossJoinEnabled) {
    // Same copy pattern as every setter below: each field comes from this builder except the one
    // being changed, which takes the argument.
    return new ResultConsumerMdxContextBuilder<>(
        this.resultConsumer,
        lightCrossJoinEnabled,
        this.memberFormatters,
        this.cubeFormatter,
        this.defaultMembers,
        this.hierarchyVisibilityOverrides,
        this.dimensionVisibilityOverrides,
        this.measureAliases,
        this.axisPositionLimit,
        this.resultLimit,
        this.caseSensitiveEnabled,
        this.invalidMembersIgnored,
        this.invalidMeasuresIgnored,
        this.aggressiveFormulaEvaluationEnabled,
        this.mdxCompilationDisabled,
        this.memberNamePathStyleEnabled,
        this.hiddenSubtotals,
        this.hiddenGrandTotal,
        this.calculatedMembers,
        this.namedSets,
        this.kpis,
        this.properties);
  }

  @Override
  public IMdxContextBuilder<ParentT> overrideHierarchyVisibility(
      HierarchyIdentifier hierarchy, boolean visibility) {
    // Splits the identifier into its dimension and hierarchy names and goes through the string
    // overload, so both overloads build their key in the same place.
    return this.overrideHierarchyVisibility(
        hierarchy.getDimensionName(), hierarchy.getHierarchyName(), visibility);
  }

  @Override
  public IMdxContextBuilder<ParentT> overrideHierarchyVisibility(
      final String dimension, final String hierarchy, final boolean visibility) {
    // The map returned by put, keyed by a new HierarchyIdentifier, becomes the override map of the
    // new builder; this builder's field keeps its own map reference.
    return new ResultConsumerMdxContextBuilder<>(
        this.resultConsumer,
        this.lightCrossJoinEnabled,
        this.memberFormatters,
        this.cubeFormatter,
        this.defaultMembers,
        this.hierarchyVisibilityOverrides.put(
            new HierarchyIdentifier(dimension, hierarchy), visibility),
        this.dimensionVisibilityOverrides,
        this.measureAliases,
        this.axisPositionLimit,
        this.resultLimit,
        this.caseSensitiveEnabled,
        this.invalidMembersIgnored,
        this.invalidMeasuresIgnored,
        this.aggressiveFormulaEvaluationEnabled,
        this.mdxCompilationDisabled,
        this.memberNamePathStyleEnabled,
        this.hiddenSubtotals,
        this.hiddenGrandTotal,
        this.calculatedMembers,
        this.namedSets,
        this.kpis,
        this.properties);
  }

  @Override
  public IMdxContextBuilder<ParentT> overrideDimensionVisibility(
      DimensionIdentifier dimension, boolean visibility) {
    // Passes only the dimension name; the string overload builds the DimensionIdentifier key
    // again.
    return this.overrideDimensionVisibility(dimension.getName(), visibility);
  }

  @Override
  public IMdxContextBuilder<ParentT> overrideDimensionVisibility(
      final String dimension, final boolean visibility) {
    // The map returned by put becomes the new builder's dimension override map; all other fields
    // are carried over unchanged.
    return new ResultConsumerMdxContextBuilder<>(
        this.resultConsumer,
        this.lightCrossJoinEnabled,
        this.memberFormatters,
        this.cubeFormatter,
        this.defaultMembers,
        this.hierarchyVisibilityOverrides,
        this.dimensionVisibilityOverrides.put(new DimensionIdentifier(dimension), visibility),
        this.measureAliases,
        this.axisPositionLimit,
        this.resultLimit,
        this.caseSensitiveEnabled,
        this.invalidMembersIgnored,
        this.invalidMeasuresIgnored,
        this.aggressiveFormulaEvaluationEnabled,
        this.mdxCompilationDisabled,
        this.memberNamePathStyleEnabled,
        this.hiddenSubtotals,
        this.hiddenGrandTotal,
        this.calculatedMembers,
        this.namedSets,
        this.kpis,
        this.properties);
  }

  @Override
  public IMdxContextBuilder<ParentT> withLevelFormatter(LevelIdentifier level, String value) {
    // Keys the formatter by the unique name that levelUniqueName gives for the level, so it is
    // stored in the same map that withFormatter fills.
    return this.withFormatter(levelUniqueName(level), value);
  }

  @Override
  public IMdxContextBuilder<ParentT> withMeasureFormatter(String name, String value) {
    // Same as the level case, but the key comes from measureUniqueName for the measure name.
    return this.withFormatter(measureUniqueName(name), value);
  }

  @Override
  public IMdxContextBuilder<ParentT> withFormatter(String key, String value) {
    // The key is used exactly as given. withLevelFormatter and withMeasureFormatter both end here
    // after building their key.
    return new ResultConsumerMdxContextBuilder<>(
        this.resultConsumer,
        this.lightCrossJoinEnabled,
        this.memberFormatters.put(key, value),
        this.cubeFormatter,
        this.defaultMembers,
        this.hierarchyVisibilityOverrides,
        this.dimensionVisibilityOverrides,
        this.measureAliases,
        this.axisPositionLimit,
        this.resultLimit,
        this.caseSensitiveEnabled,
        this.invalidMembersIgnored,
        this.invalidMeasuresIgnored,
        this.aggressiveFormulaEvaluationEnabled,
        this.mdxCompilationDisabled,
        this.memberNamePathStyleEnabled,
        this.hiddenSubtotals,
        this.hiddenGrandTotal,
        this.calculatedMembers,
        this.namedSets,
        this.kpis,
        this.properties);
  }

  @Override
  public IMdxContextBuilder<ParentT> withCubeFormatter(String formatter) {
    // Replaces the cube formatter. Passing null brings back the state where toMdxContext skips
    // setCubeFormatter.
    return new ResultConsumerMdxContextBuilder<>(
        this.resultConsumer,
        this.lightCrossJoinEnabled,
        this.memberFormatters,
        formatter,
        this.defaultMembers,
        this.hierarchyVisibilityOverrides,
        this.dimensionVisibilityOverrides,
        this.measureAliases,
        this.axisPositionLimit,
        this.resultLimit,
        this.caseSensitiveEnabled,
        this.invalidMembersIgnored,
        this.invalidMeasuresIgnored,
        this.aggressiveFormulaEvaluationEnabled,
        this.mdxCompilationDisabled,
        this.memberNamePathStyleEnabled,
        this.hiddenSubtotals,
        this.hiddenGrandTotal,
        this.calculatedMembers,
        this.namedSets,
        this.kpis,
        this.properties);
  }

  @Override
  public IMdxContextBuilder<ParentT> withDefaultMember(
      LevelIdentifier firstLevel,
      String... path) {
    // The level's hierarchy decides which default member list the new entry joins. It is also
    // named in the error message below.
    HierarchyIdentifier hierarchy = firstLevel.getHierarchy();
    // A null or empty path is rejected before anything is built, so a default member always has at
    // least one name after the level name.
    if (null == path || path.length == 0){
      throw new IllegalArgumentException("Path is empty. Hierarchy : " + hierarchy);
    }else {
      // Example: level Year with path "2020", "Q1" builds quoted Year, a dot, quoted 2020, a dot,
      // quoted Q1. The level name always comes first, and each path element is quoted on its own.
      StringBuilder stringBuilder = new StringBuilder();
      quoteAndAppend(firstLevel.getLevelName(), stringBuilder);
      for (String name : path) {
        stringBuilder.append(".");
        quoteAndAppend(name, stringBuilder);
      }
      // getOrDefault yields an empty list for a hierarchy that has no default members yet. The
      // result of add is kept, so a second call on the same hierarchy gives a two-element list.
      ImmutableList<String> defaultMembersOnHier = this.defaultMembers.getOrDefault(hierarchy, ImmutableArrayList.empty());
      defaultMembersOnHier = defaultMembersOnHier.add(stringBuilder.toString());

      // Only the defaultMembers entry for this hierarchy differs from the current builder; entries
      // for other hierarchies are carried over.
      return new ResultConsumerMdxContextBuilder<>(
          this.resultConsumer,
          this.lightCrossJoinEnabled,
          this.memberFormatters,
          this.cubeFormatter,
          this.defaultMembers.put(hierarchy, defaultMembersOnHier),
          this.hierarchyVisibilityOverrides,
          this.dimensionVisibilityOverrides,
          this.measureAliases,
          this.axisPositionLimit,
          this.resultLimit,
          this.caseSensitiveEnabled,
          this.invalidMembersIgnored,
          this.invalidMeasuresIgnored,
          this.aggressiveFormulaEvaluationEnabled,
          this.mdxCompilationDisabled,
          this.memberNamePathStyleEnabled,
          this.hiddenSubtotals,
          this.hiddenGrandTotal,
          this.calculatedMembers,
          this.namedSets,
          this.kpis,
          this.properties);
    }

  }

  @Override
  public IDefiningDefaultMember<ParentT> withDefaultMember() {
    // Opens a describer bound to this builder. No default member is recorded until the describer
    // commits by calling one of its non-describing methods.
    return new DefaultMemberOnHierarchyDescriber<>(this);
  }

  @Override
  public IMdxContextBuilder<ParentT> withDefaultMeasure(@NonNull final String measure) {
    // Default measures share the defaultMembers map, under the identifier of the measure
    // hierarchy.
    HierarchyIdentifier hierarchy = IMeasureHierarchy.IDENTIFIER;
    ImmutableList<String> defaultMembersOnHier = this.defaultMembers.getOrDefault(hierarchy, ImmutableArrayList.empty());
    // The whole measure name is quoted with quote; there is no dot-joined path as there is for
    // level-based members.
    defaultMembersOnHier = defaultMembersOnHier.add(quote(measure));

    return new ResultConsumerMdxContextBuilder<>(
        this.resultConsumer,
        this.lightCrossJoinEnabled,
        this.memberFormatters,
        this.cubeFormatter,
        this.defaultMembers.put(hierarchy, defaultMembersOnHier),
        this.hierarchyVisibilityOverrides,
        this.dimensionVisibilityOverrides,
        this.measureAliases,
        this.axisPositionLimit,
        this.resultLimit,
        this.caseSensitiveEnabled,
        this.invalidMembersIgnored,
        this.invalidMeasuresIgnored,
        this.aggressiveFormulaEvaluationEnabled,
        this.mdxCompilationDisabled,
        this.memberNamePathStyleEnabled,
        this.hiddenSubtotals,
        this.hiddenGrandTotal,
        this.calculatedMembers,
        this.namedSets,
        this.kpis,
        this.properties);
  }

  /**
   * Called by the describer's mdxContextBuilder(). The hierarchy name is resolved with
   * getHierarchyIdentifier, and memberPath becomes the entire list for that hierarchy, replacing
   * any default members stored there rather than appending.
   */
  protected IMdxContextBuilder<ParentT> addDefaultMember(String hierarchy, ImmutableList<String> memberPath) {
    return new ResultConsumerMdxContextBuilder<>(
        this.resultConsumer,
        this.lightCrossJoinEnabled,
        this.memberFormatters,
        this.cubeFormatter,
        this.defaultMembers.put(getHierarchyIdentifier(hierarchy), memberPath),
        this.hierarchyVisibilityOverrides,
        this.dimensionVisibilityOverrides,
        this.measureAliases,
        this.axisPositionLimit,
        this.resultLimit,
        this.caseSensitiveEnabled,
        this.invalidMembersIgnored,
        this.invalidMeasuresIgnored,
        this.aggressiveFormulaEvaluationEnabled,
        this.mdxCompilationDisabled,
        this.memberNamePathStyleEnabled,
        this.hiddenSubtotals,
        this.hiddenGrandTotal,
        this.calculatedMembers,
        this.namedSets,
        this.kpis,
        this.properties);
  }

  @Override
  public IMdxContextBuilder<ParentT> withMeasureAlias(String measureName, String measureAlias) {
    // Keyed by measure name; the alias map is handed to the context as it stands in toMdxContext.
    return new ResultConsumerMdxContextBuilder<>(
        this.resultConsumer,
        this.lightCrossJoinEnabled,
        this.memberFormatters,
        this.cubeFormatter,
        this.defaultMembers,
        this.hierarchyVisibilityOverrides,
        this.dimensionVisibilityOverrides,
        this.measureAliases.put(measureName, measureAlias),
        this.axisPositionLimit,
        this.resultLimit,
        this.caseSensitiveEnabled,
        this.invalidMembersIgnored,
        this.invalidMeasuresIgnored,
        this.aggressiveFormulaEvaluationEnabled,
        this.mdxCompilationDisabled,
        this.memberNamePathStyleEnabled,
        this.hiddenSubtotals,
        this.hiddenGrandTotal,
        this.calculatedMembers,
        this.namedSets,
        this.kpis,
        this.properties);
  }

  @Override
  public IMdxContextBuilder<ParentT> withAxisPositionLimit(int axisPositionLimit) {
    // The int argument is boxed into the Integer field; the result limit and other settings are
    // carried over.
    return new ResultConsumerMdxContextBuilder<>(
        this.resultConsumer,
        this.lightCrossJoinEnabled,
        this.memberFormatters,
        this.cubeFormatter,
        this.defaultMembers,
        this.hierarchyVisibilityOverrides,
        this.dimensionVisibilityOverrides,
        this.measureAliases,
        axisPositionLimit,
        this.resultLimit,
        this.caseSensitiveEnabled,
        this.invalidMembersIgnored,
        this.invalidMeasuresIgnored,
        this.aggressiveFormulaEvaluationEnabled,
        this.mdxCompilationDisabled,
        this.memberNamePathStyleEnabled,
        this.hiddenSubtotals,
        this.hiddenGrandTotal,
        this.calculatedMembers,
        this.namedSets,
        this.kpis,
        this.properties);
  }

  @Override
  public IMdxContextBuilder<ParentT> withResultLimit(int resultLimit) {
    // Boxed like the axis position limit; the two limits are independent fields.
    return new ResultConsumerMdxContextBuilder<>(
        this.resultConsumer,
        this.lightCrossJoinEnabled,
        this.memberFormatters,
        this.cubeFormatter,
        this.defaultMembers,
        this.hierarchyVisibilityOverrides,
        this.dimensionVisibilityOverrides,
        this.measureAliases,
        this.axisPositionLimit,
        resultLimit,
        this.caseSensitiveEnabled,
        this.invalidMembersIgnored,
        this.invalidMeasuresIgnored,
        this.aggressiveFormulaEvaluationEnabled,
        this.mdxCompilationDisabled,
        this.memberNamePathStyleEnabled,
        this.hiddenSubtotals,
        this.hiddenGrandTotal,
        this.calculatedMembers,
        this.namedSets,
        this.kpis,
        this.properties);
  }

  @Override
  public IMdxContextBuilder<ParentT> caseSensitive(boolean caseSensitiveEnabled) {
    // The primitive argument is boxed, so after this call the flag is never null on the new
    // builder.
    return new ResultConsumerMdxContextBuilder<>(
        this.resultConsumer,
        this.lightCrossJoinEnabled,
        this.memberFormatters,
        this.cubeFormatter,
        this.defaultMembers,
        this.hierarchyVisibilityOverrides,
        this.dimensionVisibilityOverrides,
        this.measureAliases,
        this.axisPositionLimit,
        this.resultLimit,
        caseSensitiveEnabled,
        this.invalidMembersIgnored,
        this.invalidMeasuresIgnored,
        this.aggressiveFormulaEvaluationEnabled,
        this.mdxCompilationDisabled,
        this.memberNamePathStyleEnabled,
        this.hiddenSubtotals,
        this.hiddenGrandTotal,
        this.calculatedMembers,
        this.namedSets,
        this.kpis,
        this.properties);
  }

  @Override
  public IMdxContextBuilder<ParentT> ignoreInvalidMembers(boolean invalidMembersIgnored) {
    // Sets only the invalid-members flag; the neighbouring invalid-measures flag is a separate
    // field with its own method.
    return new ResultConsumerMdxContextBuilder<>(
        this.resultConsumer,
        this.lightCrossJoinEnabled,
        this.memberFormatters,
        this.cubeFormatter,
        this.defaultMembers,
        this.hierarchyVisibilityOverrides,
        this.dimensionVisibilityOverrides,
        this.measureAliases,
        this.axisPositionLimit,
        this.resultLimit,
        this.caseSensitiveEnabled,
        invalidMembersIgnored,
        this.invalidMeasuresIgnored,
        this.aggressiveFormulaEvaluationEnabled,
        this.mdxCompilationDisabled,
        this.memberNamePathStyleEnabled,
        this.hiddenSubtotals,
        this.hiddenGrandTotal,
        this.calculatedMembers,
        this.namedSets,
        this.kpis,
        this.properties);
  }

  @Override
  public IMdxContextBuilder<ParentT> ignoreInvalidMeasures(boolean invalidMeasuresIgnored) {
    // Sets only the invalid-measures flag, which is the next Boolean after invalidMembersIgnored
    // in the constructor order.
    return new ResultConsumerMdxContextBuilder<>(
        this.resultConsumer,
        this.lightCrossJoinEnabled,
        this.memberFormatters,
        this.cubeFormatter,
        this.defaultMembers,
        this.hierarchyVisibilityOverrides,
        this.dimensionVisibilityOverrides,
        this.measureAliases,
        this.axisPositionLimit,
        this.resultLimit,
        this.caseSensitiveEnabled,
        this.invalidMembersIgnored,
        invalidMeasuresIgnored,
        this.aggressiveFormulaEvaluationEnabled,
        this.mdxCompilationDisabled,
        this.memberNamePathStyleEnabled,
        this.hiddenSubtotals,
        this.hiddenGrandTotal,
        this.calculatedMembers,
        this.namedSets,
        this.kpis,
        this.properties);
  }

  @Override
  public IMdxContextBuilder<ParentT> aggressiveFormulaEvaluation(
      boolean aggressiveFormulaEvaluationEnabled) {
    // Boxed into aggressiveFormulaEvaluationEnabled, which toMdxContext passes to
    // setAggressiveFormulaEvaluation.
    return new ResultConsumerMdxContextBuilder<>(
        this.resultConsumer,
        this.lightCrossJoinEnabled,
        this.memberFormatters,
        this.cubeFormatter,
        this.defaultMembers,
        this.hierarchyVisibilityOverrides,
        this.dimensionVisibilityOverrides,
        this.measureAliases,
        this.axisPositionLimit,
        this.resultLimit,
        this.caseSensitiveEnabled,
        this.invalidMembersIgnored,
        this.invalidMeasuresIgnored,
        aggressiveFormulaEvaluationEnabled,
        this.mdxCompilationDisabled,
        this.memberNamePathStyleEnabled,
        this.hiddenSubtotals,
        this.hiddenGrandTotal,
        this.calculatedMembers,
        this.namedSets,
        this.kpis,
        this.properties);
  }

  @Override
  public IMdxContextBuilder<ParentT> disableMdxCompilation(boolean mdxCompilationDisabled) {
    // Boxed into mdxCompilationDisabled, which toMdxContext passes to setDisableMdxCompilation.
    return new ResultConsumerMdxContextBuilder<>(
        this.resultConsumer,
        this.lightCrossJoinEnabled,
        this.memberFormatters,
        this.cubeFormatter,
        this.defaultMembers,
        this.hierarchyVisibilityOverrides,
        this.dimensionVisibilityOverrides,
        this.measureAliases,
        this.axisPositionLimit,
        this.resultLimit,
        this.caseSensitiveEnabled,
        this.invalidMembersIgnored,
        this.invalidMeasuresIgnored,
        this.aggressiveFormulaEvaluationEnabled,
        mdxCompilationDisabled,
        this.memberNamePathStyleEnabled,
        this.hiddenSubtotals,
        this.hiddenGrandTotal,
        this.calculatedMembers,
        this.namedSets,
        this.kpis,
        this.properties);
  }

  @Override
  public IMdxContextBuilder<ParentT> memberNamePathStyle(boolean memberNamePathStyleEnabled) {
    // Boxed into memberNamePathStyleEnabled, the last scalar field before the collections.
    return new ResultConsumerMdxContextBuilder<>(
        this.resultConsumer,
        this.lightCrossJoinEnabled,
        this.memberFormatters,
        this.cubeFormatter,
        this.defaultMembers,
        this.hierarchyVisibilityOverrides,
        this.dimensionVisibilityOverrides,
        this.measureAliases,
        this.axisPositionLimit,
        this.resultLimit,
        this.caseSensitiveEnabled,
        this.invalidMembersIgnored,
        this.invalidMeasuresIgnored,
        this.aggressiveFormulaEvaluationEnabled,
        this.mdxCompilationDisabled,
        memberNamePathStyleEnabled,
        this.hiddenSubtotals,
        this.hiddenGrandTotal,
        this.calculatedMembers,
        this.namedSets,
        this.kpis,
        this.properties);
  }

  @Override
  public IMdxContextBuilder<ParentT> hideSubtotal(LevelIdentifier level) {
    // Appends the level, so the subtotal list grows with each call and keeps call order.
    return new ResultConsumerMdxContextBuilder<>(
        this.resultConsumer,
        this.lightCrossJoinEnabled,
        this.memberFormatters,
        this.cubeFormatter,
        this.defaultMembers,
        this.hierarchyVisibilityOverrides,
        this.dimensionVisibilityOverrides,
        this.measureAliases,
        this.axisPositionLimit,
        this.resultLimit,
        this.caseSensitiveEnabled,
        this.invalidMembersIgnored,
        this.invalidMeasuresIgnored,
        this.aggressiveFormulaEvaluationEnabled,
        this.mdxCompilationDisabled,
        this.memberNamePathStyleEnabled,
        this.hiddenSubtotals.add(level),
        this.hiddenGrandTotal,
        this.calculatedMembers,
        this.namedSets,
        this.kpis,
        this.properties);
  }

  @Override
  public IMdxContextBuilder<ParentT> hideGrandTotals(int... axisOrdinals) {
    // Boxes the varargs ordinals and appends them all. With no arguments nothing is appended, but
    // a new builder is still returned.
    return new ResultConsumerMdxContextBuilder<>(
        this.resultConsumer,
        this.lightCrossJoinEnabled,
        this.memberFormatters,
        this.cubeFormatter,
        this.defaultMembers,
        this.hierarchyVisibilityOverrides,
        this.dimensionVisibilityOverrides,
        this.measureAliases,
        this.axisPositionLimit,
        this.resultLimit,
        this.caseSensitiveEnabled,
        this.invalidMembersIgnored,
        this.invalidMeasuresIgnored,
        this.aggressiveFormulaEvaluationEnabled,
        this.mdxCompilationDisabled,
        this.memberNamePathStyleEnabled,
        this.hiddenSubtotals,
        this.hiddenGrandTotal.addAll(Arrays.stream(axisOrdinals).boxed().toList()),
        this.calculatedMembers,
        this.namedSets,
        this.kpis,
        this.properties);
  }

  @Override
  public IMdxContextBuilder<ParentT> withAdditionalProperty(String key, String value) {
    // The additional property map returned by put replaces the old one on the new builder;
    // toMdxContext turns it into Properties.
    return new ResultConsumerMdxContextBuilder<>(
        this.resultConsumer,
        this.lightCrossJoinEnabled,
        this.memberFormatters,
        this.cubeFormatter,
        this.defaultMembers,
        this.hierarchyVisibilityOverrides,
        this.dimensionVisibilityOverrides,
        this.measureAliases,
        this.axisPositionLimit,
        this.resultLimit,
        this.caseSensitiveEnabled,
        this.invalidMembersIgnored,
        this.invalidMeasuresIgnored,
        this.aggressiveFormulaEvaluationEnabled,
        this.mdxCompilationDisabled,
        this.memberNamePathStyleEnabled,
        this.hiddenSubtotals,
        this.hiddenGrandTotal,
        this.calculatedMembers,
        this.namedSets,
        this.kpis,
        this.properties.put(key, value));
  }

  @Override
  public IMdxContextBuilder<ParentT> withCalculatedMember(
      ICalculatedMemberDescription calculatedMember) {
    // Appends one description to the calculated member list; named sets and KPIs are untouched.
    return new ResultConsumerMdxContextBuilder<>(
        this.resultConsumer,
        this.lightCrossJoinEnabled,
        this.memberFormatters,
        this.cubeFormatter,
        this.defaultMembers,
        this.hierarchyVisibilityOverrides,
        this.dimensionVisibilityOverrides,
        this.measureAliases,
        this.axisPositionLimit,
        this.resultLimit,
        this.caseSensitiveEnabled,
        this.invalidMembersIgnored,
        this.invalidMeasuresIgnored,
        this.aggressiveFormulaEvaluationEnabled,
        this.mdxCompilationDisabled,
        this.memberNamePathStyleEnabled,
        this.hiddenSubtotals,
        this.hiddenGrandTotal,
        this.calculatedMembers.add(calculatedMember),
        this.namedSets,
        this.kpis,
        this.properties);
  }

  @Override
  public ICalculatedMemberDescriptionBuilder<IMdxContextBuilder<ParentT>> withCalculatedMember() {
    // Passes this::withCalculatedMember to the sub-builder as its result function. Applying that
    // function to a finished description appends it to a new builder made from this one and
    // returns that builder.
    return new ResultConsumerCalculatedMemberDescriptionBuilder<>(this::withCalculatedMember);
  }

  @Override
  public IMdxContextBuilder<ParentT> withCalculatedMembers(
      ICalculatedMemberDescription... calculatedMembers) {
    // Appends every element of the varargs array in order through addAll.
    return new ResultConsumerMdxContextBuilder<>(
        this.resultConsumer,
        this.lightCrossJoinEnabled,
        this.memberFormatters,
        this.cubeFormatter,
        this.defaultMembers,
        this.hierarchyVisibilityOverrides,
        this.dimensionVisibilityOverrides,
        this.measureAliases,
        this.axisPositionLimit,
        this.resultLimit,
        this.caseSensitiveEnabled,
        this.invalidMembersIgnored,
        this.invalidMeasuresIgnored,
        this.aggressiveFormulaEvaluationEnabled,
        this.mdxCompilationDisabled,
        this.memberNamePathStyleEnabled,
        this.hiddenSubtotals,
        this.hiddenGrandTotal,
        this.calculatedMembers.addAll(calculatedMembers),
        this.namedSets,
        this.kpis,
        this.properties);
  }

  @Override
  public IMdxContextBuilder<ParentT> withNamedSet(INamedSetDescription namedSet) {
    // Appends one named set description, keeping earlier ones.
    return new ResultConsumerMdxContextBuilder<>(
        this.resultConsumer,
        this.lightCrossJoinEnabled,
        this.memberFormatters,
        this.cubeFormatter,
        this.defaultMembers,
        this.hierarchyVisibilityOverrides,
        this.dimensionVisibilityOverrides,
        this.measureAliases,
        this.axisPositionLimit,
        this.resultLimit,
        this.caseSensitiveEnabled,
        this.invalidMembersIgnored,
        this.invalidMeasuresIgnored,
        this.aggressiveFormulaEvaluationEnabled,
        this.mdxCompilationDisabled,
        this.memberNamePathStyleEnabled,
        this.hiddenSubtotals,
        this.hiddenGrandTotal,
        this.calculatedMembers,
        this.namedSets.add(namedSet),
        this.kpis,
        this.properties);
  }

  @Override
  public INamedSetDescriptionBuilder<IMdxContextBuilder<ParentT>> withNamedSet() {
    // Same pattern as withCalculatedMember(): the sub-builder's result function is
    // this::withNamedSet, so a finished description is appended to a new builder made from this
    // one.
    return new ResultConsumerNamedSetDescriptionBuilder<>(this::withNamedSet);
  }

  @Override
  public IMdxContextBuilder<ParentT> withNamedSets(INamedSetDescription... namedSets) {
    // Appends every element of the varargs array in order through addAll.
    return new ResultConsumerMdxContextBuilder<>(
        this.resultConsumer,
        this.lightCrossJoinEnabled,
        this.memberFormatters,
        this.cubeFormatter,
        this.defaultMembers,
        this.hierarchyVisibilityOverrides,
        this.dimensionVisibilityOverrides,
        this.measureAliases,
        this.axisPositionLimit,
        this.resultLimit,
        this.caseSensitiveEnabled,
        this.invalidMembersIgnored,
        this.invalidMeasuresIgnored,
        this.aggressiveFormulaEvaluationEnabled,
        this.mdxCompilationDisabled,
        this.memberNamePathStyleEnabled,
        this.hiddenSubtotals,
        this.hiddenGrandTotal,
        this.calculatedMembers,
        this.namedSets.addAll(namedSets),
        this.kpis,
        this.properties);
  }

  @Override
  public IMdxContextBuilder<ParentT> withKpi(IKpiDescription kpi) {
    // Appends one KPI description, keeping earlier ones.
    return new ResultConsumerMdxContextBuilder<>(
        this.resultConsumer,
        this.lightCrossJoinEnabled,
        this.memberFormatters,
        this.cubeFormatter,
        this.defaultMembers,
        this.hierarchyVisibilityOverrides,
        this.dimensionVisibilityOverrides,
        this.measureAliases,
        this.axisPositionLimit,
        this.resultLimit,
        this.caseSensitiveEnabled,
        this.invalidMembersIgnored,
        this.invalidMeasuresIgnored,
        this.aggressiveFormulaEvaluationEnabled,
        this.mdxCompilationDisabled,
        this.memberNamePathStyleEnabled,
        this.hiddenSubtotals,
        this.hiddenGrandTotal,
        this.calculatedMembers,
        this.namedSets,
        this.kpis.add(kpi),
        this.properties);
  }

  @Override
  public IKpiDescriptionBuilder<IMdxContextBuilder<ParentT>> withKpi() {
    // The sub-builder's result function is this::withKpi, so a finished KPI description is
    // appended to a new builder made from this one.
    return new ResultConsumerKpiDescriptionBuilder<>(this::withKpi);
  }

  @Override
  public IMdxContextBuilder<ParentT> withKpis(IKpiDescription... kpis) {
    // Appends every element of the varargs array in order through addAll.
    return new ResultConsumerMdxContextBuilder<>(
        this.resultConsumer,
        this.lightCrossJoinEnabled,
        this.memberFormatters,
        this.cubeFormatter,
        this.defaultMembers,
        this.hierarchyVisibilityOverrides,
        this.dimensionVisibilityOverrides,
        this.measureAliases,
        this.axisPositionLimit,
        this.resultLimit,
        this.caseSensitiveEnabled,
        this.invalidMembersIgnored,
        this.invalidMeasuresIgnored,
        this.aggressiveFormulaEvaluationEnabled,
        this.mdxCompilationDisabled,
        this.memberNamePathStyleEnabled,
        this.hiddenSubtotals,
        this.hiddenGrandTotal,
        this.calculatedMembers,
        this.namedSets,
        this.kpis.addAll(kpis),
        this.properties);
  }

  /**
   * Gathers a hierarchy name and member path segments across onHierarchy and withMemberPath, each
   * of which returns a new describer. Every other method first commits them through
   * addDefaultMember on the captured builder, then forwards the call to the builder that results.
   */
  protected static class DefaultMemberOnHierarchyDescriber<ParentT>
      implements IDefiningDefaultMember<ParentT>,
          IDefiningDefaultMemberOnHierarchy<ParentT> {

    /**
     * The builder captured when withDefaultMember() was called. Each commit starts from this same
     * builder, so calling two methods on one describer commits twice, independently.
     */
    protected final ResultConsumerMdxContextBuilder<ParentT> mdxContextBuilder;
    /**
     * Hierarchy name as passed to onHierarchy, later resolved by getHierarchyIdentifier; it stays
     * null until onHierarchy is called.
     */
    protected final String hierarchy;
    /**
     * Raw segments in the order withMemberPath was called.
     */
    protected final ImmutableList<String> memberPath;

    public DefaultMemberOnHierarchyDescriber(
        ResultConsumerMdxContextBuilder<ParentT> mdxContextBuilder) {
      // A fresh describer has no hierarchy yet and an empty member path.
      this(mdxContextBuilder, null, Empty.list());
    }

    public DefaultMemberOnHierarchyDescriber(
        ResultConsumerMdxContextBuilder<ParentT> mdxContextBuilder,
        String hierarchy,
        ImmutableList<String> memberPath) {
      this.mdxContextBuilder = mdxContextBuilder;
      this.hierarchy = hierarchy;
      this.memberPath = memberPath;
    }

    /**
     * Goes through mdxContextBuilder(), so the hierarchy and member path gathered on this
     * describer are recorded before the level-based default member is added.
     */
    @Override
    public IMdxContextBuilder<ParentT> withDefaultMember(LevelIdentifier firstLevel,
        String... path) {
      // If the level belongs to the describer's hierarchy, the commit first replaces that
      // hierarchy's list with the pending path, and the level-based member is then appended after
      // it.
      return this.mdxContextBuilder().withDefaultMember(firstLevel, path);
    }

    @Override
    public IDefiningDefaultMember<ParentT> withDefaultMember() {
      // Commits the pending member, then opens a new describer over the committed builder, so
      // several hierarchies can be described one after another in a single chain.
      return this.mdxContextBuilder().withDefaultMember();
    }

    /**
     * Like the level-based overload, this goes through mdxContextBuilder() and keeps the pending
     * hierarchy and member path.
     */
    @Override
    public IMdxContextBuilder<ParentT> withDefaultMeasure(String measure) {
      // The measure is appended after the commit; when the describer's hierarchy resolves to the
      // measure hierarchy, the quoted measure follows the committed path in that list.
      return this.mdxContextBuilder().withDefaultMeasure(measure);
    }

    @Override
    public IDefiningDefaultMemberOnHierarchy<ParentT> onHierarchy(String hierarchy) {
      // Replaces any earlier hierarchy name but keeps the segments collected so far; only the last
      // onHierarchy call counts.
      return new DefaultMemberOnHierarchyDescriber<>(
          this.mdxContextBuilder,
          hierarchy,
          this.memberPath);
    }

    @Override
    public IDefiningDefaultMemberOnHierarchy<ParentT> withMemberPath(String memberPath) {
      // Appends one segment; withMemberPath("a") then withMemberPath("b") leaves ["a", "b"],
      // committed later as that exact list.
      return new DefaultMemberOnHierarchyDescriber<>(
          this.mdxContextBuilder,
          this.hierarchy,
          this.memberPath.add(memberPath));
    }

    protected IMdxContextBuilder<ParentT> mdxContextBuilder() {
      // The single commit point. Each call builds a new builder from the captured one, so nothing
      // is stored on the describer itself.
      return this.mdxContextBuilder.addDefaultMember(this.hierarchy, this.memberPath);
    }

    @Override
    public IMdxContext build() {
      // Commits first, so the built context includes the default member that is still pending.
      return this.mdxContextBuilder().build();
    }

    @Override
    public ParentT end() {
      // Commits first, then returns whatever the captured builder's result function gives for the
      // finished context.
      return this.mdxContextBuilder().end();
    }

    @Override
    public IMdxContextBuilder<ParentT> lightCrossJoin(boolean lightCrossJoinEnabled) {
      // Each remaining method commits the pending default member and then forwards to the matching
      // builder method, whose result is returned as is.
      return this.mdxContextBuilder().lightCrossJoin(lightCrossJoinEnabled);
    }

    @Override
    public IMdxContextBuilder<ParentT> withLevelFormatter(LevelIdentifier level, String value) {
      // Builds the level's unique name here and goes through this describer's withFormatter, which
      // commits once before storing the formatter.
      return this.withFormatter(levelUniqueName(level), value);
    }

    @Override
    public IMdxContextBuilder<ParentT> withMeasureFormatter(String name, String value) {
      // Builds the measure's unique name and goes through withFormatter, so the commit happens
      // exactly once.
      return this.withFormatter(measureUniqueName(name), value);
    }

    @Override
    public IMdxContextBuilder<ParentT> withFormatter(String key, String value) {
      // After the commit, the key is stored unchanged in the formatter map of the resulting
      // builder.
      return this.mdxContextBuilder().withFormatter(key, value);
    }

    @Override
    public IMdxContextBuilder<ParentT> withCubeFormatter(String formatter) {
      // Commits, then replaces the cube formatter on the resulting builder.
      return this.mdxContextBuilder().withCubeFormatter(formatter);
    }

    @Override
    public IMdxContextBuilder<ParentT> withMeasureAlias(String measureName, String measureAlias) {
      // Commits, then adds the alias on the resulting builder.
      return this.mdxContextBuilder().withMeasureAlias(measureName, measureAlias);
    }

    @Override
    public IMdxContextBuilder<ParentT> withAxisPositionLimit(int axisPositionLimit) {
      // Commits, then sets the boxed axis position limit.
      return this.mdxContextBuilder().withAxisPositionLimit(axisPositionLimit);
    }

    @Override
    public IMdxContextBuilder<ParentT> withResultLimit(int resultLimit) {
      // Commits, then sets the boxed result limit.
      return this.mdxContextBuilder().withResultLimit(resultLimit);
    }

    @Override
    public IMdxContextBuilder<ParentT> caseSensitive(boolean caseSensitiveEnabled) {
      // Commits, then sets the case sensitivity flag.
      return this.mdxContextBuilder().caseSensitive(caseSensitiveEnabled);
    }

    @Override
    public IMdxContextBuilder<ParentT> ignoreInvalidMembers(boolean invalidMembersIgnored) {
      // Commits, then sets the invalid-members flag.
      return this.mdxContextBuilder().ignoreInvalidMembers(invalidMembersIgnored);
    }

    @Override
    public IMdxContextBuilder<ParentT> ignoreInvalidMeasures(boolean invalidMeasuresIgnored) {
      // Commits, then sets the invalid-measures flag.
      return this.mdxContextBuilder().ignoreInvalidMeasures(invalidMeasuresIgnored);
    }

    @Override
    public IMdxContextBuilder<ParentT> aggressiveFormulaEvaluation(
        boolean aggressiveFormulaEvaluationEnabled) {
      // Commits, then sets the aggressive formula evaluation flag.
      return this.mdxContextBuilder().aggressiveFormulaEvaluation(aggressiveFormulaEvaluationEnabled);
    }

    @Override
    public IMdxContextBuilder<ParentT> disableMdxCompilation(boolean mdxCompilationDisabled) {
      // Commits, then sets the MDX compilation flag.
      return this.mdxContextBuilder().disableMdxCompilation(mdxCompilationDisabled);
    }

    @Override
    public IMdxContextBuilder<ParentT> memberNamePathStyle(boolean memberNamePathStyleEnabled) {
      // Commits, then sets the member name path style flag.
      return this.mdxContextBuilder().memberNamePathStyle(memberNamePathStyleEnabled);
    }

    @Override
    public IMdxContextBuilder<ParentT> hideSubtotal(LevelIdentifier level) {
      // Commits, then appends the level to the hidden subtotals.
      return this.mdxContextBuilder().hideSubtotal(level);
    }

    @Override
    public IMdxContextBuilder<ParentT> hideGrandTotals(int... axisOrdinals) {
      // Commits, then appends the ordinals; an empty array still commits.
      return this.mdxContextBuilder().hideGrandTotals(axisOrdinals);
    }

    @Override
    public IMdxContextBuilder<ParentT> withCalculatedMember(
        ICalculatedMemberDescription calculatedMember) {
      // Commits, then appends the calculated member description.
      return this.mdxContextBuilder().withCalculatedMember(calculatedMember);
    }

    @Override
    public ICalculatedMemberDescriptionBuilder<IMdxContextBuilder<ParentT>> withCalculatedMember() {
      // The opened sub-builder returns to the committed builder, so the pending default member is
      // kept after the sub-builder finishes.
      return this.mdxContextBuilder().withCalculatedMember();
    }

    @Override
    public IMdxContextBuilder<ParentT> withCalculatedMembers(
        ICalculatedMemberDescription... calculatedMembers) {
      // Commits, then appends all calculated member descriptions in order.
      return this.mdxContextBuilder().withCalculatedMembers(calculatedMembers);
    }

    @Override
    public IMdxContextBuilder<ParentT> withNamedSet(INamedSetDescription namedSet) {
      // Commits, then appends the named set description.
      return this.mdxContextBuilder().withNamedSet(namedSet);
    }

    @Override
    public INamedSetDescriptionBuilder<IMdxContextBuilder<ParentT>> withNamedSet() {
      // The opened sub-builder returns to the committed builder, which already holds the pending
      // default member.
      return this.mdxContextBuilder().withNamedSet();
    }

    @Override
    public IMdxContextBuilder<ParentT> withNamedSets(INamedSetDescription... namedSets) {
      // Commits, then appends all named set descriptions in order.
      return this.mdxContextBuilder().withNamedSets(namedSets);
    }

    @Override
    public IMdxContextBuilder<ParentT> withKpi(IKpiDescription kpi) {
      // Commits, then appends the KPI description.
      return this.mdxContextBuilder().withKpi(kpi);
    }

    @Override
    public IKpiDescriptionBuilder<IMdxContextBuilder<ParentT>> withKpi() {
      // The opened sub-builder returns to the committed builder, which already holds the pending
      // default member.
      return this.mdxContextBuilder().withKpi();
    }

    @Override
    public IMdxContextBuilder<ParentT> withKpis(IKpiDescription... kpis) {
      // Commits, then appends all KPI descriptions in order.
      return this.mdxContextBuilder().withKpis(kpis);
    }

    @Override
    public IMdxContextBuilder<ParentT> withAdditionalProperty(String key, String value) {
      // Commits, then puts the additional property on the resulting builder.
      return this.mdxContextBuilder().withAdditionalProperty(key, value);
    }
  }

}
