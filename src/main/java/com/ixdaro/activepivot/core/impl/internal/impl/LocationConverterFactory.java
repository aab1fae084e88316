/*
 * Creates a new LocationConverter bound to the given pivot version on each call, so each converter
 * holds only its own version.
 */
package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.location.ILocationConverter;
import com.ixdaro.activepivot.core.intf.api.location.ILocationConverterFactory;

/**
 * Default factory for location converter
 *
 */
public class LocationConverterFactory implements ILocationConverterFactory {

  @Override
  public ILocationConverter createLocationConverter(IActivePivotVersion pivotVersion) {
    return new LocationConverter(pivotVersion);
  }

}
