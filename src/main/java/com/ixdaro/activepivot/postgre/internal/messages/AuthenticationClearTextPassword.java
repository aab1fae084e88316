package com.ixdaro.activepivot.postgre.internal.messages;

import java.nio.ByteBuffer;

import lombok.EqualsAndHashCode;

/**
 * Message specific to server-side flow to ask for a password for authentication. The password is
 * transmitted as clear-text.
 */
@EqualsAndHashCode
public class AuthenticationClearTextPassword implements IPgServerMessage {

  private static final byte TYPE = (byte) 'R';
  private static final int LENGTH = 8;
  private static final int CLEAR_TEXT_PASSWORD = 3;

  @Override
  public byte[] serialize() {
    // The length field counts itself and the payload but not the type byte, so the buffer is one
    // byte longer than LENGTH.
    ByteBuffer response = ByteBuffer.allocate(IPgMessage.BYTE_LENGTH + LENGTH);
    response.put(TYPE);
    response.putInt(LENGTH);
    // The authentication code that asks the client for a clear-text password; AuthenticationOk
    // shares the same type byte and differs only in this value.
    response.putInt(CLEAR_TEXT_PASSWORD);
    return response.array();
  }
}
