package com.ixdaro.tech.core.internal.util;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.time.Duration;
import java.time.temporal.TemporalUnit;
import java.util.Enumeration;
import java.util.Properties;

public class PropertiesUtil {

	private PropertiesUtil() {}

	/**
	 * Clones a {@code property} object.
	 *
	 * @param props the {@link Properties} object to clone
	 * @return A clone of the given {@code properties}
	 */
	public static Properties clone(Properties props) {
		if (props == null) {
			return null;
		}

		// propertyNames() includes names from the defaults chain; names not held directly are
		// flattened into one new defaults layer.
		Enumeration<?> propertyNames = props.propertyNames();
		Properties defaultProps = new Properties();
		while (propertyNames.hasMoreElements()) {
			Object propName = propertyNames.nextElement();
			// containsKey only sees direct entries, so this picks the inherited names; non-String
			// names are skipped.
			if (propName instanceof String name && !props.containsKey(propName)) {
				defaultProps.put(name, props.getProperty(name));
			}
		}

		Properties clone = new Properties(defaultProps);
		// putAll copies only the direct entries, including non-String ones, over the flattened
		// defaults.
		clone.putAll(props);
		return clone;
	}

	/**
	 * Retrieve a properties file and load it into memory.
	 *
	 * @param propertyFile filename to load
	 * @return loaded properties
	 * @throws IxdaRoRuntimeException if the properties file cannot be accessed
	 */
	public static Properties loadProperties(final String propertyFile)
			throws IxdaRoRuntimeException {

		final Properties prop = new Properties();

		try (final InputStream in = FileSystemUtils.getResourceAsStream(propertyFile)) {
			prop.load(in);
			return prop;
		} catch (MalformedURLException e) {
			throw new IxdaRoRuntimeException(
					"Cannot find properties file: " + propertyFile, e);
		} catch (IOException e) {
			throw new IxdaRoRuntimeException(e);
		}
	}

	/**
	 * Converts an array of [key1,value1,key2,value2,etc...] to a Properties object.
	 *
	 * @param props the alternating keys and values
	 * @return the properties object
	 */
	public static Properties toProps(final String... props) {
		final Properties properties = new Properties();
		final int argc = props.length;
		// Example: ("a","1","b") has length 3 and is rejected. Later duplicate keys overwrite
		// earlier ones.
		if (argc % 2 != 0) {
			throw new IllegalArgumentException("There should be an even number of args. Was " + argc);
		}
		for (int i = 0; i < argc; i += 2) {
			properties.setProperty(props[i], props[i + 1]);
		}
		return properties;
	}

	@Nullable
	@SuppressWarnings("unchecked")
	public static <T> T getProperty(@Nullable Properties props, String key) {
		// get() ignores the defaults chain, unlike getProperty(). The cast to the caller's type is
		// unchecked.
		return null == props ? null : (T) props.get(key);
	}

	@Nullable
	public static String getStringProperty(@Nullable Properties props, String key) {
		return null == props ? null : props.getProperty(key);
	}

	public static String getStringProperty(
			@Nullable Properties props, String key, String defaultValue) {
		String value = getStringProperty(props, key);
		return value != null ? value : defaultValue;
	}

	public static boolean getBooleanProperty(
			@Nullable Properties props, String key, boolean defaultValue) {
		String value = getStringProperty(props, key);
		// Any text other than "true", ignoring case, gives false, not the default.
		return value != null ? Boolean.parseBoolean(value) : defaultValue;
	}

	public static int getIntProperty(@Nullable Properties props, String key, int defaultValue) {
		String value = getStringProperty(props, key);
		// A present but non-numeric value throws NumberFormatException rather than falling back to
		// the default.
		return value != null ? Integer.parseInt(value) : defaultValue;
	}

	public static long getLongProperty(@Nullable Properties props, String key, long defaultValue) {
		String value = getStringProperty(props, key);
		return value != null ? Long.parseLong(value) : defaultValue;
	}

	public static Duration getDurationProperty(
			@Nullable Properties props, String key, TemporalUnit unit, Duration defaultValue) {
		String value = getStringProperty(props, key);
		// The value counts units: "30" with SECONDS gives 30 s. A non-numeric value throws.
		return value != null ? Duration.of(Long.parseLong(value), unit) : defaultValue;
	}
}
