package com.ixdaro.activepivot.core.intf.api.description.builder;

/**
 * Builder of range sharing configuration.
 *
 * @param <BuilderT> the type to be built
 */
public interface ICanChangeRangeSharing<BuilderT> extends ICanHaveProperty<BuilderT> {

  /**
   * Disable range sharing.
   *
   * @return the original builder with range sharing disabled
   */
  default BuilderT withoutRangeSharing() {
    // A capacity of 0 disables sharing, stored as rangeSharing="0".
    return withRangeSharing(0);
  }

  /**
   * Enable range sharing with the default maximum capacity value (1 million of different ranges).
   *
   * @return the original builder with range sharing enabled with the given capacity
   */
  default BuilderT withRangeSharing() {
    // The default capacity is one million distinct ranges.
    return withRangeSharing(1_000_000);
  }

  /**
   * Enable range sharing with the given maximum capacity.
   *
   * @param sharingCapacity the maximum number of different ranges for one attribute before falling
   *                        apart from range sharing
   * @return the original builder with range sharing enabled with the given capacity
   */
  default BuilderT withRangeSharing(int sharingCapacity) {
    // The capacity is stored as text, for example 500 becomes rangeSharing="500". Negative values
    // are not checked here.
    return withProperty("rangeSharing", Integer.toString(sharingCapacity));
  }
}
