package com.ixdaro.tech.observability.internal.health;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

/** The events a tag acceptor lets through. */
class TagAcceptorTest {

  @Test
  void defaultLevelLowerThanASpecificationStillApplies() {
    // Tag a has its own WARNING threshold, so INFO events tagged a are dropped, while other tags
    // fall back to the INFO default.
    final TagAcceptor acceptor = TagAcceptor.create(Map.of(Set.of("a"), Level.WARNING), Map.of(), Level.INFO);
    assertThat(acceptor.isInterestedIn(Level.INFO, Set.of("b"))).isTrue();
    assertThat(acceptor.isInterestedIn(Level.INFO, Set.of("a"))).isFalse();
  }
}
