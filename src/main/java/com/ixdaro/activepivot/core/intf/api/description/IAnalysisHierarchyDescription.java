package com.ixdaro.activepivot.core.intf.api.description;

/**
 * Description of a
 * {@link com.ixdaro.activepivot.core.internal.impl.analysis.impl.hierarchy.leaf.AnalysisLeafHierarchy} or a
 * {@link com.ixdaro.activepivot.core.internal.impl.analysis.impl.hierarchy.ParentChildHierarchy}.
 */
public interface IAnalysisHierarchyDescription extends IHierarchyDescription {

    /**
     * @return the name of the {@link IAnalysisHierarchyDescriptionProvider} plugin in charge of processing this
     *             description.
     */
    String getPluginKey();

}
