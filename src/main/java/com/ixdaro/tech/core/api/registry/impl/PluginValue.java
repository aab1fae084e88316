package com.ixdaro.tech.core.api.registry.impl;

import com.ixdaro.tech.core.api.registry.IPluginValue;
import java.io.Serializable;

/**
 * Base class of the {@link IPluginValue plugin values}: holds the key under which the value is
 * registered in its plugin.
 *
 * <p>Subclasses built with the no-arg constructor return their key by overriding {@link #key()}.
 */
public abstract class PluginValue implements IPluginValue, Serializable {

  private static final long serialVersionUID = 60000L;

  /** The key of this plugin value, {@code null} when a subclass overrides {@link #key()}. */
  protected final String name;

  /** Constructor for the subclasses that override {@link #key()}. */
  protected PluginValue() {
    // Stores null, so key() returns null unless the subclass overrides it.
    this(null);
  }

  /**
   * Constructor.
   *
   * @param key the key of this plugin value
   */
  protected PluginValue(final String key) {
    this.name = key;
  }

  @Override
  public String key() {
    return this.name;
  }

  @Override
  public String toString() {
    // Calls key() rather than reading name, so subclasses that override key() print their real
    // key.
    return getClass().getSimpleName() + " [key=" + key() + "]";
  }
}
