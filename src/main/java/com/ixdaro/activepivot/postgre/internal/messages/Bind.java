/*
 * Decodes a client Bind payload into a Portal that pairs a named statement with its parameter
 * values and format codes. fromPayload reads the fields in wire order: portal name, statement
 * name, parameter format codes, parameter values, then result format codes. Before each array is
 * allocated, its count is checked against the bytes left in the buffer, so a malformed count
 * raises IllegalStateException instead of sizing an array from it.
 */
package com.ixdaro.activepivot.postgre.internal.messages;

import com.ixdaro.activepivot.postgre.private_.query.Portal;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.nio.ByteBuffer;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** Message sent by the client, used to merge a portal and a statement together. */
@Getter
@RequiredArgsConstructor
public final class Bind implements IPgClientMessage {

  /* default */ static final byte TYPE = (byte) 'B';

  private final Portal portal;

  /* default */ static Bind fromPayload(final byte[] payload) {
    final ByteBuffer buffer = ByteBuffer.wrap(payload);
    final String portalName = IPgClientMessage.readString(buffer);
    final String statementName = IPgClientMessage.readString(buffer);
    final short numberOfFormatCodes = buffer.getShort();
    // Each format code is a two-byte short, so a count of 3 needs at least 6 remaining bytes.
    checkCount(numberOfFormatCodes, Short.BYTES, buffer);
    final short[] parameterFormatCodes = new short[numberOfFormatCodes];
    for (int i = 0; i < numberOfFormatCodes; i++) {
      parameterFormatCodes[i] = buffer.getShort();
    }
    final short numberOfParameters = buffer.getShort();
    // Every parameter carries at least a four-byte length prefix, so this is only a lower bound;
    // each value's own length is checked again below.
    checkCount(numberOfParameters, Integer.BYTES, buffer);
    final byte[][] parameters = new byte[numberOfParameters][];
    for (int i = 0; i < numberOfParameters; i++) {
      final int parameterLength = buffer.getInt();
      // A length of -1 marks an SQL NULL and leaves a null entry with no bytes read.
      if (parameterLength == -1) {
        parameters[i] = null;
      } else {
        checkCount(parameterLength, 1, buffer);
        parameters[i] = new byte[parameterLength];
        buffer.get(parameters[i]);
      }
    }
    final short numberOfResultFormatCodes = buffer.getShort();
    checkCount(numberOfResultFormatCodes, Short.BYTES, buffer);
    final short[] resultFormatCodes = new short[numberOfResultFormatCodes];
    for (int i = 0; i < numberOfResultFormatCodes; i++) {
      resultFormatCodes[i] = buffer.getShort();
    }
    final Portal portal =
        new Portal(
            portalName, statementName, parameterFormatCodes, parameters, resultFormatCodes);
    return new Bind(portal);
  }

  private static void checkCount(final int count, final int elementSize, final ByteBuffer buffer) {
    // The long cast keeps count times size from overflowing int. A count above 32767 reads as a
    // negative short, for example 0x8000 reads as -32768, and it is rejected here.
    if (count < 0 || (long) count * elementSize > buffer.remaining()) {
      throw new IllegalStateException("Invalid count or length in Bind message: " + count);
    }
  }

  @Override
  public String toString() {
    return ToStringBuilder.describe(this).append("portal", this.portal).toString();
  }
}
