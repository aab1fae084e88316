package com.ixdaro.activepivot.postgre.internal.messages;

import com.ixdaro.activepivot.postgre.internal.SessionContext;

import java.nio.ByteBuffer;

/**
 * Message sent by the server when a new session has been established, containing a key to cancel
 * the session's queries if needed.
 */
public class BackendKeyData implements IPgServerMessage {

  private final int processId;
  private final int secretKey;

  private static final byte TYPE = (byte) 'K';
  private static final int LENGTH = 12;

  public BackendKeyData(SessionContext sessionContext) {
    this.processId = sessionContext.getId();
    this.secretKey = sessionContext.getSecretKey();
  }

  @Override
  public byte[] serialize() {
    // One type byte plus twelve counted bytes: the length field, the process id and the secret
    // key.
    ByteBuffer response = ByteBuffer.allocate(IPgMessage.BYTE_LENGTH + LENGTH);
    response.put(TYPE);
    response.putInt(LENGTH);
    // A later CancelRequest must echo this pair exactly to match the session.
    response.putInt(this.processId);
    response.putInt(this.secretKey);
    return response.array();
  }
}
