/*
 * Supplies, as a plugin registered under the key "NO_FORMATTER", a factory whose created
 * formatters leave captions unchanged and have no formatters; key() and description() both return
 * that key, and close() has nothing to release.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.formatter.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.ICubeFormatter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.ICubeFormatterFactory;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.IMdxContext;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

/** Factory of {@link IdentityCubeFormatter}. */
public class IdentityCubeFormatterFactory extends PluginValue implements ICubeFormatterFactory {

  /** Identifier of this plugin. */
  public static final String PLUGIN_KEY = "NO_FORMATTER";

  @Override
  public String description() {
    return PLUGIN_KEY;
  }

  @Override
  public String key() {
    return PLUGIN_KEY;
  }

  @Override
  public ICubeFormatter create(final String cubeName, final IMdxContext context) {
    // The MDX context is ignored; each call builds a new formatter from the cube name alone.
    return new IdentityCubeFormatter(cubeName);
  }

  @Override
  public void close() {
    // Nothing to do
  }
}
