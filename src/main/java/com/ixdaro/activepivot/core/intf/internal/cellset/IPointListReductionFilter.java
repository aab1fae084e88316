package com.ixdaro.activepivot.core.intf.internal.cellset;

import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;

import java.util.function.Predicate;

/**
 * Selects the points of a point list that are kept when the list is reduced to a smaller scope:
 * {@link #test} is {@code true} for the points kept.
 */
@FunctionalInterface
public interface IPointListReductionFilter extends Predicate<IPointLocationReader> {

}
