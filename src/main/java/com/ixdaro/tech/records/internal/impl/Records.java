package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecord;
import com.ixdaro.tech.records.internal.IByteRecord;

import java.util.Arrays;
import java.util.stream.IntStream;

/** Utilities for records */
public final class Records {

	private Records() {
		// Prevent instantiation.
	}

	/** Immutable empty record block. */
	public static final IRecordBlock<IByteRecord> EMPTY_RECORD_BLOCK =
			new WritableByteRecordBlock(0, null);

	/**
	 * Transfers the non-null data from a record reader to a record acceptor. Sends null values for
	 * null fields of the record reader.
	 *
	 * @param recordReader the record reader to transfer from
	 * @param acceptor the acceptor to transfer to
	 */
	public static void transfer(IRecordReader recordReader, IRecordAcceptor acceptor) {
		// The acceptor sees fields in index order, one copy per field, with source and target at
		// the same index.
		final int numFields = recordReader.getFormat().getFieldCount();
		// The acceptor is told the field count before any field is written, and transferComplete
		// comes only after the last one.
		acceptor.transferStarted(numFields);
		for (int fieldIndex = 0; fieldIndex < numFields; fieldIndex++) {
			copy(recordReader, acceptor, fieldIndex, fieldIndex);
		}
		acceptor.transferComplete();
	}

	/**
	 * Compares the content of two record readers.
	 *
	 * @return True if the record values are the same.
	 */
	public static boolean sameContent(IRecordReader a, IRecordReader b) {
		final IRecordFormat format = a.getFormat();

		// Readers with different formats never compare equal, even if every value matches.
		if (!format.equals(b.getFormat())) {
			return false;
		}
		// Both readers are based on the same format.
		final int fieldCount = format.getFieldCount();
		for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
			// A null field matches only another null field; values are read only when both sides
			// are non-null.
			final boolean isNull = a.isNull(fieldIndex);
			if (isNull != b.isNull(fieldIndex)) {
				// One of the field is null, not the other.
				return false;
			}
			if (!isNull) {
				// Both fields are not null.
				int type = format.getType(fieldIndex);
				if (!sameFieldContent(a, b, type, fieldIndex)) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean sameFieldContent(
			IRecordReader a, IRecordReader b, int type, int fieldIndex) {
		// Dictionarized fields are compared by their int value as read, whatever their content
		// type.
		if (Types.isDictionarized(type)) {
			return a.readInt(fieldIndex) == b.readInt(fieldIndex);
		} else if (Types.isPrimitive(type)) {
			return samePrimitiveFieldContent(a, b, type, fieldIndex);
		} else {
			return sameObjectFieldContent(a, b, type, fieldIndex);
		}
	}

	private static boolean samePrimitiveFieldContent(
			IRecordReader a, IRecordReader b, int type, int fieldIndex) {
		boolean same;
		// The case values must match the codes used by copy and writeTypedValue; any other content
		// type throws.
		switch (Types.getContentType(type)) {
			case 0:
				same = a.readBoolean(fieldIndex) == b.readBoolean(fieldIndex);
				break;
			case 48:
				same = a.readInt(fieldIndex) == b.readInt(fieldIndex);
				break;
			case 64:
				same = a.readLong(fieldIndex) == b.readLong(fieldIndex);
				break;
			case 80:
				// Float and double use ==, so NaN never matches itself while 0.0 and -0.0 do
				// match.
				same = a.readFloat(fieldIndex) == b.readFloat(fieldIndex);
				break;
			case 96:
				same = a.readDouble(fieldIndex) == b.readDouble(fieldIndex);
				break;
			default:
				throw new IllegalStateException(
						"Undefined type: " + type + ", " + Types.toString(type) + ".");
		}
		return same;
	}

	private static boolean sameObjectFieldContent(
			IRecordReader a, IRecordReader b, int type, int fieldIndex) {
		final Object oa = a.read(fieldIndex);
		final Object ob = b.read(fieldIndex);
		// Reference equality covers the case of the same instance; oa cannot be null because both
		// fields were checked non-null.
		if (oa == ob || oa.equals(ob)) {
			return true;
		}
		// We can't call equals with arrays.
		if (oa instanceof Object[] oaArray && ob instanceof Object[] obArray) {
			return Arrays.equals(oaArray, obArray);
		}
		// Only array-typed fields where one side is a vector and the other a raw array get the
		// extra comparison; any other mismatch is unequal.
		if (!Types.isArray(type)
				|| !((oa instanceof IVector && ob.getClass().isArray())
						|| (ob instanceof IVector && oa.getClass().isArray()))) {
			return false;
		}
		// One of the vector is not a vector (but an array), we have to create a vector VO.
		return convertArrayToVector(oa).equals(convertArrayToVector(ob));
	}

	/**
	 * A vector is returned as given; int, long, float and double arrays get their own vector
	 * wrappers, and any other array is cast to Object[].
	 */
	private static IVector convertArrayToVector(Object array) {
		if (array instanceof IVector vector) {
			return vector;
		}
		if (array.getClass().isArray()) {
			final Class<?> clazz = array.getClass();
			if (clazz.getComponentType().equals(int.class)) {
				return ArrayVectorUtils.intVector((int[]) array);
			}
			if (clazz.getComponentType().equals(long.class)) {
				return ArrayVectorUtils.longVector((long[]) array);
			}
			if (clazz.getComponentType().equals(float.class)) {
				return ArrayVectorUtils.floatVector((float[]) array);
			}
			if (clazz.getComponentType().equals(double.class)) {
				return ArrayVectorUtils.doubleVector((double[]) array);
			}
			// An array of another primitive type, such as byte[], fails this cast with a
			// ClassCastException.
			return ArrayVectorUtils.objectVector((Object[]) array);
		} else {
			throw new IllegalStateException("This should never happen: " + array + ".");
		}
	}

	/**
	 * Copies the given record.
	 *
	 * @param toCopy the record to copy. Note: if toCopy contains records, they are NOT copied.
	 * @return a record containing the same value as toCopy
	 */
	public static IWritableRecord copy(IRecordReader toCopy) {
		// The copy gets a fresh record from the same format, so field count and types line up
		// index for index.
		final IWritableRecord copy = toCopy.getFormat().newRecord();
		final int numFields = toCopy.getFormat().getFieldCount();
		for (int f = 0; f < numFields; f++) {
			copy(toCopy, copy, f, f);
		}

		return copy;
	}

	/**
	 * Copy a value from an array reader to an array writer.
	 *
	 * @param from The record from which to take the value.
	 * @param to The record where to copy the value.
	 * @param fromField The field to copy.
	 */
	public static void copy(IRecordReader from, IArrayWriter to, int fromField, int toField) {
		// Nulls go through the generic write, so the target decides how a null is stored whatever
		// the field type.
		if (from.isNull(fromField)) {
			to.write(toField, null);
		} else {
			// This switches on the physical type, unlike sameContent, which uses the content type;
			// 128 and 144 are both passed as objects.
			switch (Types.getPhysicalType(from.getFormat().getType(fromField))) {
				case 0:
					to.writeBoolean(toField, from.readBoolean(fromField));
					break;
				case 48:
					to.writeInt(toField, from.readInt(fromField));
					break;
				case 64:
					to.writeLong(toField, from.readLong(fromField));
					break;
				case 80:
					to.writeFloat(toField, from.readFloat(fromField));
					break;
				case 96:
					to.writeDouble(toField, from.readDouble(fromField));
					break;
				case 128:
				case 144:
					to.write(toField, from.read(fromField));
					break;
				default:
					throw new IllegalStateException(
							"Unknown data type at record index "
									+ fromField
									+ " (type="
									+ Types.toString(from.getFormat().getType(fromField))
									+ ").");
			}
		}
	}

	/**
	 * Copy the value of an Object at a defined valueType to the to{@link IArrayWriter} converting
	 * it to it's 'primitive' value type in context.
	 *
	 * @param to target of the write
	 * @param toField position where to write
	 * @param value value to write
	 * @param valueType valueType of the value
	 */
	public static void writeTypedValue(IArrayWriter to, int toField, Object value, int valueType) {
		// A null value is written whatever valueType says.
		if (value == null) {
			to.write(toField, null);
		} else {
			// The value must already be the boxed type matching the physical type, otherwise the
			// cast throws ClassCastException.
			switch (Types.getPhysicalType(valueType)) {
				case 0:
					to.writeBoolean(toField, (Boolean) value);
					break;
				case 48:
					to.writeInt(toField, (Integer) value);
					break;
				case 64:
					to.writeLong(toField, (Long) value);
					break;
				case 80:
					to.writeFloat(toField, (Float) value);
					break;
				case 96:
					to.writeDouble(toField, (Double) value);
					break;
				case 128:
				case 144:
					to.write(toField, value);
					break;
				// An unknown physical type writes nothing and leaves the target field as it was.
				default: // does not copy to the writer because the value is of unknown type.
			}
		}
	}

	/**
	 * Computes the hash code from all Records' fields.
	 *
	 * @param recordReader the record reader to compute.
	 * @return the hash code for the given record reader.
	 */
	public static int hashCode(IRecordReader recordReader) {
		final IRecordFormat format = recordReader.getFormat();
		final int fieldCount = format.getFieldCount();
		int hashCode = 1;
		for (int f = 0; f < fieldCount; f++) {
			// This follows the 31 * h + x pattern of java.util.Arrays.hashCode, starting at 1; a
			// format with no fields hashes to 1.
			hashCode = 31 * hashCode + recordReader.readHashCode(f);
		}
		return hashCode;
	}

	/**
	 * Creates a record format from the given field names and types. The given default values are
	 * null for non dictionarized types, and 0 for dictionarized types.
	 *
	 * @param fieldNames the field names
	 * @param types the field types
	 * @return an {@link IRecordFormat}
	 */
	public static RecordFormat createRecordFormat(String[] fieldNames, int... types) {
		// There is one default per type, in the same order; for example, types {dictionarized,
		// double} give defaults {0, null}.
		final Object[] defaultValues =
				IntStream.of(types)
						.mapToObj(type -> (Types.isDictionarized(type)) ? Integer.valueOf(0) : null)
						.toArray();
		return new RecordFormat(fieldNames, defaultValues, types);
	}
}
