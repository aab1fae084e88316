package com.ixdaro.database.api.settings;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Settings that control the auto-vectorization performed by the discoverer.
 */
@Value
@Builder(toBuilder = true)
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class DiscovererSettings {

  /**
   * By default, auto-vectorization is disabled.
   */
  public static final boolean DEFAULT_USE_AUTO_VECTORIZER = false;

  /**
   * Default tokenizing delimiter choice.
   */
  public static final String DEFAULT_AUTO_VECTORIZER_DELIMITER = "";

  /**
   * Default minimum threshold for the auto-vectorizer.
   */
  public static final int DEFAULT_MIN_THRESHOLD_FOR_AUTO_VECTORIZER = 50;

  /**
   * If vectorization should take place.
   */
  @Builder.Default
  boolean useAutoVectorizer = DEFAULT_USE_AUTO_VECTORIZER;

  /**
   * Vectorization delimiter if any.
   */
  @Builder.Default
  String autoVectorizerDelimiter = DEFAULT_AUTO_VECTORIZER_DELIMITER;

  /**
   * Minimum threshold for the auto-vectorizer.
   */
  @Builder.Default
  int minThresholdForAutoVectorizer = DEFAULT_MIN_THRESHOLD_FOR_AUTO_VECTORIZER;

  /**
   * @return a default {@link DiscovererSettings} using default values.
   */
  public static DiscovererSettings defaults() {
    // With nothing set on the builder, every @Builder.Default applies: auto-vectorization off and
    // a threshold of 50. The constructor is private, so the builder is the only way to build an
    // instance.
    return builder().build();
  }
}
