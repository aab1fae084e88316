package com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescriptionProvider;
import com.ixdaro.tech.core.internal.registry.impl.Plugin;

/**
 * Simple {@link Plugin} implementation which can be extended to register {@link
 * IAnalysisHierarchyDescriptionProvider}.
 */
public class AnalysisHierarchyDescriptionProviderPlugin
    extends Plugin<IAnalysisHierarchyDescriptionProvider> {}
