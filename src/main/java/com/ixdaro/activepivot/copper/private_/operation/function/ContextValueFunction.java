/*
 * Writes into each result cell the value that the query context holds for the context value class
 * given at construction, and ignores both the location and the input record.
 * getDirectContextDependencies reports that same class, so the declared dependency always matches
 * what evaluate reads. Equality and hashing rest on that class alone.
 */
package com.ixdaro.activepivot.copper.private_.operation.function;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Objects;
import java.util.Set;

/**
 * Implementation of {@link IFunction} of {@link IContextValue}
 */
public class ContextValueFunction extends ACopperFunction {

	private static final long serialVersionUID = 5110L;

	protected final Class<? extends IContextValue> contextValue;

	/**
	 * Constructor.
	 *
	 * @param contextValue the type of the context value to read
	 */
	public ContextValueFunction(final Class<? extends IContextValue> contextValue) {
		this.contextValue = contextValue;
	}

	public Class<? extends IContextValue> getContextValue() {
		return this.contextValue;
	}

	@Override
	public Set<Class<? extends IContextValue>> getDirectContextDependencies() {
		// Set.of rejects null elements, so a function built with a null class fails here.
		return Set.of(this.getContextValue());
	}

	@Override
	public int getOutputType() {
		return Types.TYPE_OBJECT;
	}

	@Override
	public void init(final IActivePivot activePivot) {
		// do nothing.
	}

	@Override
	public void evaluate(final ILocation location,
			final IRecordReader values,
			final IContext context,
			final IWritableCell resultCell) {
		// The context's value is written as is, which is why the output type is the generic object
		// type.
		resultCell.write(context.get(this.contextValue));
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.contextValue);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// Comparing exact classes keeps a subclass instance from equalling this one, even when
		// both read the same context value class.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final ContextValueFunction that = (ContextValueFunction) o;
		return Objects.equals(this.contextValue, that.contextValue);
	}
}
