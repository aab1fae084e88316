package com.ixdaro.tech.core.internal.property.impl;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A factory read back from its serialized form still hands out enrichers. */
class MappedTupleFactoryTest {

  @Test
  void deserializedFactoryGivesAnEnricher() throws Exception {
    // Round trip through Java serialization in memory.
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(new MappedTupleFactory("a", "b"));
    }
    final MappedTupleFactory copy;
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      copy = (MappedTupleFactory) in.readObject();
    }
    // Enrichers still work after the round trip, so the factory keeps what it needs across
    // deserialization.
    assertThat(copy.getEnricher(List.of("c")).getEnrichmentKeys()).containsExactly("c");
  }
}
