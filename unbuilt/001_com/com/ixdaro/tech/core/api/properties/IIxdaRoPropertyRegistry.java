package com.ixdaro.tech.core.api.properties;

import org.jspecify.annotations.Nullable;

/**
 * Registry that allows getting the values of the registered {@link IIxdaRoProperty}. The implementations of this
 * interface should define the default properties of an ActiveMonitor node.
 */
public interface IIxdaRoPropertyRegistry {

    /* Getter methods */

    String getString(final IIxdaRoProperty property, final String defaultValue);

    /**
     * Unlike getString with a default, this throws IllegalStateException when the property has no
     * value. Callers get either a value or an exception, never null.
     */
    String getRequiredString(final IIxdaRoProperty property) throws IllegalStateException;

    /**
     * The required and default-taking variants exist for every type. Pick the default form when
     * absence is acceptable and the required form when absence is a configuration error.
     */
    boolean getBoolean(final IIxdaRoProperty property, final boolean defaultValue);

    boolean getRequiredBoolean(final IIxdaRoProperty property) throws IllegalStateException;

    int getInteger(final IIxdaRoProperty property, final int defaultValue);

    int getRequiredInteger(final IIxdaRoProperty property) throws IllegalStateException;

    double getDouble(final IIxdaRoProperty property, final double defaultValue);

    double getRequiredDouble(final IIxdaRoProperty property) throws IllegalStateException;

    long getLong(final IIxdaRoProperty property, final long defaultValue);

    long getRequiredLong(final IIxdaRoProperty property) throws IllegalStateException;

    /* Setter methods */

    /**
     * Define the value of the given value.
     */
    void set(final IIxdaRoProperty property, final @Nullable Object value);

    /**
     * Revert the value to the default one (setting it to null).
     */
    void clear(final IIxdaRoProperty property);

}
