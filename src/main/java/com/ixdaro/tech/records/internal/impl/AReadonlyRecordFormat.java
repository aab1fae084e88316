package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.records.api.IRecord;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IWritableRecord;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * Base of the record formats that only describe fields read elsewhere: they create no record and
 * write no value. Two formats are equal when they have the same field names and types.
 */
public abstract class AReadonlyRecordFormat implements IRecordFormat {

	/**
	 * The exception is built rather than thrown here, so each caller can write throw readOnly()
	 * and the compiler sees that the method ends there.
	 */
	private UnsupportedOperationException readOnly() {
		return new UnsupportedOperationException("The format " + this + " is read-only.");
	}

	@Override
	public boolean useDefault(final int fieldIndex, final Object toUse) {
		throw readOnly();
	}

	@Override
	public IWritableRecord newRecord() {
		throw readOnly();
	}

	@Override
	public IRecord newRecord(final Object... values) {
		throw readOnly();
	}

	@Override
	public void writeDefault(final IWritableRecord toWrite, final int fieldId) {
		throw readOnly();
	}

	@Override
	public int writeDefault(
			final IWritableRecordBlock<?> writeIntoTable,
			final int startRow,
			final int[] columnIds,
			final int count) {
		throw readOnly();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// Equality is open to any IRecordFormat, not only subclasses: names are compared first,
		// then the types read through getType on both sides.
		return obj instanceof IRecordFormat other
				&& getFieldNames().equals(other.getFieldNames())
				&& Arrays.equals(typesOf(this), typesOf(other));
	}

	/** The format describes fields read elsewhere: it is not serialized. */
	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		throw readOnly();
	}

	/** The format describes fields read elsewhere: it is not serialized. */
	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		throw readOnly();
	}

	private static int[] typesOf(final IRecordFormat format) {
		final int[] types = new int[format.getFieldCount()];
		for (int i = 0; i < types.length; i++) {
			types[i] = format.getType(i);
		}
		return types;
	}

	@Override
	public int hashCode() {
		// This is the same formula as RecordFormat.hashCode, 31 * (31 + names hash) + types hash,
		// so a read-only format and a RecordFormat that are equal also share a hash code.
		return 31 * (31 + getFieldNames().hashCode()) + Arrays.hashCode(typesOf(this));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + getFieldNames();
	}

}
