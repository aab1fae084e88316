package com.ixdaro.activepivot.core.intf.api.description;

/**
 * an {@link IDescriptionWithImports} of {@link IAxisDimensionDescription}.
 *
 */
public interface IAxisDimensionsDescription extends IDescriptionWithImports<IAxisDimensionDescription> {

}
