/*
 * Registers the standard formatter factories, each under an upper-case key with a description and
 * the class that implements it.
 */
package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.format.IFormatter;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;
import com.ixdaro.tech.core.internal.registry.impl.FactoryValue;

/**
 * {@link ExtendedPlugin} for {@link IFormatter}. It contains all the standard formatters provided
 * by the library.
 */
public class FormatterExtendedPlugin extends ExtendedPlugin<IFormatter> {

  /**
   * Constructor.
   */
  public FormatterExtendedPlugin() {
    super();
    add(new FactoryValue("DATE", "Date formatter", DateFormatter.class));
    // Reuses DateFormatter, so the keys "DATE" and "LOCALDATE" both resolve to the same
    // implementation class.
    add(new FactoryValue("LOCALDATE", "LocalDate formatter", DateFormatter.class));
    add(new FactoryValue("NUMBER", "Number formatter", NumberFormatter.class));
    add(new FactoryValue("DOUBLE", "Double formatter", DoubleFormatter.class));
    add(new FactoryValue("INT", "Int formatter", IntFormatter.class));
    add(new FactoryValue("TO_STRING", "ToString formatter", ToStringFormatter.class));
  }
}
