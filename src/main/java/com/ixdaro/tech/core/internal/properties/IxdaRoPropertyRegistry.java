package com.ixdaro.tech.core.internal.properties;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.IIxdaRoProperty;
import com.ixdaro.tech.core.api.properties.IIxdaRoPropertyRegistry;
import com.ixdaro.tech.core.api.properties.IIxdaRoPropertyResolver;
import com.ixdaro.tech.core.private_.properties.IxdaRoPropertyChecker;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.crac.Context;
import org.crac.Core;
import org.crac.Resource;

/**
 * An IxdaRo Property Registry backed by a {@link ConcurrentHashMap}.
 *
 * <p>The registry can be set up in Spring like this:
 *
 * <pre>{@code @Bean
 *
 *  public IxdaRoPropertyRegistry registry() {
 *      final IxdaRoPropertyRegistry registry = new IxdaRoPropertyRegistry();
 *       registry.resolveApplicationProperties(true);
 *      return registry;
 *  }
 * }</pre>
 *
 * <p>The registry also reads legacy property values through {@link IxdaRoPropertyChecker}.
 */
public class IxdaRoPropertyRegistry implements IIxdaRoPropertyRegistry, Resource {

  /** Content of the registry. */
  private final Map<IIxdaRoProperty, Object> properties;

  /** Creates a new instance of the property registry. */
  public IxdaRoPropertyRegistry() {
    // Concurrent map because properties may be read and set from several threads; it rejects null
    // keys and values.
    this.properties = new ConcurrentHashMap<>();

    // Re-resolve the properties when restoring from a CRaC checkpoint
    Core.getGlobalContext().register(this);
  }

  /**
   * Resolves the properties with a {@link DefaultPropertyResolver} and stores them in the registry.
   *
   * <p>In order to manually set required properties to the registry {@link
   * #set(IIxdaRoProperty, Object)} must be called after this method.
   *
   * @param clearNullProperties whether properties resolved to {@code null} are removed from the
   *     registry
   */
  public void resolveApplicationProperties(boolean clearNullProperties) {
    // Resolution order matters: legacy values first, then public properties, then internal ones,
    // so later sources overwrite earlier ones for the same property.
    final IIxdaRoPropertyResolver resolver = new DefaultPropertyResolver();

    // For backward compatibility
    @SuppressWarnings("deprecation")
    final var legacyValues = IxdaRoPropertyChecker.checkAll(resolver);
    legacyValues.forEach((prop, value) -> set(prop, value, clearNullProperties));

    final List<IxdaRoProperty> props = Arrays.asList(IxdaRoProperty.values());
    final Map<IxdaRoProperty, Object> values = resolver.fetch(props);
    values.forEach((prop, value) -> set(prop, value, clearNullProperties));

    final List<IxdaRoInternalProperty> internalProps =
        Arrays.asList(IxdaRoInternalProperty.values());
    final Map<IxdaRoInternalProperty, Object> internalValues = resolver.fetch(internalProps);
    internalValues.forEach((prop, value) -> set(prop, value, clearNullProperties));
  }

  /**
   * Gives an unmodifiable view of the properties currently set up in the registry.
   *
   * @return a map view of the current content of the registry
   */
  public Map<IIxdaRoProperty, Object> getProperties() {
    return Collections.unmodifiableMap(properties);
  }

  // Property management

  @Override
  public void set(final IIxdaRoProperty prop, final Object value) {
    // Public setter treats null as removal of the property.
    this.set(prop, value, true);
  }

  private void set(
      final IIxdaRoProperty prop, final Object value, final boolean clearIfNull) {
    // Null values are never stored; depending on the flag they either clear the entry or leave the
    // old value in place.
    if (value == null) {
      if (clearIfNull) {
        this.clear(prop);
      }

      return;
    }

    try {
      properties.put(prop, value);
    } catch (final Exception e) {
      throw new IxdaRoRuntimeException(
          "Could not set the following Property: "
              + prop.getKey()
              + " as a "
              + value.getClass()
              + " with the value :["
              + value
              + "].",
          e);
    }
  }

  /**
   * Removes the property and its value from the registry.
   *
   * @param prop property to be unset
   * @throws IxdaRoRuntimeException if any issue occurs with the removal
   */
  @Override
  public void clear(final IIxdaRoProperty prop) {
    try {
      properties.remove(prop);
    } catch (final Exception e) {
      throw new IxdaRoRuntimeException(
          "Could not clear the following Property :" + prop.getKey() + "  from the registry.", e);
    }
  }

  /**
   * Fetches the requested property in the registry. Use the default value if the property is not
   * present in the registry.
   *
   * @param prop property to be fetched
   * @param defaultValue default value to be used
   * @return the property or default value
   */
  // Default value is object to avoid having to handle the different cases.
  protected Object doGetProperty(
      final IIxdaRoProperty prop, @Nullable final Object defaultValue) {
    // The default is only returned when the key is absent, because stored values are never null.
    return properties.getOrDefault(prop, defaultValue);
  }

  /**
   * Fetches the requested property in the registry. Fails with an {@link IllegalStateException} if
   * the property is not present.
   *
   * @param prop property to be fetched
   * @throws IllegalStateException if the property is not found in the registry
   * @return the property value
   */
  protected Object doGetRequiredProperty(final IIxdaRoProperty prop)
      throws IllegalStateException {
    final Object res = properties.get(prop);
    if (res != null) {
      return res;
    }
    throw new IllegalStateException("Required Property " + prop.toString() + " is not set up.");
  }

  @Override
  public String getString(final IIxdaRoProperty prop, final String defaultValue) {
    // Passing null as default lets Objects.toString apply the string default when the key is
    // absent.
    return Objects.toString(this.doGetProperty(prop, null), defaultValue);
  }

  @Override
  public String getRequiredString(final IIxdaRoProperty prop) {
    return this.doGetRequiredProperty(prop).toString();
  }

  @Override
  public boolean getBoolean(final IIxdaRoProperty prop, final boolean defaultValue) {
    // Any stored value other than a case-insensitive "true" reads as false.
    return Boolean.parseBoolean(this.doGetProperty(prop, defaultValue).toString());
  }

  @Override
  public boolean getRequiredBoolean(final IIxdaRoProperty prop) throws IllegalStateException {
    return Boolean.parseBoolean(this.doGetRequiredProperty(prop).toString());
  }

  @Override
  public int getInteger(final IIxdaRoProperty prop, final int defaultValue) {
    // Stored values are converted through toString, so a non-numeric value throws
    // NumberFormatException here rather than when set.
    return Integer.parseInt(this.doGetProperty(prop, defaultValue).toString());
  }

  @Override
  public int getRequiredInteger(final IIxdaRoProperty prop) throws IllegalStateException {
    return Integer.parseInt(this.doGetRequiredProperty(prop).toString());
  }

  @Override
  public double getDouble(final IIxdaRoProperty prop, final double defaultValue) {
    return Double.parseDouble(this.doGetProperty(prop, defaultValue).toString());
  }

  @Override
  public double getRequiredDouble(final IIxdaRoProperty prop) throws IllegalStateException {
    return Double.parseDouble(this.doGetRequiredProperty(prop).toString());
  }

  @Override
  public long getLong(final IIxdaRoProperty prop, final long defaultValue) {
    return Long.parseLong(this.doGetProperty(prop, defaultValue).toString());
  }

  @Override
  public long getRequiredLong(final IIxdaRoProperty prop) throws IllegalStateException {
    return Long.parseLong(this.doGetRequiredProperty(prop).toString());
  }

  /**
   * Takes a snapshot of the current content of the registry.
   *
   * @return a handle that restores the snapshotted content when closed
   */
  public AutoCloseable snapshotRegistries() {
    // The copy is taken now; closing the handle replaces everything, including properties added
    // after the snapshot.
    Map<IIxdaRoProperty, Object> props = new HashMap<>(this.properties);
    return () -> {
      // Clear and refill are separate steps, so concurrent readers may briefly see an empty or
      // partial registry.
      this.properties.clear();
      this.properties.putAll(props);
    };
  }

  @Override
  public void beforeCheckpoint(Context<? extends Resource> context) {}

  @Override
  public void afterRestore(Context<? extends Resource> context) {
    // false keeps properties that resolve to null, so values set by hand before the checkpoint
    // survive the restore.
    this.resolveApplicationProperties(false);
  }
}
