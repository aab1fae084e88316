package com.ixdaro.tech.core.api.properties;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.properties.IxdaRoPropertyRegistry;

import jakarta.annotation.Nullable;

import java.util.logging.Logger;

/**
 * <b>This is just an implementation of a singleton pattern, to avoid read/write access from
 * different instances.</b>
 * <p>
 * This is the interface to set, resolve, fetch the properties of IxdaRo.
 *
 * </p>
 *
 */
public class PropertyRegistry {

	/** This constructor exist only for technical constraint and is never be used. */
	protected PropertyRegistry() {
		// this constructor exist only for technical constraint and is never be used
	}

	/** New logger **/
	private static final Logger LOGGER = TechLoggerConstants.PROPERTY_LOGGER;
	/** Deprecated logger, required to integrate the property setter into a supplier **/
	private static final Logger OLD_LOGGER = Logger.getLogger(PropertyRegistry.class.getName());

	/** The property registry in use. */
	protected static final IIxdaRoPropertyRegistry REGISTRY;
	static {
		// Everything below delegates to this one instance, created once during class
		// initialization, so all static accessors share the same stored values.
		final IxdaRoPropertyRegistry registry = new IxdaRoPropertyRegistry();
		// Application properties are resolved before the instance is published to REGISTRY, so the
		// very first get call already sees them.
		registry.resolveApplicationProperties(true);
		// The field is assigned only after setup completes; the class-initialization guarantees of
		// the JVM make the fully prepared registry visible to every thread that uses this class.
		REGISTRY = registry;
	}

	/**
	 * See {@link System#getProperty(String, String)}.
	 *
	 * @param prop The property for which to retrieve the value.
	 * @param defaultValue The default value to use when retrieved value is null or empty.
	 *
	 * @return The value similar to {@link System#getProperty(String, String)}
	 */
	public static String getString(final IIxdaRoProperty prop, final String defaultValue) {
		// The null-or-blank rule for defaults is applied by the registry implementation, not here;
		// this method only forwards the call.
		return REGISTRY.getString(prop, defaultValue);
	}

	/**
	 * See {@link System#getProperty(String)}.
	 *
	 * @param prop The property for which to retrieve the value.
	 *
	 * @return The value similar to {@link System#getProperty(String)}
	 */
	@Nullable
	public static String getString(final IIxdaRoProperty prop) {
		// Passing null as the default is what lets this method return null when the property is
		// absent, hence the Nullable annotation.
		return getString(prop, null);
	}

	/**
	 * See {@link System#getProperty(String)}.
	 *
	 * @param prop The property for which to retrieve the value.
	 *
	 * @return The value similar to {@link System#getProperty(String)}
	 */
	public static String getRequiredString(final IIxdaRoProperty prop)
			throws IllegalStateException {
		// Unlike the defaulted variant, this forwards to the registry's required lookup, which
		// throws IllegalStateException when no value is present.
		return REGISTRY.getRequiredString(prop);
	}

	/**
	 * See {@link System#getProperty(String, String)}.
	 *
	 * @param prop The property for which to retrieve the value.
	 * @param defaultValue The default value to use when retrieved value is null or empty.
	 *
	 * @return The value similar to {@link System#getProperty(String, String)}
	 */
	public static boolean getBoolean(final IIxdaRoProperty prop, final boolean defaultValue) {
		// Decoding of stored strings into booleans is left to the registry, on demand; this method
		// adds no parsing of its own.
		return REGISTRY.getBoolean(prop, defaultValue);
	}

	/**
	 * See {@link System#getProperty(String)}.
	 *
	 * @param prop The property for which to retrieve the value.
	 *
	 * @return The value similar to {@link System#getProperty(String)}
	 */
	public static boolean getRequiredBoolean(final IIxdaRoProperty prop)
			throws IllegalStateException {
		return REGISTRY.getRequiredBoolean(prop);
	}

	/**
	 * See {@link System#getProperty(String, String)}.
	 *
	 * @param prop The property for which to retrieve the value.
	 * @param defaultValue The default value to use when retrieved value is null or empty.
	 *
	 * @return The value similar to {@link System#getProperty(String, String)}
	 */
	public static int getInteger(final IIxdaRoProperty prop, final int defaultValue) {
		// Integer decoding of a string value happens in the registry at each call, so a value
		// changed with set is picked up by the next read.
		return REGISTRY.getInteger(prop, defaultValue);
	}

	/**
	 * See {@link System#getProperty(String)}.
	 *
	 * @param prop The property for which to retrieve the value.
	 *
	 * @return The value similar to {@link System#getProperty(String)}
	 */
	public static int getRequiredInteger(final IIxdaRoProperty prop)
			throws IllegalStateException {
		return REGISTRY.getRequiredInteger(prop);
	}

	/**
	 * See {@link System#getProperty(String, String)}.
	 *
	 * @param prop The property for which to retrieve the value.
	 * @param defaultValue The default value to use when retrieved value is null or empty.
	 *
	 * @return The value similar to {@link System#getProperty(String, String)}
	 */
	public static double getDouble(final IIxdaRoProperty prop, final double defaultValue) {
		return REGISTRY.getDouble(prop, defaultValue);
	}

	/**
	 * See {@link System#getProperty(String)}.
	 *
	 * @param prop The property for which to retrieve the value.
	 *
	 * @return The value similar to {@link System#getProperty(String)}
	 */
	public static double getRequiredDouble(final IIxdaRoProperty prop)
			throws IllegalStateException {
		return REGISTRY.getRequiredDouble(prop);
	}

	/**
	 * See {@link System#getProperty(String, String)}.
	 *
	 * @param prop The property for which to retrieve the value.
	 * @param defaultValue The default value to use when retrieved value is null or empty.
	 *
	 * @return The value similar to {@link System#getProperty(String, String)}
	 */
	public static long getLong(final IIxdaRoProperty prop, final long defaultValue) {
		return REGISTRY.getLong(prop, defaultValue);
	}

	/**
	 * See {@link System#getProperty(String)}.
	 *
	 * @param prop The property for which to retrieve the value.
	 *
	 * @return The value similar to {@link System#getProperty(String)}
	 */
	public static long getRequiredLong(final IIxdaRoProperty prop)
			throws IllegalStateException {
		return REGISTRY.getRequiredLong(prop);
	}

	/**
	 * Sets the value of the property explicitly, it overrides any be already defined value, and / or any be defined
	 * default value.
	 *
	 * @param prop  The property to set.
	 * @param value The value for the property.
	 */
	public static void set(final IIxdaRoProperty prop, final Object value) {
		// The message is built through a supplier, so the string concatenation happens only when
		// the finer level is enabled. The value is logged as-is, so whatever is set here can
		// appear in logs at that level.
		LoggerSwitcher.finer(OLD_LOGGER, LOGGER, () -> "Set the value of the " + prop.getKey() + " property: " + value);
		// Per the registry contract, a null value clears the stored entry in the same way as clear
		// does.
		REGISTRY.set(prop, value);
	}

	/**
	 * Drop the application-defined value of the property.
	 * <p>
	 * Subsequent calls to {@code get*} methods will:<ol>
	 * <li>fall back on the {@link System} property, if any</li>
	 * <li>return {@code null} or the default value passed as argument, depending on which {@code get*} method has
	 * been called</li>
	 * </ol>
	 *
	 * @param prop The property to clear
	 */
	public static void clear(final IIxdaRoProperty prop) {
		// The log message is built lazily, just as in set, so it costs nothing when the finer
		// level is disabled.
		LoggerSwitcher.finer(OLD_LOGGER, LOGGER, () -> "Clearing the " + prop.getKey() + " property");
		// Only the application-set value is removed; later reads fall back to other resolvers such
		// as JVM system properties, and then to the caller's default.
		REGISTRY.clear(prop);
	}
}
