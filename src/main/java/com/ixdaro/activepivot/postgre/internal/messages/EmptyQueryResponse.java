package com.ixdaro.activepivot.postgre.internal.messages;

import java.nio.ByteBuffer;

import lombok.EqualsAndHashCode;

/** Empty message sent back to the client when a query is sent empty. */
@EqualsAndHashCode
public class EmptyQueryResponse implements IPgServerMessage {

  private static final byte TYPE = (byte) 'I';
  private static final int LENGTH = 4;

  @Override
  public byte[] serialize() {
    // The message has no body: one type byte followed by a length of four that counts only itself.
    final ByteBuffer response = ByteBuffer.allocate(IPgMessage.BYTE_LENGTH + LENGTH);
    response.put(TYPE);
    response.putInt(LENGTH);
    return response.array();
  }
}
