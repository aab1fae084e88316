package com.ixdaro.tech.core.internal.contributions.impl;

import com.ixdaro.tech.core.internal.contributions.IPluginValueContribution;

/** Implementation of {@link IPluginValueContribution}. */
public class PluginValueContribution extends Contribution implements IPluginValueContribution {

  private static final long serialVersionUID = 60200L;

  /** Empty constructor. WARNING: it does not initialise the classes. */
  public PluginValueContribution() {}

  /**
   * @param intf Contributed interface. It must not be {@code null}.
   * @param impl Class implementing the contributed interface. It must not be {@code null} and must
   *     implement the provided interface.
   */
  public PluginValueContribution(Class<?> intf, Class<?> impl) {
    // Every plugin value contribution shares this fixed description, so it does not tell instances
    // apart.
    super(intf, impl, "Plugin value contribution");
  }

  @Override
  public PluginValueContribution clone() {
    // The cast relies on the inherited clone keeping the runtime class of this object.
    return (PluginValueContribution) super.clone();
  }

  @Override
  public String toString() {
    return "PV Contrib [" + intf + ", " + impl + "]";
  }
}
