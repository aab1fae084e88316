/*
 * Serializes the server message that ends authentication successfully: a type byte, a length of 8
 * that covers the length field and the status, and then status code zero.
 */
package com.ixdaro.activepivot.postgre.internal.messages;

import java.nio.ByteBuffer;

import lombok.EqualsAndHashCode;

/** Message marking the end of the authentication flow. */
@EqualsAndHashCode
public class AuthenticationOk implements IPgServerMessage {
  private static final byte TYPE = (byte) 'R';
  private static final int LENGTH = 8;
  private static final int SUCCESS = 0;

  @Override
  public byte[] serialize() {
    ByteBuffer response = ByteBuffer.allocate(IPgMessage.BYTE_LENGTH + LENGTH);
    response.put(TYPE);
    response.putInt(LENGTH);
    response.putInt(SUCCESS);
    return response.array();
  }
}
