package com.ixdaro.tech.core.api.properties;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.properties.IxdaRoPropertyRegistry;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Property registry to query the values of the {@link IIxdaRoProperty} list.
 *
 * @see IIxdaRoProperty
 * @see IxdaRoProperty
 */
public class PropertyRegistry {

  /**
   * Protected rather than private, so subclasses can reach REGISTRY. The class itself only exposes
   * static methods.
   */
  protected PropertyRegistry() {
    // Should not be used
  }

  /**
   * LoggerSwitcher chooses between the dedicated property logger and a logger named after this
   * class.
   */
  private static final Logger LOGGER = LoggerSwitcher.select(TechLoggerConstants.PROPERTY_LOGGER, LoggerFactory.getLogger(PropertyRegistry.class));

  protected static final IIxdaRoPropertyRegistry REGISTRY;

  static {
    // The registry is built once, when the class initialises. Every static method shares it for
    // the life of the class loader.
    IxdaRoPropertyRegistry registry = new IxdaRoPropertyRegistry();
    // Application properties are resolved before REGISTRY is published, so the first getter call
    // already sees them. An exception here would make this class fail to initialise.
    registry.resolveApplicationProperties(true);

    REGISTRY = registry;
  }

  //#region Getters

  /**
   * Get the value of the property. Return the property defaultValue if no value is found.
   *
   * @param property     the property for which to get the value.
   * @param defaultValue the defaultValue in case there is no value for the property.
   * @return the property defaultValue, or the defaultValue if no is found.
   */
  public static String getString(final IIxdaRoProperty property, final String defaultValue) {
    return REGISTRY.getString(property, defaultValue);
  }

  /**
   * Get the value of the property. Return null if no value is found.
   *
   * @param property the property for which to get the value.
   * @return the property value, or null if no is found.
   */
  public static @Nullable String getString(final IIxdaRoProperty property) {
    // Passes null as the default, so an unset property comes back as null instead of throwing.
    return getString(property, null);
  }

  /**
   * Get the value of the property.
   *
   * @param property the property for which to get the value.
   * @return the property value.
   * @throws IllegalStateException if the property is not set.
   */
  public static String getRequiredString(final IIxdaRoProperty property)
      throws IllegalStateException {
    // This is the strict variant. Use it where a missing value must stop processing.
    return REGISTRY.getRequiredString(property);
  }

  /**
   * Get the value of the property. Return the property defaultValue if no value is found.
   *
   * @param property     the property for which to get the value.
   * @param defaultValue the defaultValue in case there is no value for the property.
   * @return the property defaultValue, or the defaultValue if no is found.
   */
  public static boolean getBoolean(
      final IIxdaRoProperty property, final boolean defaultValue) {
    return REGISTRY.getBoolean(property, defaultValue);
  }

  /**
   * Get the value of the property.
   *
   * @param property the property for which to get the value.
   * @return the property value.
   * @throws IllegalStateException if the property is not set.
   */
  public static boolean getRequiredBoolean(final IIxdaRoProperty property)
      throws IllegalStateException {
    return REGISTRY.getRequiredBoolean(property);
  }

  /**
   * Get the value of the property. Return the property defaultValue if no value is found.
   *
   * @param property     the property for which to get the value.
   * @param defaultValue the defaultValue in case there is no value for the property.
   * @return the property defaultValue, or the defaultValue if no is found.
   */
  public static int getInteger(final IIxdaRoProperty property, final int defaultValue) {
    return REGISTRY.getInteger(property, defaultValue);
  }

  /**
   * Get the value of the property.
   *
   * @param property the property for which to get the value.
   * @return the property value.
   * @throws IllegalStateException if the property is not set.
   */
  public static int getRequiredInteger(final IIxdaRoProperty property)
      throws IllegalStateException {
    return REGISTRY.getRequiredInteger(property);
  }

  /**
   * Get the value of the property. Return the property defaultValue if no value is found.
   *
   * @param property     the property for which to get the value.
   * @param defaultValue the defaultValue in case there is no value for the property.
   * @return the property defaultValue, or the defaultValue if no is found.
   */
  public static double getDouble(final IIxdaRoProperty property, final double defaultValue) {
    return REGISTRY.getDouble(property, defaultValue);
  }

  /**
   * Get the value of the property.
   *
   * @param property the property for which to get the value.
   * @return the property value.
   * @throws IllegalStateException if the property is not set.
   */
  public static double getRequiredDouble(final IIxdaRoProperty property)
      throws IllegalStateException {
    return REGISTRY.getRequiredDouble(property);
  }

  /**
   * Get the value of the property. Return the property defaultValue if no value is found.
   *
   * @param property     the property for which to get the value.
   * @param defaultValue the defaultValue in case there is no value for the property.
   * @return the property defaultValue, or the defaultValue if no is found.
   */
  public static long getLong(final IIxdaRoProperty property, final long defaultValue) {
    return REGISTRY.getLong(property, defaultValue);
  }

  /**
   * Get the value of the property.
   *
   * @param property the property for which to get the value.
   * @return the property value.
   * @throws IllegalStateException if the property is not set.
   */
  public static long getRequiredLong(final IIxdaRoProperty property)
      throws IllegalStateException {
    return REGISTRY.getRequiredLong(property);
  }

  //#endregion

  //#region Setters

  /**
   * Hold the value for the given {@link IIxdaRoProperty}.
   *
   * @param property the property for which to set the value.
   * @param value    the value to be set.
   */
  public static void set(final IIxdaRoProperty property, final Object value) {
    // The message is built lazily in a lambda, so the key and value are only turned into text when
    // trace logging is on. The value appears in the log when it is.
    LOGGER.atTrace()
          .log(() -> "Set the value of the " + property.getKey() + " property: " + value);
    // The value is passed straight through. The registry interface accepts null here, although
    // this method's parameter has no nullable mark.
    REGISTRY.set(property, value);
  }

  /**
   * Drops any value set for the property, so getters fall back to their default argument again.
   */
  public static void clear(final IIxdaRoProperty property) {
    LOGGER.atTrace()
          .log(() -> "Clearing the " + property.getKey() + " property");
    REGISTRY.clear(property);
  }
  //#endregion
}
