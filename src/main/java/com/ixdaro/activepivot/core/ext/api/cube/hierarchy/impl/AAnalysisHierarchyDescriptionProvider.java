/*
 * Serves as a shared plugin base for analysis hierarchy description providers, giving each a
 * readable description built from its own plugin key.
 */
package com.ixdaro.activepivot.core.ext.api.cube.hierarchy.impl;

import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescriptionProvider;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

/**
 * Basic implementation of {@link IAnalysisHierarchyDescriptionProvider}.
 */
public abstract class AAnalysisHierarchyDescriptionProvider extends PluginValue
        implements IAnalysisHierarchyDescriptionProvider {


  /** {@inheritDoc} */
  @Override
  public String description() {
    // The text changes only with key(), so two providers with the same key report the same
    // description.
    return "Analysis Hierarchy Metadata implementation for the Analysis Hierarchy : " + this.key();
  }
}
