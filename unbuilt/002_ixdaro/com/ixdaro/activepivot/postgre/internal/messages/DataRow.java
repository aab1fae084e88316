/*
 * Encodes one result row as a PostgreSQL DataRow message, turning each column value into bytes
 * through the type and format code found at the same index as the value.
 */
package com.ixdaro.activepivot.postgre.internal.messages;

import com.ixdaro.activepivot.postgre.internal.FormatCode;
import com.ixdaro.activepivot.postgre.internal.types.IPgDataType;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.nio.ByteBuffer;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@AllArgsConstructor
public class DataRow implements IPgServerMessage {
	private static final byte TYPE = 'D';

	private final Object[] data;
	private final List<IPgDataType> types;
	/** The format code of each column of the row */
	private final List<FormatCode> formatCodes;

	@Override
	public byte[] serialize() {
		// Starts with the 2-byte column count plus the 4-byte length field itself; the type byte
		// is added only when the buffer is allocated.
		var length = 2 + Integer.BYTES;
		var serializedValues = new byte[data.length][];
		for (var i = 0; i < data.length; i++) {
			// A null value is sent as length -1 with no bytes and never reaches its column type,
			// so one null column and one 3-byte column give a length of 6 + 4 + 4 + 3 = 17.
			if (data[i] == null) {
				serializedValues[i] = null;
				length += Integer.BYTES;
			} else {
				serializedValues[i] = types.get(i).serialize(data[i], formatCodes.get(i));
				length += Integer.BYTES + serializedValues[i].length;
			}
		}

		var response = ByteBuffer.allocate(Byte.BYTES + length);
		response.put(TYPE);
		response.putInt(length);
		response.putShort((short) data.length);
		for (var serializedValue : serializedValues) {
			if (serializedValue == null) {
				response.putInt(-1);
			} else {
				response.putInt(serializedValue.length);
				response.put(serializedValue);
			}
		}
		return response.array();
	}

	@Override
	public String toString() {
		return ToStringBuilder.describe(this)
				.append("data", data)
				.toString();
	}
}
