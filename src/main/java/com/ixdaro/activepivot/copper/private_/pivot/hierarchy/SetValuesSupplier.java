/*
 * Serves a fixed set of values and ignores the database version it is given. The values are copied
 * into a HashSet, so duplicates collapse and iteration order is unspecified.
 */
package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.core.api.function.SerializableFunction;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * Supplier providing values from a set. The input {@link IDatabaseVersion} is ignored.
 * <p>
 * Equals/hashCode is implemented on the set of values.
 *
 */
public class SetValuesSupplier implements IDistinctValuesSupplier {

	private static final long serialVersionUID = 60000L;

	public final Set<Object> values;
	@Getter
	private final int outputType;

  public SetValuesSupplier(Collection<Object> values, int outputType) {
    // Because of the copy, later changes to the caller's collection do not reach this supplier. A
    // null collection throws.
    this.values = new HashSet<>(values);
    this.outputType = outputType;
  }

	@Override
  public Iterator<Object> apply(IDatabaseVersion databaseVersion) {
		return values.iterator();
	}

	@Override
	public IDistinctValuesSupplier map(SerializableFunction<Object, Object> mapper) {
		// Builds a new set, so values that map to the same result merge. For example, {1, 2, 3}
		// under integer x / 2 gives {0, 1}. The output type is kept as it was.
		return new SetValuesSupplier(values.stream().map(mapper).collect(Collectors.toSet()), this.outputType);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final SetValuesSupplier that = (SetValuesSupplier) o;
		// Only the values take part in equality and hashCode, so two suppliers with the same
		// values and different output types compare equal.
		return values.equals(that.values);
	}

  @Override
  public int hashCode() {
		return Objects.hash(values);
	}

}
