package com.ixdaro.database.api.query;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/** Util class for stream list requests options, define here default values. */
@ToString
@EqualsAndHashCode
public final class RegistrationOptions {

  /** If {@code false} stream will start from next transition not from current state */
  public static final boolean DEFAULT_SEND_INITIAL_VIEW = true;

  /** If {@code null} data are read in database working branch, if not, as name implies */
  public static final String DEFAULT_BRANCH = null;

  /**
   * If {@code true} registered list stream return dictionized value.
   */
  public static final boolean DEFAULT_DICTIONARIZE_LIST_STREAM = false;

  @Getter private final boolean sendInitialView;
  /**
   * May be null, which is the default and means the working branch.
   */
  @Getter private final String branch;
  @Getter private final boolean dictionarized;

  /**
   * Returns a new instance each call: send the initial view, null branch, plain values.
   */
  public static RegistrationOptions defaults() {
    return RegistrationOptions.builder().build();
  }

  /**
   * Package-private, so callers outside the package build instances through builder() or
   * toBuilder().
   */
  RegistrationOptions(boolean sendInitialView, String branch, boolean dictionarized) {
    this.sendInitialView = sendInitialView;
    this.branch = branch;
    this.dictionarized = dictionarized;
  }

  public static RegistrationOptionsBuilder builder() {
    return new RegistrationOptionsBuilder();
  }

  /**
   * Copies all three options, so a changed copy can be derived without altering this instance,
   * which is immutable.
   */
  public RegistrationOptionsBuilder toBuilder() {
    return new RegistrationOptionsBuilder()
        .sendInitialView(sendInitialView)
        .branch(branch)
        .dictionarized(dictionarized);
  }

  @ToString
  public static final class RegistrationOptionsBuilder {
    /**
     * Fields start at the DEFAULT_ constants, so any option not set on the builder keeps its
     * documented default.
     */
    private boolean sendInitialView = DEFAULT_SEND_INITIAL_VIEW;
    private String branch = DEFAULT_BRANCH;
    private boolean dictionarized = DEFAULT_DICTIONARIZE_LIST_STREAM;

    /**
     * Package-private, so outside the package a builder is obtained through builder() or
     * toBuilder().
     */
    RegistrationOptionsBuilder() {}

    public RegistrationOptions.RegistrationOptionsBuilder sendInitialView(boolean sendInitialView) {
      this.sendInitialView = sendInitialView;
      return this;
    }

    public RegistrationOptions.RegistrationOptionsBuilder branch(String branch) {
      this.branch = branch;
      return this;
    }

    public RegistrationOptions.RegistrationOptionsBuilder dictionarized(boolean dictionarized) {
      this.dictionarized = dictionarized;
      return this;
    }

    public RegistrationOptions build() {
      return new RegistrationOptions(sendInitialView, branch, dictionarized);
    }
  }
}
