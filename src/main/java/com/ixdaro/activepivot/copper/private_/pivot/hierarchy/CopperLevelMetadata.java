package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import com.ixdaro.activepivot.core.impl.api.description.impl.AxisLevelDescription;
import com.ixdaro.activepivot.core.impl.internal.builders.dimensions.AllAlternativesComparatorBuilder;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.description.IAxisLevelDescription;
import com.ixdaro.activepivot.core.intf.api.description.IComparatorDescription;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.tech.core.api.util.IClone;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Every setter also records which metadata the user supplied, so getters can tell a real value
 * from a default.
 */
public class CopperLevelMetadata implements IClone<CopperLevelMetadata> {

    /**
     * Metadata of a level that must be responsibly specified by the user
     * (i.e. not put automatically as a default value)
     */
    public enum UserSpecific {
        LEVEL_NAME,
        LEVEL_TYPE,
        FIELD_PATH,
        FORMATTER,
        COMPARATOR,
        COMPARATOR_PLUGIN_KEY,
        MEMBERS,
    }

    /**
     * List of metadata that can be impacted by user interactions
     * Warning: when a metadata is added, please also update {@link #clone()} method
     */
    protected Set<UserSpecific> userSpecifiedMetadata = EnumSet.noneOf(UserSpecific.class);

    /** List of the level members */
    protected List<Object> members;

    /** Description (name, formatter, properties...) of the level */
    protected AxisLevelDescription description = new AxisLevelDescription();

    /** Builder of the comparator of the level */
    protected AllAlternativesComparatorBuilder comparatorBuilder = new AllAlternativesComparatorBuilder();

    /**
     * @param userSpecifiedMetadata User specified metadata
     */
    public void setUserSpecifiedMetadata(UserSpecific userSpecifiedMetadata) {
        this.userSpecifiedMetadata.add(userSpecifiedMetadata);
    }

    /**
     * @param userSpecifiedMetadata Metadata we're looking for
     * @return Whether a metadata was user specified
     */
    public boolean isUserSpecified(UserSpecific userSpecifiedMetadata) {
        return this.userSpecifiedMetadata.contains(userSpecifiedMetadata);
    }

    /**
     * @param defaultLevelName Default level name of the metadata
     * @return The user specified level name if specified, default level name otherwise
     */
    public String getLevelNameOrDefault(final String defaultLevelName) {
        if (isUserSpecified(UserSpecific.LEVEL_NAME)) {
            return description.getLevelName();
        }
        return defaultLevelName;
    }

    /**
     * @return The user specified level name
     */
    public String getLevelName() {
        if (isUserSpecified(UserSpecific.LEVEL_NAME)) {
            return description.getLevelName();
        }
        // Gives null rather than the description's name when the user never set one.
        return null;
    }

    /**
     * Sets users specified level name
     *
     * @param levelName Level name
     */
    public void setLevelName(String levelName) {
        this.description.setLevelName(levelName);
        setUserSpecifiedMetadata(UserSpecific.LEVEL_NAME);
    }

    /**
     * @return The user specified level type, or default ({@link ILevelInfo.LevelType#REGULAR}) if not specified
     */
    public ILevelInfo.LevelType getLevelTypeOrDefault() {
        if (isUserSpecified(UserSpecific.LEVEL_TYPE)) {
            return description.getLevelType();
        } else {
            return ILevelInfo.LevelType.REGULAR;
        }
    }

    /**
     * Sets users specified level type
     *
     * @param levelType Level type
     */
    public void setLevelType(ILevelInfo.LevelType levelType) {
        description.setLevelType(levelType);
        setUserSpecifiedMetadata(UserSpecific.LEVEL_TYPE);
    }

    /**
     * @return The user specified formatter, or null if it is not specified
     */
    public String getFormatterOrDefault() {
        if (isUserSpecified(UserSpecific.FORMATTER)) {
            return description.getFormatter();
        } else {
            return null;
        }
    }

    /**
     * Sets users specified formatter
     *
     * @param formatter Formatter
     */
    public void setFormatter(String formatter) {
        description.setFormatter(formatter);
        setUserSpecifiedMetadata(UserSpecific.FORMATTER);
    }

    /**
     * @return The user specified field path, or null if it is not specified
     */
    public FieldPath getFieldPath() {
        if (isUserSpecified(UserSpecific.FIELD_PATH)) {
            // The field path lives in the description properties under the fieldPath key, so it is
            // copied along with the description.
            return (FieldPath) description.getProperties().get("fieldPath");
        } else {
            return null;
        }
    }


    /**
     * Users specified field path
     *
     * @param fieldPath Field path
     */
    public void setFieldPath(FieldPath fieldPath) {
        this.addProperty("fieldPath", fieldPath);
        setUserSpecifiedMetadata(UserSpecific.FIELD_PATH);
    }

    /**
     * Sets property in the properties associated to the level description
     *
     * @param key   Key of the property
     * @param value Value of the property
     */
    public void addProperty(String key, Object value) {
        Properties props = this.description.getProperties();
        // Properties are created on first use, so a level with no properties has no map at all.
        if (null == props) {
            props = new Properties();
            this.description.setProperties(props);
        }
        props.put(key, value);
    }

    /**
     * @return The user specified members, null if they are not specified
     */
    public List<Object> getMembers() {
        return members;
    }

    /**
     * Sets the user specified members of the levels
     *
     * @param members Members
     */
    public void setMembers(List<Object> members) {
        this.members = members;
        setUserSpecifiedMetadata(UserSpecific.MEMBERS);
    }

    /**
     * @return The user specified comparator, or null if it is not specified
     */
    public IComparatorDescription getComparatorOrDefault() {
        if (!isUserSpecified(UserSpecific.COMPARATOR_PLUGIN_KEY)
                && !isUserSpecified(UserSpecific.COMPARATOR)) {
            // Setting first or last objects counts as a user comparator as well.
            return null;
        } else {
            return comparatorBuilder.toDescription();
        }
    }

    /**
     * Sets users specified comparator
     *
     * @param comparator Comparator
     */
    public void setComparator(final IComparatorDescription comparator) {
        this.comparatorBuilder = this.comparatorBuilder.withComparator(comparator);
        setUserSpecifiedMetadata(UserSpecific.COMPARATOR);
    }

    /**
     * @return The user specified comparator plugin key, or null if it is not specified
     */
    public String getComparatorPluginKey() {
        if (isUserSpecified(UserSpecific.COMPARATOR_PLUGIN_KEY)) {
            return comparatorBuilder.toDescription().getPluginKey();
        } else {
            return null;
        }
    }

    /**
     * Sets the plugin key of the comparator to use for sorting the level members.
     *
     * @param comparatorPluginKey Plugin key of the comparator
     */
    public void setComparatorPluginKey(String comparatorPluginKey) {
        this.comparatorBuilder = this.comparatorBuilder.withComparator(comparatorPluginKey);
        setUserSpecifiedMetadata(UserSpecific.COMPARATOR_PLUGIN_KEY);
    }

    /**
     * @param firstObjects Objects to be placed first in levels members.
     */
    public void setFirstObjects(final Object... firstObjects) {
        this.comparatorBuilder = this.comparatorBuilder.withFirstObjects(firstObjects);
        setUserSpecifiedMetadata(UserSpecific.COMPARATOR);
    }

    /**
     * @param lastObjects Objects to be placed last in levels members.
     */
    public void setLastObjects(final Object... lastObjects) {
        this.comparatorBuilder = this.comparatorBuilder.withLastObjects(lastObjects);
        setUserSpecifiedMetadata(UserSpecific.COMPARATOR);
    }

    /**
     * @return Description of this level
     */
    public IAxisLevelDescription toDescription() {
        AxisLevelDescription desc = description.clone();
        // The comparator is always set on the returned copy, even if the user never set one; only
        // getComparatorOrDefault gives null in that case.
        desc.setComparator(comparatorBuilder.toDescription());
        return desc;
    }

    /** {@inheritDoc} */
    @Override
    public CopperLevelMetadata clone() {
        try {
            CopperLevelMetadata clone = (CopperLevelMetadata) super.clone();
            // Gives the clone its own set, so marking metadata on one copy does not change the
            // other.
            clone.userSpecifiedMetadata = EnumSet.noneOf(UserSpecific.class);
            clone.userSpecifiedMetadata.addAll(userSpecifiedMetadata);
            if (isUserSpecified(UserSpecific.MEMBERS)) {
                // Copies the member list only when it was set, because otherwise it may be null.
                clone.members = new ArrayList<>(members);
            }
            // The comparator builder is shared between the copies, but every setter replaces the
            // builder rather than changing it.
            clone.description = description.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
