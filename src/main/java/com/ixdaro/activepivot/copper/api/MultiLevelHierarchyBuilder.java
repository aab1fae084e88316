package com.ixdaro.activepivot.copper.api;

import com.ixdaro.activepivot.core.intf.api.copper.CopperHierarchy;
import com.ixdaro.activepivot.core.intf.api.copper.CopperLevelValues;
import com.ixdaro.activepivot.core.intf.api.copper.Publishable;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.description.IComparatorDescription;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.StoreField;

/**
 * Builder of a new hierarchy of the cube: first its name, then where its members come from, then
 * its levels and options, then {@link Publishable#publish publish}.
 */
public interface MultiLevelHierarchyBuilder {

  /**
   * @param dimensionName the dimension of the hierarchy
   * @param hierarchyName the name of the hierarchy
   * @return the step choosing where the members come from
   */
  SelectHierarchyType withName(String dimensionName, String hierarchyName);

  /** Chooses where the members of the hierarchy come from. */
  interface SelectHierarchyType {

    /**
     * Levels read from fields of a store joined to the cube.
     *
     * @param store the joined store
     * @return the builder of the levels
     */
    JoinHierarchyBuilder fromStore(CopperStore store);

    /**
     * A single level read from one field of a store joined to the cube.
     *
     * @param field the field
     * @return the builder of the hierarchy
     */
    JoinHierarchyBuilderWithField fromField(CopperStoreField field);

    /**
     * A single level whose members are the given values (buckets).
     *
     * @param values the values of an existing level
     * @return the builder of the hierarchy
     */
    BucketingHierarchyBuilder fromValues(CopperLevelValues values);
  }

  /** A builder that has been named and chooses where its members come from. */
  interface Definition extends SelectHierarchyType {
  }

  /**
   * Options common to every hierarchy.
   *
   * @param <B> the type of the builder, returned to chain calls
   */
  interface CommonHierarchyBuilder<B> {

    /**
     * @param slicing whether the hierarchy is slicing (has no AllMember)
     * @return this builder
     */
    B slicing(boolean slicing);

    /**
     * @param folder the folder of the hierarchy
     * @return this builder
     */
    B withinFolder(String folder);

    /**
     * @param groups the measure groups of the hierarchy (without commas)
     * @return this builder
     */
    B withMeasureGroups(String... groups);

    /**
     * @param description the description of the hierarchy
     * @return this builder
     */
    B withDescription(String description);

    /**
     * @param visible whether the hierarchy is visible
     * @return this builder
     */
    B isVisible(boolean visible);
  }

  /**
   * Options common to every level.
   *
   * @param <R> the type of the builder, returned to chain calls
   */
  interface CommonLevelBuilder<R> {

    /**
     * @param formatter the formatter plugin key
     * @return this builder
     */
    R withFormatter(String formatter);

    /**
     * @param comparator the comparator of the members
     * @return this builder
     */
    R withComparator(IComparatorDescription comparator);

    /**
     * @param pluginKey the plugin key of the comparator of the members
     * @return this builder
     */
    R withComparator(String pluginKey);

    /**
     * @param firstObjects the members ordered first
     * @return this builder
     */
    R withFirstObjects(Object... firstObjects);

    /**
     * @param lastObjects the members ordered last
     * @return this builder
     */
    R withLastObjects(Object... lastObjects);

    /**
     * @param type the type of the level
     * @return this builder
     */
    R withType(ILevelInfo.LevelType type);

    /**
     * @param description the description of the level
     * @return this builder
     */
    R withDescription(String description);
  }

  /** The single level of a hierarchy, ready to publish. */
  interface SingleLevelBuilder
      extends CommonLevelBuilder<SingleLevelBuilder>, Publishable<CopperHierarchy> {
  }

  /** A hierarchy of buckets. */
  interface BucketingHierarchyBuilder
      extends CommonHierarchyBuilder<BucketingHierarchyBuilder>, Publishable<CopperHierarchy> {

    /**
     * @param members the members of the level
     * @return this builder
     */
    BucketingHierarchyBuilder withMemberList(Object... members);

    /**
     * @param field the store field whose values are the members of the level
     * @return this builder
     */
    BucketingHierarchyBuilder withMembers(StoreField field);

    /** @return the builder of the level, named after the hierarchy */
    SingleLevelBuilder withLevelOfSameName();

    /**
     * @param levelName the name of the level
     * @return the builder of the level
     */
    SingleLevelBuilder withLevelName(String levelName);
  }

  /** The full bucketing builder. */
  interface DefinitionBucketing extends BucketingHierarchyBuilder {
  }

  /** A hierarchy whose levels are read from fields of a joined store. */
  interface JoinHierarchyBuilder extends CommonHierarchyBuilder<JoinHierarchyBuilder> {

    /**
     * @param levelName the name of the next level
     * @param field the store field holding its members
     * @return the builder of that level
     */
    LevelFromStoreBuilder withLevel(String levelName, FieldPath field);
  }

  /** A hierarchy with at least one level, that can take more levels or be published. */
  interface PublishableLevelsFromStoreBuilder extends Publishable<CopperHierarchy> {

    /**
     * @param levelName the name of the next level
     * @param field the store field holding its members
     * @return the builder of that level
     */
    LevelFromStoreBuilder withLevel(String levelName, FieldPath field);
  }

  /** The full join builder. */
  interface DefinitionJoin extends JoinHierarchyBuilder, PublishableLevelsFromStoreBuilder {
  }

  /** A level read from a field of a joined store. */
  interface LevelFromStoreBuilder
      extends CommonLevelBuilder<LevelFromStoreBuilder>, PublishableLevelsFromStoreBuilder {
  }

  /** A single-level hierarchy read from one field of a joined store. */
  interface JoinHierarchyBuilderWithField
      extends CommonHierarchyBuilder<JoinHierarchyBuilderWithField>, Publishable<CopperHierarchy> {

    /** @return the builder of the level, named after the hierarchy */
    SingleLevelBuilder withLevelOfSameName();

    /**
     * @param levelName the name of the level
     * @return the builder of the level
     */
    SingleLevelBuilder withLevelName(String levelName);
  }

  /** The full single-field join builder. */
  interface DefinitionJoinWithField extends JoinHierarchyBuilderWithField {
  }
}
