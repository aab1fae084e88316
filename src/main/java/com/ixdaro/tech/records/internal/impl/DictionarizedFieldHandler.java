package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.api.table.ITable;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.records.internal.IByteRecord;
import com.ixdaro.tech.records.internal.IByteRecordBlock;
import com.ixdaro.tech.records.internal.IWritableByteRecord;

/**
 * Handler of a dictionarized field written with plain values: each value written is mapped in the
 * dictionary of the field (added if absent), and its position is stored as an int. Reads give the
 * positions. The default value is the position of the plain default value.
 */
public class DictionarizedFieldHandler extends ARecordFieldHandler.PrimitiveIntHandler {

	/** The dictionary of the field. */
	protected final IWritableDictionary<Object> dictionary;

	/**
	 * @param format the format owning the field
	 * @param fieldIndex the field
	 * @param defaultValue the plain default value of the field
	 * @param dictionary the dictionary of the field
	 */
	protected DictionarizedFieldHandler(
			final RecordFormat format,
			final int fieldIndex,
			final Object defaultValue,
			final IWritableDictionary<Object> dictionary) {
		// The plain default is mapped when the handler is built, so it is added to the dictionary
		// even if no record ever writes it.
		super(format, fieldIndex, dictionary.map(defaultValue));
		this.dictionary = dictionary;
	}

	/**
	 * Creates the handler of a field of a format storing plain fields in their dictionarized form.
	 *
	 * @param format the format owning the field
	 * @param fieldIndex the field
	 * @param defaultValue the plain default value of the field
	 * @param dictionary the dictionary of the field, null when it is not dictionarized
	 * @return the handler mapping the values in the dictionary, or the handler of the plain field when
	 *         there is no dictionary
	 */
	public static ARecordFieldHandler createDictionarizedHandler(
			final RecordFormat format,
			final int fieldIndex,
			final Object defaultValue,
			final IWritableDictionary<Object> dictionary) {
		// A null dictionary means a plain field, which is handled by the ordinary handler for its
		// type.
		return dictionary == null
				? createHandler(format, fieldIndex, defaultValue)
				: new DictionarizedFieldHandler(format, fieldIndex, defaultValue, dictionary);
	}

	@Override
	public void write(final IByteRecord byteRecord, final Object value) {
		// map adds a value that is absent, so writing can grow the dictionary.
		writeInt(byteRecord, this.dictionary.map(value));
	}

	@Override
	public void write(final IByteRecordBlock block, final int row, final Object value) {
		writeInt(block, row, this.dictionary.map(value));
	}

	@Override
	public void writeBoolean(final IByteRecord byteRecord, final boolean value) {
		// No boolean mapping is used here: the value is boxed and mapped like any other object.
		write(byteRecord, value);
	}

	@Override
	public void writeBoolean(final IByteRecordBlock block, final int row, final boolean value) {
		write(block, row, value);
	}

	@Override
	public void writeLong(final IByteRecord byteRecord, final long value) {
		// The primitive overloads use the matching primitive mapping, so no value is boxed.
		writeInt(byteRecord, this.dictionary.mapLong(value));
	}

	@Override
	public void writeLong(final IByteRecordBlock block, final int row, final long value) {
		writeInt(block, row, this.dictionary.mapLong(value));
	}

	@Override
	public void writeFloat(final IByteRecord byteRecord, final float value) {
		writeInt(byteRecord, this.dictionary.mapFloat(value));
	}

	@Override
	public void writeFloat(final IByteRecordBlock block, final int row, final float value) {
		writeInt(block, row, this.dictionary.mapFloat(value));
	}

	@Override
	public void writeDouble(final IByteRecord byteRecord, final double value) {
		writeInt(byteRecord, this.dictionary.mapDouble(value));
	}

	@Override
	public void writeDouble(final IByteRecordBlock block, final int row, final double value) {
		writeInt(block, row, this.dictionary.mapDouble(value));
	}

	@Override
	protected void transferFrom(
			final ITable sourceTable,
			final int columnIndex,
			final int rowIndex,
			final IWritableByteRecord destinationRecord) {
		// The table holds plain values, so each value is mapped on transfer rather than copied as
		// a position.
		write(destinationRecord, sourceTable.read(rowIndex, columnIndex));
	}

}
