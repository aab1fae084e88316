package com.ixdaro.tech.core.api.properties;

/**
 * Common way to manage properties of IxdaRo Java applications.
 * <p>
 * The methods of this interface offer a "get or default" API that works on the stored value for the given property
 * (stored by a call to {@link #set(IIxdaRoProperty, Object)} for instance),
 * or via the {@link IIxdaRoPropertyResolver} for more general values such as, for instance, the JVM properties.
 * <p>
 * If the value associated to the given property is a string other than blank, it will be decoded on demand using
 * the method of interest, {@link #getString(IIxdaRoProperty, String)},
 * {@link #getInteger(IIxdaRoProperty, int)} or {@link #getBoolean(IIxdaRoProperty, boolean)}.
 */
public interface IIxdaRoPropertyRegistry {

	/**
	 * Get value of a given property or fill default value if not present.
	 *
	 * @param prop The property for which to retrieve the value.
	 * @param defaultValue The default value to use when retrieved value is null or blank.
	 *
	 * @return The value similar to {@link System#getProperty(String, String)}
	 */
	String getString(IIxdaRoProperty prop, String defaultValue);

	/**
	 * Get value of a given property, or throw if the value is not present.
	 *
	 * @param prop The property for which to retrieve the value.
	 * @return The value similar to {@link System#getProperty(String)}
	 */
	String getRequiredString(IIxdaRoProperty prop)
			throws IllegalStateException;

	/**
	 * Get value of a given property or fill default value if not present.
	 *
	 * @param prop The property for which to retrieve the value.
	 * @param defaultValue The default value to use when retrieved value is null or blank.
	 *
	 * @return The value similar to {@link System#getProperty(String, String)}
	 */
	boolean getBoolean(IIxdaRoProperty prop, boolean defaultValue);

	/**
	 * Get value of a given property, or throw if the value is not present.
	 *
	 * @param prop The property for which to retrieve the value.
	 *
	 * @return The value similar to {@link System#getProperty(String)}
	 */
	boolean getRequiredBoolean(IIxdaRoProperty prop)
			throws IllegalStateException;

	/**
	 * Get value of a given property or fill default value if not present.
	 *
	 * @param prop The property for which to retrieve the value.
	 * @param defaultValue The default value to use when retrieved value is null or blank.
	 *
	 * @return The value similar to {@link System#getProperty(String, String)}
	 */
	int getInteger(IIxdaRoProperty prop, int defaultValue);

	/**
	 * Get value of a given property, or throw if the value is not present.
	 *
	 * @param prop The property for which to retrieve the value.
	 *
	 * @return The value similar to {@link System#getProperty(String)}
	 */
	int getRequiredInteger(IIxdaRoProperty prop)
			throws IllegalStateException;

	/**
	 * Get value of a given property or fill default value if not present.
	 *
	 * @param prop The property for which to retrieve the value.
	 * @param defaultValue The default value to use when retrieved value is null or blank.
	 *
	 * @return The value similar to {@link System#getProperty(String, String)}
	 */
	double getDouble(IIxdaRoProperty prop, double defaultValue);

	/**
	 * Get value of a given property, or throw if the value is not present.
	 *
	 * @param prop The property for which to retrieve the value.
	 *
	 * @return The value similar to {@link System#getProperty(String)}
	 */
	double getRequiredDouble(IIxdaRoProperty prop)
			throws IllegalStateException;

	/**
	 * Get value of a given property or fill default value if not present.
	 *
	 * @param prop The property for which to retrieve the value.
	 * @param defaultValue The default value to use when retrieved value is null or blank.
	 *
	 * @return The value similar to {@link System#getProperty(String, String)}
	 */
	long getLong(IIxdaRoProperty prop, long defaultValue);

	/**
	 * Get value of a given property, or throw if the value is not present.
	 *
	 * @param prop The property for which to retrieve the value.
	 *
	 * @return The value similar to {@link System#getProperty(String)}
	 */
	long getRequiredLong(IIxdaRoProperty prop) throws IllegalStateException;

	/**
	 * Set property value.
	 * <p>
	 * Properties set by this method will be used in the resolution carried on by {@link #getString(IIxdaRoProperty, String)},
	 * {@link #getInteger(IIxdaRoProperty, int)} and {@link #getBoolean(IIxdaRoProperty, boolean)}.
	 *
	 * @param prop The property for which to set the value.
	 * @param value The desired property's value (or null to clear existing value, see {@link #clear(IIxdaRoProperty)}).
	 */
	void set(IIxdaRoProperty prop, Object value);

	/**
	 * Clear the value of given property.
	 *
	 * @param prop The property for which to clear the value.
	 */
	void clear(IIxdaRoProperty prop);
}
