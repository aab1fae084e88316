package com.ixdaro.activepivot.core.intf.api.description.builder.dimension;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.description.builder.IAggregationProcedureBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanHaveFolder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanHaveFormatter;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanHide;
import com.ixdaro.tech.core.api.property.IPropertyInfo;

/**
 * A hierarchy builder whose members may come from the facts, or from a table of the database
 * whatever the facts (factless).
 */
public interface ICanBeFactless {

  /** @return the hierarchy builder, its members coming from its fields whatever the facts */
  IHierarchyBuilder factless();

  /** @return the hierarchy builder, its members coming from the facts */
  IHierarchyBuilder notFactless();

  /**
   * @param storeName a table of the database
   * @return the builder of the hierarchy, factless, whose members come from that table
   */
  FromStoreHierarchyBuilder fromStore(String storeName);

  /** Builder of a hierarchy whose members come from a table, with no level yet. */
  interface FromStoreHierarchyBuilder
      extends ICanHaveFolder<FromStoreHierarchyBuilder>,
          ICanHide<FromStoreHierarchyBuilder>,
          IAggregationProcedureBuilder.IOnHierarchyAggregationProcedureBuilder<FromStoreHierarchyBuilder> {

    /**
     * @param name the name of the level
     * @return the builder of the level
     */
    FromStoreLevelBuilder withLevel(String name);

    /** @return the builder of the level named as the hierarchy */
    FromStoreLevelBuilder withLevelOfSameName();

    /** @return this builder, the hierarchy being the default one of its dimension */
    FromStoreHierarchyBuilder asDefaultHierarchy();

    /** @return this builder, the hierarchy having no ALL level */
    FromStoreHierarchyBuilder slicing();

    /** @return this builder, the members of the hierarchy being computed when queried */
    FromStoreHierarchyBuilder virtual();

    /**
     * @param key a property of the hierarchy
     * @param value its value
     * @return this builder
     */
    FromStoreHierarchyBuilder withHierarchyProperty(String key, String value);
  }

  /** Builder of a level of a hierarchy whose members come from a table, with no field yet. */
  interface FromStoreLevelBuilder extends ICanHaveFormatter<FromStoreLevelBuilder> {

    /**
     * @param fieldName the field of the table giving the members
     * @return the builder of the level
     */
    CanBuildFromStoreLevelBuilder withFieldName(String fieldName);

    /**
     * @param key a property of the level
     * @param value its value
     * @return this builder
     */
    FromStoreLevelBuilder withLevelProperty(String key, Object value);
  }

  /** Builder of a complete level of a hierarchy whose members come from a table. */
  interface CanBuildFromStoreLevelBuilder
      extends IWithHierarchyDescriptionBuilder,
          ICanHaveComparator<CanBuildFromStoreLevelBuilder>,
          ICanHaveFormatter<CanBuildFromStoreLevelBuilder> {

    /**
     * @param name the name of the next level
     * @return the builder of that level
     */
    FromStoreLevelBuilder withLevel(String name);

    /**
     * @param key a property of the level
     * @param value its value
     * @return this builder
     */
    CanBuildFromStoreLevelBuilder withLevelProperty(String key, Object value);

    /**
     * @param type the type of the level
     * @return this builder
     */
    CanBuildFromStoreLevelBuilder withType(ILevelInfo.LevelType type);

    /**
     * @param memberProperties the properties of the members of the level
     * @return this builder
     */
    CanBuildFromStoreLevelBuilder withMemberProperties(IPropertyInfo... memberProperties);

    /** @return the builder of a property of the members of the level */
    IBuildablePropertyInfoBuilder.IPropertyInfoBuilder<CanBuildFromStoreLevelBuilder> withMemberProperty();
  }

}
