package com.ixdaro.tech.aggregation.internal.store;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.records.internal.impl.AReadonlyRecordFormat;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * Implementation of {@link IReadonlyRecordFormat} based on the columns of an aggregate store.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class AggregateStoreFormat extends AReadonlyRecordFormat {

	/** The aggregate store inducing the format. */
	private final IAggregateStore aggregateStore;

	@Override
	public int getFieldCount() {
		// Every field count, name and index here is read through to the store on each call;
		// nothing is cached.
		return aggregateStore.getColumnCount();
	}

	@Override
	public String getFieldName(final int fieldIndex) {
		return aggregateStore.getColumnName(fieldIndex);
	}

	@Override
	public List<String> getFieldNames() {
		return aggregateStore.getColumnNames();
	}

	@Override
	public int getFieldIndex(final String fieldName) {
		return aggregateStore.getColumnIndex(fieldName);
	}

	@Override
	public final Class<?> getContentClass(int fieldIndex) {
		// The content class is derived from the store's type code for the column, so it changes
		// whenever getType does.
		return Types.getTypeClass(getType(fieldIndex));
	}

	@Override
	public final int getType(int fieldIndex) {
		return aggregateStore.getType(fieldIndex);
	}

	@Override
	public Object getDefault(int fieldIndex) {
		throw new UnsupportedOperationException("No access to fields default values in this format " + this);
	}

	/**
	 * @param aggregateStore The aggregate store inducing the format
	 * @return A new instance of {@link AggregateStoreFormat}.
	 */
	public static AggregateStoreFormat from(final IAggregateStore aggregateStore) {
		return new AggregateStoreFormat(aggregateStore);
	}
}
