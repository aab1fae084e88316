/*
 * Negates one wrapped restriction; the constructor rejects a null sub-restriction, and Lombok's
 * @Value derives equality from that single field.
 */
package com.ixdaro.activepivot.core.intf.api.experimental.context.filter;

import com.ixdaro.tech.core.api.annotations.InternalApi;

import java.io.Serial;

import lombok.NonNull;
import lombok.Value;

/** Implementation of {@link ICubeRestriction} for NOT operator. */
@Value
public class NotCubeRestriction implements ICubeRestriction {

  @Serial
  private static final long serialVersionUID = 60100L;

  ICubeRestriction subRestriction;

  @Deprecated(since = "6.1.0", forRemoval = true)
  @InternalApi(since = "6.1.0")
  NotCubeRestriction(@NonNull final ICubeRestriction subRestriction) {
    this.subRestriction = subRestriction;
  }

  @Override
  public String toString() {
    // Prints the wrapped restriction inside braces, so wrapping the TRUE restriction gives
    // NOT{true}.
    return "NOT{" + this.subRestriction + '}';
  }
}
