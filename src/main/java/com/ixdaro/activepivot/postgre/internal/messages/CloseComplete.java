package com.ixdaro.activepivot.postgre.internal.messages;

import java.nio.ByteBuffer;

import lombok.EqualsAndHashCode;

/** Message sent by the server when a close request received is satisfied and closed. */
@EqualsAndHashCode
public class CloseComplete implements IPgServerMessage {

  private static final byte TYPE = (byte) '3';
  private static final int LENGTH = 4;

  /**
   * Built once and shared because the content is constant; callers must not modify the returned
   * array.
   */
  private static final byte[] SERIALIZED_MESSAGE = staticSerialize();

  @Override
  public byte[] serialize() {
    return SERIALIZED_MESSAGE;
  }

  private static byte[] staticSerialize() {
    final ByteBuffer response = ByteBuffer.allocate(IPgMessage.BYTE_LENGTH + LENGTH);
    response.put(TYPE);
    response.putInt(LENGTH);
    return response.array();
  }
}
