package com.ixdaro.tech.core.internal.contributions.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.contributions.IContribution;

/**
 * Abstract class to extend to create a contribution..
 *
 */
public abstract class Contribution implements IContribution {
  // CHECKSTYLE:OFF
  private static final long serialVersionUID = 628638902482193152L;
  // CHECKSTYLE:ON

  /** Interface for which the {@link IContribution} applies. */
  protected Class<?> intf;

  /** Implementation class for the interface. */
  protected Class<?> impl;

  /** Contribution description. */
  protected String description;

  protected Contribution() {
  }

  /**
   * Constructor.
   *
   */
  protected Contribution(final Class<?> intf, final Class<?> impl, final String description) {
    // Values are stored as given, with no null checks; the provider maps use the interface as a
    // key.
    this.intf = intf;
    this.impl = impl;
    this.description = description;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Contribution clone() {
    try {
      // Object.clone makes a shallow copy: the Class references and the description are shared
      // with the original.
      return (Contribution) super.clone();
    } catch (CloneNotSupportedException e) {
      // We should never enter here..
      throw new IxdaRoRuntimeException(e);
    }
  }

  @Override
  public Class<?> getImplementationClass() {
    return this.impl;
  }

  @Override
  public Class<?> getInterface() {
    return this.intf;
  }

  @Override
  public void setImplementationClass(final Class<?> cls) {
    this.impl = cls;
  }

  @Override
  public void setInterface(final Class<?> intf) {
    this.intf = intf;
  }

  @Override
  public String getDescription() {
    return description;
  }
}
