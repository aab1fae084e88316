/*
 * Describes a post-processor measure by a plugin key and an inherited Properties object. Two list
 * settings, underlying measures and continuous query handler keys, are stored inside those
 * properties as comma-joined strings: the list setters join on commas and the getters split on
 * them. validate runs its checks in a fixed order: the base description, the plugin key, a
 * rejected property, the key against the IPostProcessor plugin registry, the name, and optionally
 * serializability. The constructors copy the properties they are given rather than keeping the
 * caller's object.
 */
package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.util.PropertiesUtil;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * ActivePivot implementation of a post-processor description.
 */
public final class PostProcessorDescription extends MeasureMemberDescription implements IPostProcessorDescription {

    private static final long serialVersionUID = 1L;

    /** Plugin key of the {@link IPostProcessor} plugin mapped by this post-processor description. */
    private String pluginKey;

    /**
     * Constructor for serialization purpose.
     */
    public PostProcessorDescription() {
        super();
    }

    /**
     * Constructor.
     *
     * @param name name of the post-processor to create
     * @param pluginKey plugin key of the {@link IPostProcessor} plugin mapped by this post-processor description
     * @param properties Properties for the post-processor
     */
    public PostProcessorDescription(final String name, final String pluginKey, final Properties properties) {
        super(name);
        this.pluginKey = pluginKey;
        // The properties are cloned so later changes to the caller's object do not reach this
        // description; a null argument leaves properties null until a setter creates one.
        this.properties = null == properties ? null : (Properties) properties.clone();
    }

    /**
     * Copy constructor.
     *
     * @param another the description to copy
     */
    public PostProcessorDescription(final IPostProcessorDescription another) {
        super(another);
        this.pluginKey = another.getPluginKey();
        this.properties =
            another.getProperties() == null ? null : (Properties) another.getProperties().clone();
    }

    @Override
    public List<String> getUnderlyingMeasures() {
        final String value;
        // The value is split on commas without trimming, and String.split drops trailing empty
        // strings, so "a, b," yields ["a", " b"]. The result is read-only; a missing key or
        // missing properties give an empty immutable list.
        if (this.properties != null && null != (value = this.properties.getProperty(
            "underlyingMeasures"
        ))) {
            return Collections.unmodifiableList(Arrays.asList(value.split(",")));
        } else {
            return List.of();
        }
    }

    @Override
    public List<String> getContinuousQueryHandlers() {
        final String value;
        // Parsed the same way as getUnderlyingMeasures, from the continuousQueryHandlerKeys entry.
        if (this.properties != null && null != (value = this.properties.getProperty(
            "continuousQueryHandlerKeys"
        ))) {
            return Collections.unmodifiableList(Arrays.asList(value.split(",")));
        } else {
            return List.of();
        }
    }

    @Override
    public void setUnderlyingMeasures(final String underlyingMeasures) {
        // Properties are created on first use, so the setter also works on a description built
        // with null properties.
        if (this.properties == null) {
            this.properties = new Properties();
        }
        // Null removes the entry, which the getter then reports as an empty list.
        if (underlyingMeasures == null) {
            this.properties.remove("underlyingMeasures");
        } else {
            this.properties.setProperty("underlyingMeasures", underlyingMeasures);
        }
    }

    @Override
    public void setUnderlyingMeasures(final List<String> underlyingMeasures) {
        // An empty list clears the entry instead of storing an empty string, which the getter
        // would split into one empty name. Otherwise names are comma-joined, so ["m1", "m2"]
        // becomes "m1,m2". A name that itself contains a comma comes back from the getter as two
        // names. The list itself must not be null, since isEmpty is called on it directly.
        if (underlyingMeasures.isEmpty()) {
            setUnderlyingMeasures((String) null);
        } else {
            setUnderlyingMeasures(underlyingMeasures.stream().collect(Collectors.joining(",")));
        }
    }

    @Override
    public void setContinuousQueryHandlers(final String continuousQueryHandlers) {
        // Same create-on-first-use and null-removes rule as setUnderlyingMeasures(String), on the
        // continuousQueryHandlerKeys entry.
        if (this.properties == null) {
            this.properties = new Properties();
        }
        if (continuousQueryHandlers == null) {
            this.properties.remove("continuousQueryHandlerKeys");
        } else {
            this.properties.setProperty("continuousQueryHandlerKeys", continuousQueryHandlers);
        }
    }

    @Override
    public void setContinuousQueryHandlers(final List<String> continuousQueryHandlers) {
        if (continuousQueryHandlers.isEmpty()) {
            setContinuousQueryHandlers((String) null);
        } else {
            setContinuousQueryHandlers(continuousQueryHandlers.stream().collect(Collectors.joining(",")));
        }
    }

    @Override
    public String getPluginKey() {
        return this.pluginKey;
    }

    @Override
    public void setPluginKey(final String pluginKey) {
        this.pluginKey = pluginKey;
    }

    @Override
    public void validate(final Object... parameters) throws DescriptionException {
        super.validate(parameters);
        // Checked before the registry lookup, so that lookup only receives a non-null key.
        if (this.pluginKey == null) {
            throw new DescriptionException("There is no pluginKey defined.");
        }

        // Only the presence of the key matters; whatever its value, validation fails.
        if (properties != null && properties.containsKey("executeInDataCube")) {
            throw new DescriptionException(String.format("""
                    The executeInDataCube property is no longer supported. \
                    Instead let the PostProcessor being used in %s extend IDistributedPostProcessor, implement the \
                    canBeDistributed(...) method as well as the reduce(...) method if needed.""",
                getName()
            ));
        }

        final Class<IPostProcessor> clazz = IPostProcessor.class;
        // The registry is read again inside the message, so the error lists the accepted keys next
        // to the rejected one.
        if (!Registry.getExtendedPlugin(clazz)
            .isValid(this.pluginKey)) {
            throw new DescriptionException(
                "The value " + this.pluginKey
                    + " is not a valid extended plugin key for the class " + clazz + ".\n Valid pluginKeys: "
                    + Registry.getExtendedPlugin(clazz).keys());
        }
        if (this.name == null) {
            throw new DescriptionException("The post-processor name must not be null.");
        }

        // Off unless the property is set, since its default is false. The description is written
        // with Java serialization to a stream that discards its bytes, so only the attempt
        // matters. Any exception while writing becomes a DescriptionException that keeps the
        // cause.
        if (PropertyRegistry.getBoolean(IxdaRoProperty.ENSURE_SERIALIZABLE_MEASURES, false)) {
            try (var oos = new ObjectOutputStream(OutputStream.nullOutputStream())) {
                oos.writeObject(this);
            } catch (final Exception e) {
                throw new DescriptionException(
                    "The description of the " + this.name + " post-processor is not serializable", e);
            }
        }
    }

    @Override
    public PostProcessorDescription clone() { // NOSONAR Checked (cf overriding case)
        // The properties left by super.clone are replaced with PropertiesUtil.clone of this
        // description's properties, in line with the copying done by the constructors.
        final PostProcessorDescription clone = (PostProcessorDescription) super.clone();
        clone.properties = PropertiesUtil.clone(this.properties);
        return clone;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Combines the inherited hash with the two fields equals compares, using 31 as the
        // multiplier and 0 for null, so equal descriptions hash alike.
        int result = super.hashCode();
        result = prime * result + ((this.pluginKey == null) ? 0 : this.pluginKey.hashCode());
        result = prime * result + ((this.properties == null) ? 0 : this.properties.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Inherited fields are compared first. After that, the plugin keys and the properties must
        // both match, and null equals only null.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PostProcessorDescription other = (PostProcessorDescription) obj;
        if (this.pluginKey == null) {
            if (other.pluginKey != null) {
                return false;
            }
        } else if (!this.pluginKey.equals(other.pluginKey)) {
            return false;
        }
        if (this.properties == null) {
            return other.properties == null;
        } else {
            return this.properties.equals(other.properties);
        }
    }

    @Override
    public String toString() {
        // Properties are left out of the text.
        return ToStringBuilder.describe(this)
            .append("name", this.name)
            .append("pluginKey", this.pluginKey)
            .toString();
    }

}
