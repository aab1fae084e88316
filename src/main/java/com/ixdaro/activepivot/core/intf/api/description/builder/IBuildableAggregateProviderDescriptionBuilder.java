package com.ixdaro.activepivot.core.intf.api.description.builder;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.tech.partitioning.api.builder.ICanPartition;

import java.util.Map;

/**
 * Builder for {@link IAggregateProviderDescription}.
 *
 * @param <DescriptionT> The interface to build after building the {@link
 *                       IAggregateProviderDescription}
 */
public interface IBuildableAggregateProviderDescriptionBuilder<DescriptionT> extends
    ICanStartPartialProvider<DescriptionT>,
    ICanBuildCubeDescription<DescriptionT>,
    ICanPartition<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>> {

  /**
   * @deprecated specify the desired type explicitly through {@link
   * AggregateProviderBuilder#withType(String)} or one of its shortcut methods ({@link
   * AggregateProviderBuilder#bitmap()}, {@link AggregateProviderBuilder#jit()} or {@link
   * AggregateProviderBuilder#leaf()}) instead.
   */
  @Deprecated(since = "6.1.0", forRemoval = true)
  String JIT_PLUGIN_TYPE = "JUST_IN_TIME";

  /**
   * @deprecated specify the desired type explicitly through {@link
   * AggregateProviderBuilder#withType(String)} or one of its shortcut methods ({@link
   * AggregateProviderBuilder#bitmap()}, {@link AggregateProviderBuilder#jit()} or {@link
   * AggregateProviderBuilder#leaf()}) instead.
   */
  @Deprecated(since = "6.1.0", forRemoval = true)
  String BITMAP_PLUGIN_TYPE = "BITMAP";

  /**
   * @deprecated specify the desired type explicitly through {@link
   * AggregateProviderBuilder#withType(String)} or one of its shortcut methods ({@link
   * AggregateProviderBuilder#bitmap()}, {@link AggregateProviderBuilder#jit()} or {@link
   * AggregateProviderBuilder#leaf()}) instead.
   */
  @Deprecated(since = "6.1.0", forRemoval = true)
  String LEAF_PLUGIN_TYPE = "LEAF";

  /**
   * Sets the filtering which will be applied to elements before giving them to the provider.
   *
   * @param filters The map of load filters
   *
   * @return The current builder
   */
  IBuildableAggregateProviderDescriptionBuilder<DescriptionT> filteredOn(
      Map<LevelIdentifier, Object> filters
  );

  /**
   * Builds the aggregate provider starting the construction on a specific NUMA node.
   *
   * @param numaSelectorKey A NUMA allocation selector
   *
   * @return The current builder
   */
  IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withNumaSelector(String numaSelectorKey);

  /**
   * Builder interface for complete {@link IAggregateProviderDescription}.
   *
   * @param <DescriptionT> The interface to build after building the {@link
   *                       IAggregateProviderDescription}
   */
  interface AggregateProviderBuilder<DescriptionT> extends
    IBuildableAggregateProviderDescriptionBuilder<DescriptionT>,
    ICanChangeRangeSharing<PropertiedAggregateProviderDescriptionBuilder<DescriptionT>> {

    /**
     * @param type The provider type
     * @return the corresponding {@link TypedAggregateProviderDescriptionBuilder interface}
     */
    TypedAggregateProviderDescriptionBuilder<DescriptionT> withType(String type);

    /**
     * @return the corresponding {@link TypedAggregateProviderDescriptionBuilder interface}
     */
    default TypedAggregateProviderDescriptionBuilder<DescriptionT> jit() {
      // This shortcut depends on the JIT_PLUGIN_TYPE constant ("JUST_IN_TIME"), which is marked
      // for removal. Removing the constant means putting the same string literal here, or this
      // default stops compiling.
      return withType(JIT_PLUGIN_TYPE);
    }

    /**
     * @return the corresponding {@link TypedAggregateProviderDescriptionBuilder interface}
     */
    default TypedAggregateProviderDescriptionBuilder<DescriptionT> bitmap() {
      // This depends on BITMAP_PLUGIN_TYPE ("BITMAP"), which is marked for removal.
      // PartialBuilder.bitmap() passes the same text as a literal, so the two must stay equal.
      return withType(BITMAP_PLUGIN_TYPE);
    }

    /**
     * @return the corresponding {@link TypedAggregateProviderDescriptionBuilder interface}
     */
    default TypedAggregateProviderDescriptionBuilder<DescriptionT> leaf() {
      // This depends on LEAF_PLUGIN_TYPE ("LEAF"), which is marked for removal.
      // PartialBuilder.leaf() passes the same text as a literal, so the two must stay equal.
      return withType(LEAF_PLUGIN_TYPE);
    }

    /**
     * Not supported before a type is set.
     *
     * @param key   The property key
     * @param value The property value
     * @return never returns normally
     * @throws UnsupportedOperationException always
     */
    @Override
    default PropertiedAggregateProviderDescriptionBuilder<DescriptionT> withProperty(
        String key, String value) {
      // The inherited range-sharing defaults (withRangeSharing and withoutRangeSharing) go through
      // withProperty. Unless an implementation overrides this method, they also throw
      // UnsupportedOperationException on this builder. Set a type first with withType, jit, bitmap
      // or leaf; the builder it returns accepts properties.
      throw new UnsupportedOperationException("Not implemented");
    }

  }

  /**
   * Builder interface for {@link IAggregateProviderDescription} with a plugin key set.
   *
   * @param <DescriptionT> The interface to build after building the {@link
   *                       IAggregateProviderDescription}
   */
  interface TypedAggregateProviderDescriptionBuilder<DescriptionT> extends
    ICanChangeRangeSharing<PropertiedAggregateProviderDescriptionBuilder<DescriptionT>>,
    IBuildableAggregateProviderDescriptionBuilder<DescriptionT>,
    ICanHaveProperty<PropertiedAggregateProviderDescriptionBuilder<DescriptionT>> {

  }

  /**
   * Builder interface for {@link IAggregateProviderDescription} with plugin key set and at least
   * one property.
   *
   * @param <DescriptionT> The interface to build after building the {@link
   *                       IAggregateProviderDescription}
   */
  interface PropertiedAggregateProviderDescriptionBuilder<DescriptionT> extends
    ICanChangeRangeSharing<PropertiedAggregateProviderDescriptionBuilder<DescriptionT>>,
    ICanHaveProperty<PropertiedAggregateProviderDescriptionBuilder<DescriptionT>>,
    IBuildableAggregateProviderDescriptionBuilder<DescriptionT> {

  }

  /*
   * Definition of measures/levels restriction builder
   */

  /**
   * Builder interface for a LevelList concept.
   *
   * @param <ParentT> The parent builder
   */
  interface LevelListBuilder<ParentT> {

    /**
     * Adds a {@link IHierarchy hierarchy} to the list.
     *
     * @param hierarchyId id of the {@link IHierarchy hierarchy} to add
     * @return this builder
     */
    LevelListBuilder<ParentT> and(HierarchyIdentifier hierarchyId);

    /**
     * Adds a {@link IHierarchy hierarchy} to the list.
     *
     * @param dimension the dimension for the hierarchy
     * @param hierarchy the hierarchy name
     * @return this builder
     * @deprecated use and(HierarchyIdentifier)
     */
    @Deprecated(since = "6.1.0", forRemoval = true)
    default LevelListBuilder<ParentT> and(String dimension, String hierarchy) {
      // The deprecated string form only wraps its two names into a HierarchyIdentifier.
      // Implementations therefore need to supply only the identifier overload. The three-string
      // level overload below has no default, so it must still be implemented.
      return and(new HierarchyIdentifier(dimension, hierarchy));
    }

    /**
     * Adds a {@link ILevel level} to the list.
     *
     * @param levelId id of the {@link ILevel level} to add
     * @return this builder
     */
    LevelListBuilder<ParentT> and(LevelIdentifier levelId);

    /**
     * Adds a {@link ILevel level} to the list.
     *
     * @param dimension the dimension for the hierarchy
     * @param hierarchy the hierarchy name
     * @param level     the level name
     * @return this builder
     * @deprecated use and(LevelIdentifier)
     */
    @Deprecated(since = "6.1.0", forRemoval = true)
    LevelListBuilder<ParentT> and(String dimension, String hierarchy, String level);

    /**
     * @return The builder
     */
    ParentT end();

  }

  /**
   * Interface of the PartialProvider without specified measures.
   */
  interface PartialWithoutMeasuresRestrictionBuilder<RestrictedBuilderT> {

    /**
     * @param measures the list of measure names
     * @return the builder without measures
     */
    RestrictedBuilderT includingOnlyMeasures(String... measures);

    /**
     * @param measures the list of measure names
     * @return the builder which can not take the mentioned measures
     */
    RestrictedBuilderT excludingMeasures(String... measures);

  }

  /**
   * Interface of the PartialProvider without specified levels/hierarchies.
   */
  interface PartialWithoutHierarchiesRestrictionBuilder<RestrictedBuilderT> {

    /**
     * @param levels the list of levels
     * @return the builder without level restriction
     */
    RestrictedBuilderT includingOnlyLevels(LevelIdentifier... levels);

    /**
     * @param levels the list of levels
     * @return the builder which can not take the mentioned levels
     */
    RestrictedBuilderT excludingLevels(LevelIdentifier... levels);

    /**
     * Unlike the deprecated hierarchy overloads, this string-based level form has no default
     * delegating to the LevelIdentifier overload. Every implementation must provide it until it is
     * removed.
     */
    @Deprecated(since = "6.1.0", forRemoval = true)
    LevelListBuilder<RestrictedBuilderT> includingOnlyLevel(String dimension, String hierarchy, String level);

    /**
     * Build a Level LevelList adding the given parameter level.
     *
     * @param level level to add
     * @return the LevelListBuilder to precise the builder layout
     */
    LevelListBuilder<RestrictedBuilderT> includingOnlyLevel(LevelIdentifier level);

    /**
     * This is abstract like includingOnlyLevel(String, String, String), so implementations must
     * supply it separately from excludingLevel(LevelIdentifier).
     */
    @Deprecated(since = "6.1.0", forRemoval = true)
    LevelListBuilder<RestrictedBuilderT> excludingLevel(String dimension, String hierarchy, String level);

    /**
     * Build a Level LevelList ignoring the given parameter level.
     *
     * @param level level to exclude
     * @return the LevelListBuilder to precise the builder layout
     */
    LevelListBuilder<RestrictedBuilderT> excludingLevel(LevelIdentifier level);

    /**
     * @param hierarchies the names of the hierarchies to include
     * @return the builder which can only take the mentioned hierarchies
     */
    RestrictedBuilderT includingOnlyHierarchies(HierarchyIdentifier... hierarchies);

    /**
     * @param hierarchies the names of the hierarchies to exclude
     * @return the builder which can not take the mentioned hierarchies
     */
    RestrictedBuilderT excludingHierarchies(HierarchyIdentifier... hierarchies);

    /**
     * Build a Level LevelList using on the given level of the given hierarchy.
     *
     * @param dimension the dimension for the hierarchy
     * @param hierarchy the hierarchy name
     * @return the LevelListBuilder to precise the builder layout
     */
    @Deprecated(since = "6.1.0", forRemoval = true)
    default LevelListBuilder<RestrictedBuilderT> includingOnlyHierarchy(String dimension, String hierarchy) {
      // This delegates to the identifier overload, so both forms give the same LevelListBuilder
      // and only that overload needs implementing.
      return includingOnlyHierarchy(new HierarchyIdentifier(dimension, hierarchy));
    }

    /**
     * Build a Level LevelList using on the given level of the given hierarchy.
     *
     * @param hierarchyId hierarchy to use
     * @return the LevelListBuilder to precise the builder layout
     */
    LevelListBuilder<RestrictedBuilderT> includingOnlyHierarchy(HierarchyIdentifier hierarchyId);

    /**
     * Build a Level LevelList ignoring the given parameter hierarchy, all hierarchy's levels are
     * excluded.
     *
     * @param dimension the dimension for the hierarchy
     * @param hierarchy the hierarchy name
     * @return the LevelListBuilder to precise the builder layout
     */
    @Deprecated(since = "6.1.0", forRemoval = true)
    default LevelListBuilder<RestrictedBuilderT> excludingHierarchy(String dimension, String hierarchy) {
      // This delegates to the identifier overload, so both forms exclude the same hierarchy and
      // only that overload needs implementing.
      return excludingHierarchy(new HierarchyIdentifier(dimension, hierarchy));
    }

    /**
     * Build a Level LevelList ignoring the given parameter hierarchy, all hierarchy's levels are
     * excluded.
     *
     * @param hierarchyId hierarchy to exclude
     * @return the LevelListBuilder to precise the builder layout
     */
    LevelListBuilder<RestrictedBuilderT> excludingHierarchy(HierarchyIdentifier hierarchyId);
  }

  /**
   * Interface to configure a {@link IPartialAggregateProviderDescription}.
   *
   * @param <DescriptionT> the type of returned description.
   */
  interface PartialBuilder<DescriptionT> extends
      PartialWithoutRestrictionsBuilder<DescriptionT> {

    /**
     * Sets a name to the {@link IPartialAggregateProviderDescription} being created.
     *
     * @param name the name to set
     * @return the builder with the name set on the {@link IPartialAggregateProviderDescription}
     * being built
     */
    PartialBuilder<DescriptionT> withName(String name);

    /**
     * Sets the type of the {@link IPartialAggregateProviderDescription} being created.
     *
     * @param type the type of the {@link IPartialAggregateProviderDescription} being built
     * @return the {@link TypedPartialBuilder}
     */
    TypedPartialBuilder<DescriptionT> withType(String type);

    /**
     * Sets the type of the {@link IPartialAggregateProviderDescription} being created as bitmap.
     *
     * @return the {@link TypedPartialBuilder}
     */
    default TypedPartialBuilder<DescriptionT> bitmap() {
      // This must match BITMAP_PLUGIN_TYPE, the value used by AggregateProviderBuilder.bitmap().
      // Unlike that builder, the partial builder offers no jit shortcut.
      return withType("BITMAP");
    }

    /**
     * Sets the type of the {@link IPartialAggregateProviderDescription} being created as leaf.
     *
     * @return the {@link TypedPartialBuilder}
     */
    default TypedPartialBuilder<DescriptionT> leaf() {
      // This must match LEAF_PLUGIN_TYPE, the value used by AggregateProviderBuilder.leaf().
      return withType("LEAF");
    }

  }

  /**
   * Typed interface to configure a {@link IPartialAggregateProviderDescription}.
   *
   * @param <DescriptionT> the type of returned description.
   */
  interface TypedPartialBuilder<DescriptionT> extends
    PartialWithoutRestrictionsBuilder<DescriptionT>,
    ICanHaveProperty<PropertiedPartialBuilder<DescriptionT>> {

  }

  /**
   * Interface to configure a {@link IPartialAggregateProviderDescription} having a specific name,
   * type and the suitable plugin.
   *
   * @param <DescriptionT> the type of returned description.
   */
  interface PropertiedPartialBuilder<DescriptionT> extends
    PartialWithoutRestrictionsBuilder<DescriptionT>,
    ICanHaveProperty<PropertiedPartialBuilder<DescriptionT>> {

  }

  /**
   * Interface of the PartialProvider without any restriction.
   *
   * @param <DescriptionT> the type of returned description.
   */
  interface PartialWithoutRestrictionsBuilder<DescriptionT> extends
    PartialWithoutMeasuresRestrictionBuilder<PartialWithMeasuresRestrictionBuilder<DescriptionT>>,
    PartialWithoutHierarchiesRestrictionBuilder<PartialWithHierarchiesRestrictionBuilder<DescriptionT>> {

  }

  /**
   * Interface of the PartialProvider with hierarchies restrictions.
   *
   * @param <DescriptionT> the type of returned description.
   */
  interface PartialWithHierarchiesRestrictionBuilder<DescriptionT> extends
    IBuildableAggregateProviderDescriptionBuilder<DescriptionT>,
    PartialWithoutMeasuresRestrictionBuilder<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>> {

  }

  /**
   * Interface of the PartialProvider with measures restriction.
   *
   * @param <DescriptionT> the type of returned description.
   */
  interface PartialWithMeasuresRestrictionBuilder<DescriptionT> extends
    IBuildableAggregateProviderDescriptionBuilder<DescriptionT>,
    PartialWithoutHierarchiesRestrictionBuilder<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>> {

  }
}
