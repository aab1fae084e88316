package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy;

import java.io.Serializable;
import java.util.List;
import java.util.NavigableMap;

/**
 * Interface of a bucketer. A bucketer provides the method {@link #createBucketMap(Comparable)} for
 * creating a bucket maps with buckets accepting and rejecting members, and generates a label for
 * each bucket.
 *
 * @param <B> The type of the buckets (must match the type of the bucket criterion size)
 */
public interface IBucketer<B extends Comparable<B>> extends Serializable {

  /**
   * @return the list of all buckets maintained by this bucketer
   */
  List<?> getAllBuckets();

  /**
   * Create a bucket map. It assigns labels identifying each bucket.
   *
   * @param bitBucketSize size (integer) of each bucket; miss bucket has is the token whose bit
   *     size is the same as the bucket size, preceded by one 1-bit, for example, if {@code
   *     bucketSize == 2}, miss bucket has discriminator {@code 0b111}. hit buckets have
   *     discriminators of the form
   *     <pre>
   * 0b1000  is bucket: 00,
   * 0b1001  is bucket: 01,
   * 0b1010  is bucket: 10,
   * 0b1011  is bucket: 11.
   * </pre>
   *     <p>Using such a discriminator structure enables the safe comparison between
   *     lexicographically sorted buckets and simply touple discriminated objects, e.g. for
   *     bucketting over {@code int}, a {@code Byte} label will be associated with discriminated
   *     {@code int} values, {@code byte b} being discriminated as:
   *     <br>
   *     {@code (byte) 0b1000_0000 | b}.
   * @return a new bucket map
   */
  NavigableMap<B, Object> createBucketMap(final B bitBucketSize);

  /**
   * Create a bucket map. It assigns labels identifying each bucket.
   *
   * @param bitBucketSize size (integer) of each bucket; miss bucket has is the token whose bit
   *     size is the same as the bucket size, preceded by one 1-bit, for example, if {@code
   *     bucketSize == 2}, miss bucket has discriminator {@code 0b111}. hit buckets have
   *     discriminators of the form
   *     <pre>
   * 0b1000  is bucket: 00,
   * 0b1001  is bucket: 01,
   * 0b1010  is bucket: 10,
   * 0b1011  is bucket: 11.
   * </pre>
   *     <p>Using such a discriminator structure enables the safe comparison between
   *     lexicographically sorted buckets and simply touple discriminated objects, e.g. for
   *     bucketting over {@code int}, a {@code Byte} label will be associated with discriminated
   *     {@code int} values, {@code byte b} being discriminated as:
   *     <br>
   *     {@code (byte) 0b1000_0000 | b}.
   * @param existingBucketLabels List of existing labels for the buckets. The i_th bucket label is
   *     the i_th element of the list. It is null if at then end of the list.
   * @return a new bucket map
   */
  NavigableMap<B, Object> createBucketMap(
      final B bitBucketSize, final List<Object> existingBucketLabels);
}
