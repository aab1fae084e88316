package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;

/**
 * Signature of an {@link IMeasureMember} (i.e. its name and data type).
 */
public record MeasureSignature(String name, int dataType) {

  /**
   * Only the name and data type are kept, so two measures with equal name and type have equal
   * signatures.
   */
  public static MeasureSignature from(IMeasureMember measure) {
    return new MeasureSignature(measure.getName(), measure.getDataType());
  }
}
