/*
 * Wraps another distinct-values supplier and applies a mapper to each value lazily, as the
 * returned iterator is consumed. Calling map again composes functions over the same underlying
 * supplier instead of nesting wrappers. Equality and hash combine the underlying supplier and the
 * mapper, and the output type comes from the underlying supplier.
 */
package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.core.api.function.SerializableFunction;

import java.util.Iterator;
import java.util.Objects;

/**
 * Values supplier that maps the values of another provider.
 *
 * <p>Equals/hashCode is implemented. Must rely on a serializable underlying supplier and mapper.
 *
 */
public class MapValuesSupplier implements IDistinctValuesSupplier {

	private static final long serialVersionUID = 60000L;

	protected final IDistinctValuesSupplier underlying;

	protected final SerializableFunction<Object, Object> mapper;

	public MapValuesSupplier(IDistinctValuesSupplier underlying, SerializableFunction<Object, Object> mapper) {
		this.underlying = underlying;
		this.mapper = mapper;
	}

	@Override
	public Iterator<Object> apply(IDatabaseVersion databaseVersion) {
		final Iterator<Object> underlyingIterator = underlying.apply(databaseVersion);
		return new Iterator<>() {
			@Override
			public boolean hasNext() {
				return underlyingIterator.hasNext();
			}

			@Override
			public Object next() {
				// The mapper runs on each next() call, so it runs again every time the supplier is
				// applied. Inputs that map to the same result are all returned, because no
				// de-duplication happens here.
				return mapper.apply(underlyingIterator.next());
			}
		};
	}

	@Override
	public IDistinctValuesSupplier map(SerializableFunction<Object, Object> mapper) {
		final SerializableFunction<Object, Object> first = this.mapper;
		// Applies the old mapper first, then the new one. For example, x to x+1 followed by x to
		// 2x turns 3 into 8.
		return new MapValuesSupplier(underlying, o -> mapper.apply(first.apply(o)));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final MapValuesSupplier that = (MapValuesSupplier) o;
		return underlying.equals(that.underlying) && mapper.equals(that.mapper);
	}

	@Override
	public int hashCode() {
		return Objects.hash(underlying, mapper);
	}

  @Override
  public int getOutputType() {
    // The mapper does not affect the reported type.
    return this.underlying.getOutputType();
  }
}
