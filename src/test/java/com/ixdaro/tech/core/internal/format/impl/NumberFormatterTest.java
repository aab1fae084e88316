package com.ixdaro.tech.core.internal.format.impl;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/** The texts given by the number formatter. */
class NumberFormatterTest {

  @Test
  void trailingGroupingCommasRescaleInEveryLocale() {
    // The pattern is read non-localized: a trailing comma divides by 1000 even where the locale
    // groups digits with a dot.
    assertThat(new NumberFormatter(Locale.GERMANY, "#,##0,").format(1234567d)).isEqualTo("1.235");
  }
}
