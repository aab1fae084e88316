package com.ixdaro.activepivot.postgre.internal.messages;

import java.nio.ByteBuffer;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** Message sent by the client to cancel any ongoing query. */
@RequiredArgsConstructor
public final class CancelRequest implements IPgClientMessage {

  /* default */ static final int TYPE = 80877102;

  @Getter private final int processId;
  @Getter private final int secretKey;

  /* default */ static CancelRequest fromPayload(byte[] payload) {
    // Reads the process id then the secret key, the same order BackendKeyData writes them.
    final ByteBuffer buffer = ByteBuffer.wrap(payload);
    return new CancelRequest(buffer.getInt(), buffer.getInt());
  }
}
