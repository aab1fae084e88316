package com.ixdaro.tech.core.api.cell;

/**
 * Function taking as input an {@link IReadableCell} and putting the result of a processing into
 * a {@link IWritableCell}.
 */
@FunctionalInterface
public interface ICellFunction {

  /**
   * Results are written into target instead of returned, so one target cell can be reused.
   */
  void transform(IReadableCell source, IWritableCell target);

}
