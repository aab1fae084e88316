/*
 * Decodes a client Close payload into a one-byte target kind followed by the name of the statement
 * or portal to close, read with IPgClientMessage.readString.
 */
package com.ixdaro.activepivot.postgre.internal.messages;

import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.nio.ByteBuffer;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** Message sent by the client to close an open statement or portal. */
@RequiredArgsConstructor
public final class Close implements IPgClientMessage {

  /* default */ static final byte TYPE = (byte) 'C';

  @Getter private final byte descriptionType;
  @Getter private final String name;

  /* default */ static Close fromPayload(byte[] payload) {
    final ByteBuffer buffer = ByteBuffer.wrap(payload);
    // The kind byte is stored as read, without checking its value.
    final byte descriptionType = buffer.get();
    final String name = IPgClientMessage.readString(buffer);
    return new Close(descriptionType, name);
  }

  @Override
  public String toString() {
    return ToStringBuilder.describe(this)
        .append("type", this.descriptionType)
        .append("name", this.name)
        .toString();
  }
}
