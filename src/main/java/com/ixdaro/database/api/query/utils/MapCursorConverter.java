package com.ixdaro.database.api.query.utils;

import com.ixdaro.tech.core.internal.property.impl.MappedTuple;
import com.ixdaro.tech.core.internal.property.impl.MappedTupleFactory;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Map;

/**
 * Cursor converter that converts each cursor row to a {@link Map} whose keys are the name of the
 * columns.
 */
public final class MapCursorConverter implements ICursorConverter<Map<String, Object>> {

	/** The {@link MappedTupleFactory} used to create the tuples that will be returned */
	private MappedTupleFactory factory;

	@Override
	public Map<String, Object> mapRow(ICursor cursor) {
		// The factory is built from the first cursor seen and reused for every later call, so one
		// converter instance must only be used with cursors of the same record format.
		final MappedTuple tuple = getOrCreateFactory(cursor).create();
		final IRecordReader reader = cursor.getRecord();
		final IRecordFormat format = reader.getFormat();
		// Every column of the record is copied under its field name, so a row with N fields yields
		// a map with N entries.
		for (int i = 0; i < format.getFieldCount(); i++) {
			final String name = format.getFieldName(i);
			final Object value = reader.read(i);
			tuple.put(name, value);
		}
		return tuple;
	}

	/**
	 * Synchronized so that concurrent first calls create a single factory and every tuple shares
	 * the same field layout.
	 */
	@SuppressWarnings("resource")
	private synchronized MappedTupleFactory getOrCreateFactory(ICursor cursor) {
		if (factory == null) {
			factory = new MappedTupleFactory(cursor.getRecordFormat().getFieldNames());
		}
		return factory;
	}
}
