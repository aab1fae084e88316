package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.records.api.IRecordReader;

/**
 * Base of the record readers: two readers are equal when they have the same format and the same
 * values, and the hash code is computed from the hash codes of the fields.
 */
public abstract class ARecordReader implements IRecordReader {

	@Override
	public boolean equals(final Object other) {
		if (this == other) {
			return true;
		}
		// Equality is open to any IRecordReader, so a reader of another class with the same
		// content is equal; Records.sameContent makes the comparison.
		return other instanceof IRecordReader reader && Records.sameContent(this, reader);
	}

	@Override
	public int hashCode() {
		return Records.hashCode(this);
	}

	@Override
	public String toString() {
		return getFormat().getFieldNames() + "=" + toList();
	}

}
