package com.ixdaro.activepivot.core.intf.api.experimental.context.filter;

import java.io.Serial;

import lombok.Value;

/**
 * Implementation of {@link ICubeRestriction} for TRUE.
 *
 * <p>This is a singleton.
 */
@Value
public class TrueCubeRestriction implements ICubeRestriction {

  @Serial
  private static final long serialVersionUID = 60100L;

  /** Singleton instance. */
  static final ICubeRestriction TRUE_INSTANCE = new TrueCubeRestriction();

  private TrueCubeRestriction() {
  }

  @Override
  public String toString() {
    return "true";
  }
}
