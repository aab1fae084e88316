package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.tech.core.api.property.IPropertyInfo;
import com.ixdaro.tech.core.api.util.IClone;

import java.util.List;

/**
 * Description of an analysis level.
 *
 */
public interface IAxisLevelDescription extends IClone<IAxisLevelDescription>, IDescription, IPropertiesDefinition {

    /** Level property indicating the format of the member names */
    String ANALYSIS_LEVEL_TYPE_PROPERTY = "analysis_level_type";

    /**
     * Gets the level name.
     *
     * @return the level name
     */
    String getLevelName();

    /**
     * Sets the level name (required).
     *
     * @param name The level name
     */
    void setLevelName(final String name);

    /**
     * Gets the selection field.
     *
     * @return the selection field
     */
    String getSelectionField();

    /**
     * Sets the selection field expression.
     *
     * <p>Typically a simple field name, but can be anything from which the field value can be
     * deduced when loading a distributed version. In particular, this is MANDATORY for all levels
     * whose bitmap provider is defined as "ON_HEAP".
     *
     * <p>See also {@link IDatastoreSchemaFieldDescription#getFieldName()}.
     *
     * <p>See also {@link ILevelInfo#getSelectionFieldExpression()}.
     *
     * @param exp the selection field
     */
    void setSelectionField(final String exp);

    /**
     * Gets the comparator description for this level.
     *
     * @return the comparator description for this level
     */
    IComparatorDescription getComparator();

    /**
     * Sets the comparator description for this level.
     *
     * @param comp the comparator description for this level
     */
    void setComparator(final IComparatorDescription comp);

    /**
     * Gets the property description for this level.
     *
     * @return the property description for this level
     */
    List<IPropertyInfo> getMemberProperties();

    /**
     * Sets the property description for this level.
     *
     * @param properties the property description for this level
     */
    void setMemberProperties(final List<IPropertyInfo> properties);

    /**
     * Gets the level type for this level.
     *
     * @return the level type for this level
     */
    ILevelInfo.LevelType getLevelType();

    /**
     * Sets the level type for this level.
     *
     * @param lvlType the new level type for this level
     */
    void setLevelType(final ILevelInfo.LevelType lvlType);

    /**
     * Returns the plugin key of the formatter to use.
     *
     * @return the plugin key of the formatter to use.
     */
    String getFormatter();

    /**
     * Sets the key of the formatter plugin to use.
     * <p>
     * See {@link IFormatterProperties.FormatterType} for out-of-the-box formatters.
     *
     * @param formatter the plugin key of the formatter to use.
     */
    void setFormatter(final String formatter);

    /**
     * Puts a property with the provided key and value
     *
     * @param key the property key.
     * @param value the property value to put for the provided key.
     */
    void putProperty(final String key, final String value);

    /**
     * Set the plugin key of the {@link IMemberNameParserDefinition} to use.
     * <p>
     * See {@link MemberNameParserDefinition} for out-of-the-box features.
     *
     * @param memberNameParserPluginKey the plugin key of the
     *     {@link IMemberNameParserDefinition} to use.
     */
    default void setMemberNameParserPluginKey(final String memberNameParserPluginKey) {
        // Implementations that do not override this setter throw, so callers must check support
        // before setting a parser key.
        throw new UnsupportedOperationException("Not implemented.");
    }

    /**
     * Returns the plugin key of the {@link IMemberNameParserDefinition} to use.
     *
     * @return the plugin key of the {@link IMemberNameParserDefinition} to use.
     */
    default String getMemberNameParserPluginKey() {
        // Throws by default like the setter, so reading the key on an implementation without
        // support fails instead of returning null.
        throw new UnsupportedOperationException("Not implemented.");
    }
}
