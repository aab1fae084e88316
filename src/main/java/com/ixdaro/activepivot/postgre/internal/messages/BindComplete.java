package com.ixdaro.activepivot.postgre.internal.messages;

import java.nio.ByteBuffer;

import lombok.EqualsAndHashCode;

/**
 * Message sent by the server when any of the portals the client wants to have merged with a
 * statement are complete.
 */
@EqualsAndHashCode
public class BindComplete implements IPgServerMessage {

  private static final byte TYPE = (byte) '2';
  private static final int LENGTH = 4;

  /**
   * Built once and shared, because the message never varies; callers must not modify the returned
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
