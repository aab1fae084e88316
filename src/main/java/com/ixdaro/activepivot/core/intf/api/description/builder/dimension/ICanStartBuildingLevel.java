package com.ixdaro.activepivot.core.intf.api.description.builder.dimension;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanHaveFormatter;
import com.ixdaro.tech.core.api.property.IPropertyInfo;

/** A hierarchy builder that can add a level to its hierarchy. */
public interface ICanStartBuildingLevel {

  /**
   * @param levelName the name of the level
   * @param selectionField the field of the selection giving its members
   * @return the builder of the level
   */
  ICanBuildLevelBuilder withLevel(String levelName, String selectionField);

  /**
   * @param levelName the name of the level, also the field of the selection giving its members
   * @return the builder of the level
   */
  default ICanBuildLevelBuilder withLevel(final String levelName) {
    // The level name doubles as the selection field, so withLevel("City") behaves as
    // withLevel("City", "City") and needs a selection field named exactly like the level. Renaming
    // the level through this overload also changes the field it reads. To keep the field while
    // changing only the name, use the two-argument form, whose implementations decide everything
    // else.
    return withLevel(levelName, levelName);
  }

  /**
   * Builder of a level. The hierarchy holding it is complete.
   */
  interface ICanBuildLevelBuilder
      extends ICanBuildHierarchyBuilder,
          ICanHaveComparator<ICanBuildLevelBuilder>,
          ICanHaveFormatter<ICanBuildLevelBuilder> {

    /**
     * @param key a property of the level
     * @param value its value
     * @return this builder
     */
    ICanBuildLevelBuilder withLevelProperty(String key, Object value);

    /**
     * @param propertyName the name of the property of the members giving their names
     * @return this builder
     */
    ICanBuildLevelBuilder withPropertyName(String propertyName);

    /**
     * @param pluginKey the plugin key of the parser of the member names
     * @return this builder
     */
    ICanBuildLevelBuilder withMemberNameParserPluginKey(String pluginKey);

    /**
     * @param type the type of the level
     * @return this builder
     */
    ICanBuildLevelBuilder withType(ILevelInfo.LevelType type);

    /**
     * @param memberProperties the properties of the members of the level
     * @return this builder
     */
    ICanBuildLevelBuilder withMemberProperties(IPropertyInfo... memberProperties);

    /** @return the builder of a property of the members of the level */
    IBuildablePropertyInfoBuilder.IPropertyInfoBuilder<ICanBuildLevelBuilder> withMemberProperty();
  }

}
