/*
 * Registers the five logical condition implementations by key; each add call passes an upper-case
 * key, a second string that here repeats the key, and the class.
 */
package com.ixdaro.tech.core.private_.filtering;

import com.ixdaro.tech.core.api.filtering.ILogicalCondition;
import com.ixdaro.tech.core.api.filtering.impl.AndCondition;
import com.ixdaro.tech.core.api.filtering.impl.FalseCondition;
import com.ixdaro.tech.core.api.filtering.impl.NotCondition;
import com.ixdaro.tech.core.api.filtering.impl.OrCondition;
import com.ixdaro.tech.core.api.filtering.impl.TrueCondition;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;

public class LogicalConditionExtendedPlugin extends ExtendedPlugin<ILogicalCondition> {
  public LogicalConditionExtendedPlugin() {
    this.add("AND", "AND", AndCondition.class);
    this.add("OR", "OR", OrCondition.class);
    this.add("NOT", "NOT", NotCondition.class);
    this.add("FALSE", "FALSE", FalseCondition.class);
    this.add("TRUE", "TRUE", TrueCondition.class);
  }
}
