package com.ixdaro.tech.core.internal.util;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.time.Duration;
import java.time.temporal.TemporalUnit;
import java.util.Enumeration;
import java.util.Properties;

import org.jspecify.annotations.Nullable;

public class PropertiesUtil {

  private PropertiesUtil() {}

  /**
   * Copies the given properties, keeping their defaults as defaults of the copy.
   *
   * @param props the source properties
   */
  public static Properties clone(final Properties props) {
    if (props == null) {
      return null;
    }

    // propertyNames() also walks the defaults chain, which separates inherited names from the ones
    // set directly.
    final Enumeration<?> e = props.propertyNames();
    final Properties defaultProps = new Properties();

    while (e.hasMoreElements()) {
      final Object propName = e.nextElement();

      if (propName instanceof String) {
        final String name = (String) propName;
        // A name present only through defaults is flattened into the copy's single defaults layer,
        // keeping it out of the copy's own entries.
        if (!props.containsKey(propName)) {
          defaultProps.put(name, props.getProperty(name));
        }
      }
    }

    final Properties clone = new Properties(defaultProps);
    // Own entries are copied as they are, so non-String keys and values are kept too.
    clone.putAll(props);

    return clone;
  }

  /**
   * Loads a properties file.
   *
   * @param propertyFile Path of a property file
   * @return a properties instance.
   * @throws IxdaRoRuntimeException in case of exception
   */
  public static Properties loadProperties(final String propertyFile)
      throws IxdaRoRuntimeException {
    final Properties prop = new Properties();
    // The stream is closed by try-with-resources whether or not loading succeeds.
    try (InputStream in = FileSystemUtils.getResourceAsStream(propertyFile)) {
      prop.load(in);
    } catch (final MalformedURLException e) {
      throw new IxdaRoRuntimeException("Cannot find properties file: " + propertyFile, e);
    } catch (final IOException e) {
      throw new IxdaRoRuntimeException(e);
    }

    return prop;
  }

  /**
   * Creates a properties object from pairs of properties. Useful to provide properties in Java
   * which has not fancy syntax to create (immutable) maps.
   *
   * @param props array of properties, key1, value1, key2, value2, etc..
   * @return converted properties
   */
  public static Properties toProps(String... props) {
    Properties properties = new Properties();
    int argc = props.length;
    // An odd count would leave a key without a value, so it is rejected before anything is set; an
    // empty array gives empty properties.
    if (argc % 2 != 0) {
      throw new IllegalArgumentException("There should be an even number of args. Was " + argc);
    }
    for (int i = 0; i < argc; i += 2) {
      properties.setProperty(props[i], props[i + 1]);
    }
    return properties;
  }

  @Nullable
  public static Object getProperty(@Nullable final Properties props, String key) {
    // Uses get() rather than getProperty(), so values found only in defaults are not seen and
    // non-String values are returned.
    return null == props ? null : props.get(key);
  }

  @Nullable
  public static String getStringProperty(@Nullable final Properties props, String key) {
    return null == props ? null : props.getProperty(key);
  }

  public static String getStringProperty(
      @Nullable final Properties props, String key, String defaultValue) {
    final String value = getStringProperty(props, key);
    return value != null ? value : defaultValue;
  }

  public static boolean getBooleanProperty(
      @Nullable final Properties props, String key, boolean defaultValue) {
    final String value = getStringProperty(props, key);
    // Any value other than a case-insensitive "true" is read as false rather than falling back to
    // the default.
    return value != null ? Boolean.parseBoolean(value) : defaultValue;
  }

  public static int getIntProperty(
      @Nullable final Properties props, String key, int defaultValue) {
    final String value = getStringProperty(props, key);
    // A present but non-numeric value throws NumberFormatException instead of using the default.
    return value != null ? Integer.parseInt(value) : defaultValue;
  }

  public static long getLongProperty(
      @Nullable final Properties props, String key, long defaultValue) {
    final String value = getStringProperty(props, key);
    return value != null ? Long.parseLong(value) : defaultValue;
  }

  public static Duration getDurationProperty(
      @Nullable final Properties props, String key, TemporalUnit unit, Duration defaultValue) {
    final String value = getStringProperty(props, key);
    // The stored number is read as an amount of the given unit; for example "30" with SECONDS
    // gives a 30 second duration.
    return value != null ? Duration.of(Long.parseLong(value), unit) : defaultValue;
  }
}
