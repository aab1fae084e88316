package com.ixdaro.activepivot.copper.api;

/**
 * One shift operation of {@link CopperMeasure#shift(CopperLevelsAt, CopperLevelsAt...)}: which
 * levels of the queried location are replaced, and by what.
 */
public interface CopperLevelsAt {
}
