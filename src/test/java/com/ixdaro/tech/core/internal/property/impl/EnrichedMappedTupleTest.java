package com.ixdaro.tech.core.internal.property.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.tech.core.api.property.IMappedTuple;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** An enriched tuple and a plain tuple with the same values are equal and hash alike. */
class EnrichedMappedTupleTest {

  @Test
  void enrichedTupleIsFoundThroughItsShallowCopy() {
    final MappedTupleFactory factory = new MappedTupleFactory("a", "b");
    // Tuple (a=1, b=2) enriched with c=3.
    final IMappedTuple enriched = factory.getEnricher(List.of("c")).enrich(factory.create(1, 2), 3);
    // The set holds only the copy, so finding the enriched tuple needs equal hash codes as well as
    // equals.
    final Set<IMappedTuple> set = new HashSet<>(Set.of(enriched.shallowCopy()));
    assertThat(enriched).isEqualTo(enriched.shallowCopy());
    assertThat(set.contains(enriched)).isTrue();
  }
}
