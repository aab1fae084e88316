package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.cellset.IBufferedCellSetWriter;

/** Factory interface to create instances of {@link IBufferedCellSetWriter}. */
public interface IBufferedCellSetWriterFactory {

  /**
   * Returns a new {@link IBufferedCellSetWriter} according to the given measure and location.
   *
   * @param location Location for which the new instance will write cells.
   * @param measure Measure for which the new instance will write cells.
   */
  IBufferedCellSetWriter createBufferedCellSetWriter(
      final ILocation location, final IMeasureMember measure);
}
