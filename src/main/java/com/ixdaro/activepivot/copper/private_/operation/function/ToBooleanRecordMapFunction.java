/*
 * Turns each input record into a boolean cell by testing it with the predicate given at
 * construction. The record is handed to the predicate as an array reader, so the predicate can
 * inspect every field of it. Nothing here depends on the cube, so init has no work to do. Two
 * instances are equal only when their predicates are equal; a lambda does not override equals, so
 * for lambdas this means the same instance.
 */
package com.ixdaro.activepivot.copper.private_.operation.function;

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
 * Represents a Map type of {@link IFunction} that converts the input 1-D record into a boolean type
 */
public final class ToBooleanRecordMapFunction extends ACopperFunction {

	/**
	 * The applied predicate
	 */
	private final SerializablePredicate<IArrayReader> predicate;

	/**
	 * Constructor.
	 *
	 * @param predicate the applied predicate
	 */
	public ToBooleanRecordMapFunction(final SerializablePredicate<IArrayReader> predicate) {
		this.predicate = predicate;
	}

	@Override
	public int getOutputType() {
		return Types.TYPE_BOOLEAN;
	}

	@Override
	public void init(final IActivePivot activePivot) {
		// Nothing to do
	}

	@Override
	public void evaluate(final ILocation location,
			final IRecordReader values,
			final IContext context,
			final IWritableCell resultCell) {
		// The predicate returns a primitive boolean, so this path always writes true or false and
		// never writes null.
		resultCell.writeBoolean(this.predicate.test(values));
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final ToBooleanRecordMapFunction that = (ToBooleanRecordMapFunction) o;

		return Objects.equals(this.predicate, that.predicate);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.predicate);
	}
}
