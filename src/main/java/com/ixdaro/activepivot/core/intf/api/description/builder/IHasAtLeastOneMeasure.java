/*
 * Marker interface adding no methods to the named-cube builder it extends.
 */
package com.ixdaro.activepivot.core.intf.api.description.builder;

public interface IHasAtLeastOneMeasure extends ICubeDescriptionBuilder.INamedCubeDescriptionBuilder {
}
