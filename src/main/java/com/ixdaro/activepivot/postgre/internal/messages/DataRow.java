/*
 * Serializes one result row for the client in two passes. The first pass turns each non-null value
 * into bytes with the type and format code at the same index and adds up the length. The second
 * pass writes the header, the column count and each value with its length prefix. Null values are
 * written as length -1 with no bytes. The three-argument constructor formats time values in UTC.
 */
package com.ixdaro.activepivot.postgre.internal.messages;

import com.ixdaro.activepivot.postgre.internal.FormatCode;
import com.ixdaro.activepivot.postgre.internal.types.IPgDataType;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.nio.ByteBuffer;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

/** Message sent by the server to give a single row of a query result to the client. */
@EqualsAndHashCode
@RequiredArgsConstructor
public class DataRow implements IPgServerMessage {

  private static final byte TYPE = (byte) 'D';

  private final Object[] data;
  private final List<IPgDataType> types;
  private final List<FormatCode> formatCodes;
  private final ZoneId timeZone;

  public DataRow(
      final Object[] data, final List<IPgDataType> types, final List<FormatCode> formatCodes) {
    this(data, types, formatCodes, ZoneOffset.UTC);
  }

  @Override
  public byte[] serialize() {
    // Four bytes for the length field plus two for the column count.
    int length = 4 + 2;
    // The value bytes are kept so that each value is serialized only once, and all lengths are
    // known before the buffer is allocated.
    final byte[][] serializedValues = new byte[this.data.length][];
    for (int i = 0; i < this.data.length; i++) {
      if (this.data[i] == null) {
        serializedValues[i] = null;
        // A null adds only its length prefix. For example, the row [null, value of 3 bytes] gives
        // 6 + 4 + (4 + 3) = 17.
        length += 4;
      } else {
        // types and formatCodes are read by the same index as data, so each must have at least as
        // many entries as the row.
        serializedValues[i] =
            this.types.get(i).serialize(this.data[i], this.formatCodes.get(i), this.timeZone);
        length += 4 + serializedValues[i].length;
      }
    }
    final ByteBuffer response = ByteBuffer.allocate(IPgMessage.BYTE_LENGTH + length);
    response.put(TYPE);
    response.putInt(length);
    response.putShort((short) this.data.length);
    for (final byte[] serializedValue : serializedValues) {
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
    return ToStringBuilder.describe(this).append("data", this.data).toString();
  }
}
