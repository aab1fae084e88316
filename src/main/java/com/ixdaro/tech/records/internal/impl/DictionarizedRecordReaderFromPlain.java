package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;

import lombok.Setter;

/**
 * Reads a plain record as a dictionarized one: a field with a dictionary reads as the position of
 * its plain value in that dictionary; the other fields read as they are. It is the mirror of
 * {@link PlainRecordReaderFromDictionarized}.
 */
public class DictionarizedRecordReaderFromPlain extends ARecordReader {

	/** The format of the dictionarized records. */
	private final IRecordFormat dictionarizedFormat;

	/** The dictionaries of the fields, by field index. */
	private final IDictionaryProvider dictionaries;

	/** The plain record read. */
	@Setter
	private IRecordReader plainRecord;

	/**
	 * @param dictionarizedFormat the format of the dictionarized records
	 * @param dictionaries the dictionaries of the fields, by field index
	 */
	public DictionarizedRecordReaderFromPlain(
			final IRecordFormat dictionarizedFormat,
			final IDictionaryProvider dictionaries) {
		// The plain record is not set here: the setter must be called before any read.
		this.dictionarizedFormat = dictionarizedFormat;
		this.dictionaries = dictionaries;
	}

	@Override
	public IRecordFormat getFormat() {
		return this.dictionarizedFormat;
	}

	/**
	 * @param fieldIndex a field
	 * @return the position of the plain value in the dictionary of the field
	 */
	@SuppressWarnings("unchecked")
	private int position(final IDictionary<?> dictionary, final int fieldIndex) {
		// The cast is unchecked, so the plain value must suit the dictionary's element type.
		return ((IDictionary<Object>) dictionary).getPosition(this.plainRecord.read(fieldIndex));
	}

	@Override
	public boolean isNull(final int fieldIndex) {
		// A dictionarized field always reads as a position, so it is never null, even when the
		// plain value is.
		return this.dictionaries.getDictionary(fieldIndex) == null && this.plainRecord.isNull(fieldIndex);
	}

	@Override
	public Object read(final int fieldIndex) {
		final IDictionary<?> dictionary = this.dictionaries.getDictionary(fieldIndex);
		// The dictionary is looked up on every read, so a field with no dictionary reads straight
		// from the plain record.
		return dictionary == null ? this.plainRecord.read(fieldIndex) : position(dictionary, fieldIndex);
	}

	@Override
	public int readInt(final int fieldIndex) {
		final IDictionary<?> dictionary = this.dictionaries.getDictionary(fieldIndex);
		return dictionary == null ? this.plainRecord.readInt(fieldIndex) : position(dictionary, fieldIndex);
	}

	@Override
	public long readLong(final int fieldIndex) {
		final IDictionary<?> dictionary = this.dictionaries.getDictionary(fieldIndex);
		// The int position is widened to the requested numeric type.
		return dictionary == null ? this.plainRecord.readLong(fieldIndex) : position(dictionary, fieldIndex);
	}

	@Override
	public float readFloat(final int fieldIndex) {
		final IDictionary<?> dictionary = this.dictionaries.getDictionary(fieldIndex);
		return dictionary == null ? this.plainRecord.readFloat(fieldIndex) : position(dictionary, fieldIndex);
	}

	@Override
	public double readDouble(final int fieldIndex) {
		final IDictionary<?> dictionary = this.dictionaries.getDictionary(fieldIndex);
		return dictionary == null ? this.plainRecord.readDouble(fieldIndex) : position(dictionary, fieldIndex);
	}

	@Override
	public boolean readBoolean(final int fieldIndex) {
		if (this.dictionaries.getDictionary(fieldIndex) != null) {
			// A position has no boolean form, so reading a dictionarized field as a boolean is
			// refused.
			throw new UnsupportedOperationException("The dictionarized field " + fieldIndex + " holds a position, not a boolean.");
		}
		return this.plainRecord.readBoolean(fieldIndex);
	}

}
