package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.api.table.ITable;
import com.ixdaro.tech.chunks.api.types.TypeValues;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.internal.trove.impl.QObjectIntMap;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;
import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IWritableRecord;
import com.ixdaro.tech.records.api.IWritableRecordBlock;
import com.ixdaro.tech.records.internal.IByteRecordFormat;
import com.ixdaro.tech.records.internal.IWritableByteRecord;

import gnu.trove.map.TObjectIntMap;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * Simple implementation of {@link IRecordFormat} that stores data in a {@link Record} object.
 */
public class RecordFormat implements IByteRecordFormat {

	/**
	 * Bump when the externalized layout written by writeExternal changes, since readExternal reads
	 * fields back in that exact order.
	 */
	private static final long serialVersionUID = 60113L;

	/**
	 * Bit set in the leading byte of a UTF-serialized object field when its value is null; dump
	 * writes it and fetch tests it, so both must agree.
	 */
	private static final int FLAG_STRING_NULL = 0b00000001;

	/** Names of the record format's fields. */
	@Getter
	protected List<String> fieldNames;

	/** Type identifier of each field. */
	protected int[] types;
	/** Contained class per field. */
	protected Class<?>[] contentClasses;
	/**
	 * Defines the position in {@link Record#primitiveData}, or in {@link Record#objectData} to read
	 * the value of a field.
	 */
	protected int[] fieldMap;
	/** For each object field, its absolute field index. */
	protected int[] objectFieldIndexes;
	/** For each primitive field the offset in the {@link Record#primitiveData} array. */
	protected int[] primitiveFieldOffsets;
	/** Amount of bytes a record actually uses for storing values. */
	protected int primitiveDataSize;
	/** Number of object fields. */
	protected int objectFieldCount;
	/** Number of primitive fields. */
	protected int primitiveFieldCount;
	/** The size in bytes of the flags needed for tracking null values of primitive fields. */
	protected int nullFlagsSize;
	/** Handler to read, write and manipulate data of the corresponding index. */
	protected transient ARecordFieldHandler[] fieldHandlers;
	/** Default value of each field. */
	protected Object[] defaultValues;
	/** Map field name to index, built lazily. */
	private transient volatile TObjectIntMap<String> fieldIndexes;

	/**
	 * Needed for Serialization.
	 */
	public RecordFormat() {
		super();
	}

	/**
	 * Constructor of a {@link IRecordFormat}.
	 *
	 * @param fieldNames Names of the fields.
	 * @param types      Types of the fields.
	 */
	public RecordFormat(String[] fieldNames, int... types) {
		this(fieldNames, new Object[types.length], new Class<?>[types.length], types);
	}

	/**
	 * Constructor of a {@link IRecordFormat}.
	 *
	 * @param fieldNames    Names of the fields.
	 * @param types         Types of the fields.
	 * @param defaultValues Default values to use for the fields.
	 */
	public RecordFormat(String[] fieldNames, Object[] defaultValues, int... types) {
		this(fieldNames, defaultValues, new Class[types.length], types);
	}

	/**
	 * Constructor of a {@link RecordFormat}.
	 *
	 * @param fieldNames     Names of the fields.
	 * @param types          Types of the fields.
	 * @param defaultValues  Default values to use for the fields.
	 * @param contentClasses Content classes of the fields.
	 */
	public RecordFormat(
			String[] fieldNames,
			Object[] defaultValues,
			Class<?>[] contentClasses,
			int... types) {
		RecordFormat.checkArrayLengthConsistency(fieldNames, defaultValues, contentClasses, types);

		this.fieldNames = List.of(fieldNames);
		this.defaultValues = defaultValues;
		this.contentClasses = contentClasses;
		this.initialize(types);
	}

	/**
	 * Checks that all the arrays sent in parameters have the same length.
	 *
	 * @param fieldNames     Names of the fields of the record format.
	 * @param defaultValues  Default values of the fields of the record format.
	 * @param contentClasses Content classes of the fields of the record format.
	 * @param types          Types of the fields of the record format.
	 */
	private static void checkArrayLengthConsistency(
			String[] fieldNames,
			Object[] defaultValues,
			Class<?>[] contentClasses,
			int... types) {
		if (fieldNames.length != types.length) {
			throw new IllegalArgumentException(
					"Types and field names arrays do not have the same length ("
							+ types.length
							+ " and "
							+ fieldNames.length
							+ ").");
		}

		if (defaultValues.length != types.length) {
			throw new IllegalArgumentException(
					"Types and default values arrays do not have the same length ("
							+ types.length
							+ " and "
							+ defaultValues.length
							+ ").");
		}

		if (contentClasses.length != types.length) {
			throw new IllegalArgumentException(
					"Types and content classes arrays do not have the same length ("
							+ types.length
							+ " and "
							+ contentClasses.length
							+ ").");
		}
	}

	/**
	 * For each field (primitive or object), creates
	 * <ul>
	 * <li>the handlers usable for this field</li>
	 * <li>the default values used when the field is write null</li>
	 * <li>the class contained by the field</li>
	 * </ul>
	 *
	 * @param notPhysicalTypes Types of the fields in the {@link RecordFormat}.
	 */
	private void initialize(int[] notPhysicalTypes) {
		this.initializeTypes(notPhysicalTypes);
		this.initializeStructureVariables();
		this.initializeDefaultValues();
		this.initializeContentClasses();
		this.createFieldHandlers();
	}

	/**
	 * Set the given types as the ones of the fields.
	 *
	 * @param notPhysicalTypes Types of the fields in the collection.
	 */
	private void initializeTypes(int[] notPhysicalTypes) {
		// Types are stored in physical form, so getType returns the physical type rather than the
		// one passed to the constructor.
		this.types = new int[notPhysicalTypes.length];
		// creates physical types for input field types
		for (int i = 0; i < this.getFieldCount(); i++) {
			this.types[i] = Types.addPhysicalType(notPhysicalTypes[i]);
		}
	}

	/**
	 * Initializes the variables that describe the structure of the fields.
	 */
	private void initializeStructureVariables() {
		// The field map is shared by primitive and object fields: a primitive field maps to its
		// ordinal among primitive fields, an object field to its slot in the object data. With
		// types [int, String, long, String] it becomes [0, 0, 1, 1].
		int[] currentFieldMap = new int[this.getFieldCount()];
		int currentPrimitiveFieldCount = 0;
		for (int i = 0; i < this.getFieldCount(); i++) {
			final int type = this.types[i];
			if (Types.storedAsPrimitive(type)) {
				currentFieldMap[i] = currentPrimitiveFieldCount++;
			}
		}

		int[] currentPrimitiveFieldOffsets = new int[currentPrimitiveFieldCount];
		int currentPrimitiveDataSize = 0;
		currentPrimitiveFieldCount = 0;
		for (int i = 0; i < this.getFieldCount(); i++) {
			final int type = this.types[i];
			if (Types.storedAsPrimitive(type)) {
				// Offsets are cumulative byte lengths in field order. With an int of 4 bytes then
				// a long of 8, the offsets are 0 and 4 and primitiveDataSize is 12.
				currentPrimitiveFieldOffsets[currentPrimitiveFieldCount++] = currentPrimitiveDataSize;
				currentPrimitiveDataSize += Types.getLength(type);
			}
		}

		int currentObjectFieldCount = 0;
		for (int i = 0; i < this.getFieldCount(); i++) {
			final int type = this.types[i];
			if (!Types.storedAsPrimitive(type)) {
				currentFieldMap[i] = currentObjectFieldCount++;
			}
		}

		int[] currentObjectFieldIndexes = new int[currentObjectFieldCount];
		currentObjectFieldCount = 0;
		for (int i = 0; i < this.getFieldCount(); i++) {
			final int type = this.types[i];
			if (!Types.storedAsPrimitive(type)) {
				currentObjectFieldIndexes[currentObjectFieldCount++] = i;
			}
		}

		this.fieldMap = currentFieldMap;
		this.objectFieldIndexes = currentObjectFieldIndexes;
		this.primitiveFieldOffsets = currentPrimitiveFieldOffsets;
		this.primitiveDataSize = currentPrimitiveDataSize;
		this.objectFieldCount = currentObjectFieldCount;
		this.primitiveFieldCount = currentPrimitiveFieldCount;
		// The null flags hold one bit per primitive field, so their size follows from the
		// primitive count, not from the byte size.
		this.nullFlagsSize = Record.nullFlagsSize(currentPrimitiveFieldCount);
	}

	/** Initializes the default values of the fields. */
	private void initializeDefaultValues() {
		for (int i = 0; i < this.getFieldCount(); i++) {
			final int type = this.types[i];
			// Nullable fields ignore any supplied default: dictionarized ones default to 0 and the
			// others to null. The asserts only flag a conflicting value when assertions are
			// enabled.
			if (Types.isNullable(type)) {
				if (Types.isDictionarized(type)) {
					assert this.defaultValues[i] == null || ((Integer) this.defaultValues[i]) == 0;
					this.defaultValues[i] = 0;
				} else {
					assert this.defaultValues[i] == null;
					this.defaultValues[i] = null;
				}
			} else if (Types.isDictionarized(type)) {
				assert defaultValues[i] instanceof Integer
						: "A dictionarized default value should be of type integer: " + defaultValues[i];
			} else if (this.defaultValues[i] == null) {
				// Fill the default value with the global default value
				final Object globalDefaultValue = TypeValues.getGlobalDefaultValue(type);
				assert globalDefaultValue != null : "No global default value for a non-nullable field";
				this.defaultValues[i] = globalDefaultValue;
			}
		}
	}

	/**
	 * Initializes the content classes of each field.
	 */
	private void initializeContentClasses() {
		for (int i = 0; i < this.getFieldCount(); i++) {
			// A null entry in contentClasses is filled with the class of the physical type; the
			// caller's array is changed in place.
			if (this.contentClasses[i] == null) {
				this.contentClasses[i] = Types.getTypeClass(this.types[i]);
			}
		}
	}

	/**
	 * Creates the field handlers for all the fields.
	 */
	private void createFieldHandlers() {
		// Handlers are built last because they read the types, layout, defaults and content
		// classes that the earlier steps set up.
		this.fieldHandlers = new ARecordFieldHandler[this.getFieldCount()];
		for (int i = 0; i < this.getFieldCount(); i++) {
			this.fieldHandlers[i] = ARecordFieldHandler.createHandler(this, i, this.defaultValues[i]);
		}
	}

	@Override
	public int getFieldCount() {
		return this.types.length;
	}

	@Override
	public String getFieldName(int fieldIndex) {
		return this.fieldNames.get(fieldIndex);
	}

	@Override
	public int getFieldIndex(String fieldName) {
		// Double-checked lazy init: the field is volatile, so a map is published only after it is
		// fully filled. Unknown names return -1, the map's no-entry value.
		TObjectIntMap<String> fieldIdx = this.fieldIndexes;
		if (fieldIdx == null) {
			synchronized (this) {
				fieldIdx = this.fieldIndexes;
				if (fieldIdx == null) {
					var fieldCount = this.getFieldCount();
					fieldIdx = new QObjectIntMap<>(-1, fieldCount);
					for (var f = 0; f < fieldCount; f++) {
						fieldIdx.put(this.getFieldName(f), f);
					}
					this.fieldIndexes = fieldIdx;
				}
			}
		}
		return fieldIdx.get(fieldName);
	}

	@Override
	public int getType(int fieldIndex) {
		return this.types[fieldIndex];
	}

	@Override
	public Class<?> getContentClass(int fieldIndex) {
		return this.contentClasses[fieldIndex];
	}

	@Override
	public Object getDefault(int fieldIndex) {
		return this.defaultValues[fieldIndex];
	}

	@Override
	public boolean useDefault(int fieldIndex, Object value) {
		if (value == null) {
			return true;
		}
		// An empty string is written as the default only when the field type does not support
		// empty strings.
		if ("".equals(value)) {
			final int fieldType = this.getType(fieldIndex);
			assert Types.getContentType(fieldType) == 144;
			return !Types.supportEmptyString(fieldType);
		}

		assert this.hasValidToString(fieldIndex, value)
				: "Field " + fieldIndex + " received a value with null or empty toString: " + value;

		return false;
	}

	/**
	 * Checks that the {@link Object#toString} of the passed <code>value</code> is not empty when
	 * the field does not support empty strings.
	 *
	 * @param fieldIndex The index of the field in which we want to write the <code>toString</code>
	 *                   value of the <code>value</code>.
	 * @param value      The value whose <code>toString</code> is going to be computed.
	 *
	 * @return <code>true</code> if the <code>value</code>'s <code>toString</code> value is
	 *         not empty.
	 */
	private boolean hasValidToString(int fieldIndex, Object value) {
		final int fieldType = this.getType(fieldIndex);
		if (Types.getContentType(fieldType) == 128
				&& !Types.supportEmptyString(fieldType)) {
			String toString = value.toString();
			return toString != null && !toString.isEmpty();
		}
		return true;
	}

	@Override
	public void writeDefault(IWritableRecord writableRecord, int fieldIndex) {
		assert this.equals(writableRecord.getFormat());

		this.fieldHandlers[fieldIndex].writeDefault((Record) writableRecord);
	}

	@Override
	public int writeDefault(
			IWritableRecordBlock<?> recordBlock, int fieldIndex, int[] fromRows, int numRows) {
		assert this.equals(recordBlock.getRecordFormat())
				: "Record formats should be identical.\n"
						+ this
						+ "\n"
						+ recordBlock.getRecordFormat();
		int actualRowCount = 0;
		final ARecordFieldHandler handler = this.fieldHandlers[fieldIndex];
		// A fromRows entry of Integer.MAX_VALUE marks a row with no source, which gets the
		// default. The return value counts the other rows only.
		for (int r = 0; r < numRows; r += 1) {
			if (fromRows[r] == Integer.MAX_VALUE) {
				recordBlock.writeStarted(r);
				handler.transferDefault(recordBlock, r, fieldIndex);
				recordBlock.writeComplete(r);
			} else {
				++actualRowCount;
			}
		}
		return actualRowCount;
	}

	@Override
	public Record newRecord() {
		return new Record(this);
	}

	/**
	 * Write the given objects in a record.
	 *
	 * @param tuple Tuple to write.
	 *
	 * @return The tuple written.
	 */
	@Override
	public Record newRecord(Object... tuple) {
		if (tuple.length != this.types.length) {
			throw new IllegalArgumentException(
					"Incorrect tuple length: "
							+ tuple.length
							+ ", expected record length: "
							+ this.types.length
							+ ".");
		}

		// Cast and argument errors from a handler are rethrown with the whole tuple in the
		// message, so the failing record can be identified.
		try {
			Record writableRecord = this.newRecord();
			for (int c = 0; c < tuple.length; c++) {
				this.fieldHandlers[c].write(writableRecord, tuple[c]);
			}
			return writableRecord;
		} catch (ClassCastException | IllegalArgumentException exception) {
			throw new IllegalArgumentException(
					"Type issue when writing the record: "
							+ "["
							+ Arrays.stream(tuple).map(String::valueOf).collect(Collectors.joining(", "))
							+ "]"
							+ ": "
							+ exception.getMessage(),
					exception);
		}
	}

	protected ARecordFieldHandler getFieldHandler(int fieldIndex) {
		return this.fieldHandlers[fieldIndex];
	}

	/**
	 * Read the flag at the given flag index in a byte array.
	 *
	 * @param nulls     Bytes hiding the flags.
	 * @param flagIndex The index of the flag to read.
	 *
	 * @return <code>true</code> if the flag was <code>true</code>, <code>false</code> otherwise.
	 */
	protected static boolean readFlag(byte[] nulls, int flagIndex) {
		// Flags are packed eight per byte, least significant bit first. Flag 10 is in byte 1, mask
		// 1 << 2.
		int bucketIndex = flagIndex >>> 3;
		int bucketFlags = Byte.toUnsignedInt(nulls[bucketIndex]);
		int flagMask = 1 << (flagIndex & 7);
		return (bucketFlags & flagMask) != 0;
	}

	/**
	 * Write in a byte array a flag at a given position with a given boolean value.
	 *
	 * @param nulls Bytes hiding the flags.
	 * @param flag  Index of the flag.
	 * @param value Value to write.
	 */
	protected static void writeFlag(byte[] nulls, int flag, boolean value) {
		if (value) {
			// The int result is narrowed back to byte by the compound assignment; only the
			// targeted bit changes.
			nulls[flag >>> 3] |= 1 << (flag & 7);
		} else {
			nulls[flag >>> 3] &= ~(1 << (flag & 7));
		}
	}

	/**
	 * Transfers the content of the record to the given acceptor.
	 *
	 * @param recordData The record to transfer.
	 * @param acceptor   The acceptor to send the data to.
	 */
	protected void transfer(Record recordData, IRecordAcceptor acceptor) {
		final int length = this.getFieldCount();
		acceptor.transferStarted(length);
		for (int i = 0; i < length; i += 1) {
			this.fieldHandlers[i].transfer(recordData, acceptor, i);
		}
		acceptor.transferComplete();
	}

	/**
	 * Transfers the content of the record to the given tuple.
	 *
	 * @param recordData The record to transfer.
	 * @param tuple      The tuple to fill.
	 */
	protected void transfer(Record recordData, Object[] tuple) {
		final int length = this.getFieldCount();
		for (int i = 0; i < length; i += 1) {
			tuple[i] = this.fieldHandlers[i].read(recordData);
		}
	}

	/**
	 * Fill a formatted record with a given row in a {@link ITable} from a set of column id.
	 *
	 * @param byteRecord Record to write in.
	 * @param sourceTable   Table to read data from.
	 * @param rowId      Id of the row to read.
	 * @param columnIds  Ids of the columns to read.
	 */
	protected void fillRecordWithTableRow(
			IWritableByteRecord byteRecord, ITable sourceTable, int rowId, int[] columnIds) {
		final int length = this.getFieldCount();
		for (int i = 0; i < length; ++i) {
			this.fieldHandlers[i].transferFrom(sourceTable, columnIds[i], rowId, byteRecord);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only names and types feed the hash, matching equals, which ignores defaults and content
		// classes.
		result = prime * result + this.fieldNames.hashCode();
		result = prime * result + Arrays.hashCode(this.types);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}

		// Any IRecordFormat with equal names and types is equal. Equal name lists mean equal field
		// counts, so other.getType stays in range.
		if (obj instanceof IRecordFormat other) {

			if (!this.fieldNames.equals(other.getFieldNames())) {
				return false;
			}
			for (int i = 0; i < this.types.length; i++) {
				if (this.getType(i) != other.getType(i)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	protected boolean canObjectBeSerializedViaUtf(int objectFieldId) {
		return canFieldBeSerializedViaUtf(this.objectFieldIndexes[objectFieldId]);
	}

	private boolean canFieldBeSerializedViaUtf(int fieldIndex) {
		return Types.getPhysicalType(this.getType(fieldIndex)) == 144;
	}

	/**
	 * Reads a new {@link Record} from an input.
	 *
	 * @param in The input to read from.
	 *
	 * @return The record read.
	 *
	 * @throws IOException            If an I/O error occurs during the transfer.
	 * @throws ClassCastException     If an object is not a String class.
	 * @throws ClassNotFoundException If a class is not found when reading an object.
	 */
	public Record fetch(ObjectInput in)
			throws IOException, ClassCastException, ClassNotFoundException {
		Record newRecord = this.newRecord();
		// Primitive data and null flags are read unconditionally, but dump writes them only when
		// primitiveDataSize is non-zero. The two agree only if those arrays are empty in that
		// case.
		in.readFully(newRecord.getPrimitiveData());
		in.readFully(newRecord.getNullFlags());
		if (this.objectFieldCount != 0) {
			for (int i = 0; i < this.objectFieldCount; i++) {
				// Each object field is read in object-slot order, the same order dump writes them,
				// with the same UTF choice per slot.
				newRecord.getObjectData()[i] = this.fetchObject(in, this.canObjectBeSerializedViaUtf(i));
			}
		}

		return newRecord;
	}

	/**
	 * Transmits the {@link Record} from a record to an output.
	 *
	 * @param recordData The record to transmit.
	 * @param out        The transmitting output.
	 *
	 * @throws IOException        If an I/O error occurs during the transfer.
	 * @throws ClassCastException If an object is not a String class.
	 */
	public void dump(Record recordData, ObjectOutput out) throws IOException {
		if (this.primitiveDataSize != 0) {
			out.write(recordData.getPrimitiveData());
			out.write(recordData.getNullFlags());
		}

		if (this.objectFieldCount != 0) {
			for (int i = 0; i < this.objectFieldCount; i++) {
				Object toWrite = recordData.getObjectData()[i];
				// A UTF-eligible field holding a non-String value fails the dump with a message
				// naming the field.
				if (!this.dumpObject(out, toWrite, this.canObjectBeSerializedViaUtf(i))) {
					throw new ClassCastException(
							"The value "
									+ toWrite
									+ " of type "
									+ toWrite.getClass().getName()
									+ " cannot be cast to String."
									+ " Exception thrown when logging the tuple: "
									+ Arrays.toString(recordData.getObjectData())
									+ ", incorrect type in field: "
									+ recordData.getFormat().getFieldName(this.objectFieldIndexes[i])
									+ ".");
				}
			}
		}
	}

	/**
	 * Fetch the content of an object field.
	 *
	 * @param in Input for reading.
	 *
	 * @return the object value. It's not necessary a String since the field can support
	 *     <code>null</code>.
	 *
	 * @throws IOException            If an I/O error occurs during the transfer.
	 * @throws ClassNotFoundException If a class is not found when reading an object.
	 */
	private Object fetchObject(ObjectInput in, boolean canBeSerializedViaUtf)
			throws IOException, ClassNotFoundException {
		if (canBeSerializedViaUtf) {
			// The UTF encoding is one flag byte, then the string only when the null flag is clear.
			byte flag = in.readByte();
			// Check if the String is null.
			if ((flag & FLAG_STRING_NULL) != 0) {
				return null;
			}
			return in.readUTF();
		}
		return in.readObject();
	}

	/**
	 * Dumps an {@link Object} in a ObjectOutput.
	 *
	 * @param out                    The recipient for writing.
	 * @param toWrite                The {@link Object} to dump.
	 * @param canBeSerializedViaUtf <code>true</code> if the {@link Object} to serialize can be cast
	 *                               to a String, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> if the dump worked, <code>false</code> otherwise.
	 *
	 * @throws IOException If an I/O error occurs during the transfer.
	 */
	private boolean dumpObject(ObjectOutput out, Object toWrite, boolean canBeSerializedViaUtf)
			throws IOException {
		if (canBeSerializedViaUtf) {
			if (toWrite == null) {
				// Flag the String as null.
				out.writeByte(FLAG_STRING_NULL);
			} else {
				// Returning false lets dump build an error naming the field, instead of failing
				// here.
				if (!(toWrite instanceof String s)) {
					return false;
				}
				// Reset all flags to false if the String is not null.
				out.writeByte(0);
				out.writeUTF(s);
			}
		} else {
			out.writeObject(toWrite);
		}

		return true;
	}

	@Override
	public String toString() {
		return ToStringBuilder.describe(this) .append("Fields", Collections.singletonList(this.fieldNames)) .toString();
	}

	// SERIALIZATION

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The count is written first so readExternal can size its arrays before reading the
		// per-field entries.
		out.writeInt(this.types.length);
		out.writeObject(this.defaultValues);
		for (int t = 0; t < this.types.length; ++t) {
			out.writeInt(this.types[t]);
			out.writeUTF(this.fieldNames.get(t));
			out.writeObject(this.contentClasses[t]);
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int length = in.readInt();
		this.defaultValues = (Object[]) in.readObject();
		int[] fieldTypes = new int[length];
		this.fieldNames = new ArrayList<>(length);
		this.contentClasses = new Class[length];
		for (int t = 0; t < fieldTypes.length; ++t) {
			fieldTypes[t] = in.readInt();
			this.fieldNames.add(in.readUTF());
			this.contentClasses[t] = (Class<?>) in.readObject();
		}
		// Handlers and layout are transient or derived, so they are rebuilt from the read types
		// rather than stored.
		this.initialize(fieldTypes);
	}
}
