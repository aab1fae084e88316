package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import com.ixdaro.activepivot.core.impl.internal.util.impl.ACartesianProductMultiIterator;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.function.SerializableFunction;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.stream.IntStream;

/**
 * A {@link IDistinctValuesSupplier supplier of distinct values} based on a cartesian product of distinct values retrieved
 * from other suppliers.
 */
public class CartesianProductValuesSupplier implements IDistinctValuesSupplier {

	private static final long serialVersionUID = 60_000;

	/**
	 * The underlying value suppliers.
	 */
	protected final List<IDistinctValuesSupplier> underlyings;

	/**
	 * Constructor.
	 *
	 * @param underlyings the underlying value suppliers
	 */
	public CartesianProductValuesSupplier(final List<IDistinctValuesSupplier> underlyings) {
		// The list is kept as given, so later changes to it affect iteration, equality and the
		// hash code.
		this.underlyings = underlyings;
	}

	@Override
	public Iterator<Object> apply(final IDatabaseVersion v) {
		final Iterator<Object[]> it = createCartesianProductValuesSupplierIterator(v);
		// Wraps the Object[] iterator so that each array is returned as a single Object member
		// value.
		return new Iterator<>() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public Object next() {
				return it.next();
			}
		};
	}

	protected Iterator<Object[]> createCartesianProductValuesSupplierIterator(final IDatabaseVersion v) {
		return new CartesianProductValuesSupplierIterator(v);
	}

	@Override
	public IDistinctValuesSupplier map(final SerializableFunction<Object, Object> mapper) {
		return new MapValuesSupplier(this, mapper);
	}

	@Override
	public int getOutputType() {
		return Types.TYPE_OBJECT;
	}

	/**
	 * Iterator over the cartesian product of values of the underlying {@link IDistinctValuesSupplier}s.
	 * Each produced value is an array containing one value from each underlying supplier.
	 */
	protected class CartesianProductValuesSupplierIterator extends ACartesianProductMultiIterator<Object[], Object> {

		/** The common buffer where we'll "gather" the values of each underlying suppler */
		protected final Object[] valuesBuffer;
		/**
		 * For a each supplier, how many values it's responsible for into {@link #valuesBuffer}.
		 * It is the size of {@link StoreMultipleFieldDistinctValuesSupplier#fieldPaths} for a
		 * {@link StoreMultipleFieldDistinctValuesSupplier} and one otherwise.
		 */
		protected final int[] valuesCount = new int[this.numIterators];
		protected final IDatabaseVersion dbVersion;

		/**
		 * Constructor.
		 *
		 * @param dbVersion the version of the database to use to fetch the values of the underlying suppliers.
		 */
		public CartesianProductValuesSupplierIterator(final IDatabaseVersion dbVersion) {
			super(underlyings.size());

			// A multi-field store supplier yields one array per value, which is copied out field
			// by field; every other supplier fills one slot. For example, suppliers of 2 fields
			// and 1 field give a 3-slot buffer.
			for (int i = 0; i < this.numIterators; ++i) {
				final IDistinctValuesSupplier valuesSupplier = underlyings.get(i);
				if (valuesSupplier instanceof final StoreMultipleFieldDistinctValuesSupplier supplier) {
					this.valuesCount[i] = supplier.fieldPaths.length;
				} else {
					this.valuesCount[i] = 1;
				}
			}

			final int size = IntStream.of(this.valuesCount).sum();
			this.valuesBuffer = createCurrentValuesArray(size);
			this.dbVersion = dbVersion;
			// Called last because the base init builds the child iterators, which read dbVersion.
			init();
		}

		@Override
		public Object[] next() {
			if (!this.hasNext) {
				throw new NoSuchElementException();
			}
			// The same buffer is returned on every call; its contents change on the next call, so
			// copy it before keeping it.
			final Object[] values = this.valuesBuffer;
			for (int i = 0, pos = 0; i < this.numIterators; ++i) {
				final int count = this.valuesCount[i];
				if (count > 1) {
					System.arraycopy(this.currentValues[i], 0, this.valuesBuffer, pos, count);
					pos += count;
				} else {
					this.valuesBuffer[pos++] = this.currentValues[i];
				}
			}

			// The base iterator moves ahead only after the current values have been copied into
			// the buffer.
			this.hasNext = moveToNext();
			return values;
		}

		@Override
		protected Object[] createCurrentValuesArray(final int length) {
			return new Object[length];
		}

		@Override
		protected Iterator<? extends Object> createIterator(final int idx) {
			final IDistinctValuesSupplier valuesSupplier = underlyings.get(idx);
			// A nested cartesian supplier yields its raw Object[] iterator here instead of the
			// wrapped Object iterator from apply.
			if (valuesSupplier instanceof final CartesianProductValuesSupplier cartesianProductValuesSupplier) {
				return cartesianProductValuesSupplier.createCartesianProductValuesSupplierIterator(this.dbVersion);
			} else {
				return valuesSupplier.apply(this.dbVersion);
			}
		}

	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// Comparing exact classes keeps subclasses from being equal to this class or to each
		// other.
		if (o == null || this.getClass() != o.getClass()) {
			return false;
		}
		final CartesianProductValuesSupplier that = (CartesianProductValuesSupplier) o;
		return this.underlyings.equals(that.underlyings);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.underlyings);
	}

}
