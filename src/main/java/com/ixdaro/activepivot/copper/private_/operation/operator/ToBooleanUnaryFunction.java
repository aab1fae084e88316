/*
 * Maps a single operand value to a boolean and writes it into the result cell. The location and
 * context passed to evaluate are not read; only the record of values reaches the predicate. Needs
 * no setup from the cube and always reports a boolean output type. Two instances are equal when
 * their predicates are equal.
 */
package com.ixdaro.activepivot.copper.private_.operation.operator;

import com.ixdaro.activepivot.copper.private_.operation.function.ACopperFunction;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.function.SerializablePredicate;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Objects;

/**
 * A Copper Function that maps one value reader to boolean.
 */
public final class ToBooleanUnaryFunction extends ACopperFunction {

	private final SerializablePredicate<IArrayReader> predicate;

	/**
	 * Constructor
	 * @param predicate The mapping function
	 */
	public ToBooleanUnaryFunction(SerializablePredicate<IArrayReader> predicate) {
		this.predicate = predicate;
	}

	@Override
	public void init(IActivePivot activePivot) {
		// do nothing
	}

	@Override
	public int getOutputType() {
		return Types.TYPE_BOOLEAN;
	}

	@Override
	public void evaluate(ILocation location, IRecordReader values, IContext context, IWritableCell resultCell) {
		// Only checked when the JVM runs with assertions enabled; otherwise a record with more
		// than one field is still passed to the predicate as a whole.
		assert values.getFormat().getFieldCount() == 1;
		resultCell.writeBoolean(this.predicate.test(values));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Compares exact classes rather than using instanceof; with a final class this gives the
		// same result.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final ToBooleanUnaryFunction that = (ToBooleanUnaryFunction) o;
		return Objects.equals(predicate, that.predicate);
	}

	@Override
	public int hashCode() {
		// Built from the same field as equals, so equal functions always give equal hash codes.
		return Objects.hash(predicate);
	}
}
