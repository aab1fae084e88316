/*
 * Decodes a client Describe payload into a one-byte target kind and a name read with
 * IPgClientMessage.readString. The pair identifies the statement or portal whose description is
 * requested.
 */
package com.ixdaro.activepivot.postgre.internal.messages;

import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.nio.ByteBuffer;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** Message sent by the client, used to give information about a portal or a statement. */
@RequiredArgsConstructor
public final class Describe implements IPgClientMessage {
  /* default */ static final byte TYPE = (byte) 'D';

  /**
   * Selects whether name refers to a prepared statement or to a portal; the byte is kept as read.
   */
  @Getter private final byte descriptionType;
  @Getter private final String name;

  /* default */ static Describe fromPayload(byte[] payload) {
    final ByteBuffer buffer = ByteBuffer.wrap(payload);
    final byte descriptionType = buffer.get();
    final String name = IPgClientMessage.readString(buffer);
    return new Describe(descriptionType, name);
  }

  @Override
  public String toString() {
    return ToStringBuilder.describe(this)
        .append("type", this.descriptionType)
        .append("name", this.name)
        .toString();
  }
}
