package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.IBucketer;

import java.io.Serializable;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Contains a list of buckets that know each other. Has the responsibility to compute the higher time
 * limit of the bucket they represent.
 *
 */
public abstract class ATimeBucketer implements IBucketer<Long> {

  /** UID. */
  private static final long serialVersionUID = -3930285636927505852L;

  /** Ordered buckets; */
  protected final List<Object> buckets;

  /** The {@link TimeBucket} registered under each bucket name. */
  protected final Map<Object, TimeBucket> index;

  /** Constructor. */
  protected ATimeBucketer() {
    this.index = new LinkedHashMap<>();
    this.buckets = new ArrayList<>();
  }

  /**
   * Registers a {@link TimeBucket} under the given name. The name is added to the {@link #buckets}
   * only if no {@link TimeBucket} was registered under it already.
   *
   * @param name The name of the {@link TimeBucket}
   * @param unit The unit of the bucket
   * @param count The multiplier of the unit
   */
  public void createBucket(final Object name, final ChronoUnit unit, final int count) {
    // Registering an existing name replaces its bucket but keeps its original position in the
    // ordered list, so names never appear twice.
    final TimeBucket previous = this.index.put(name, new TimeBucket(unit, count));

    if (previous == null) {
      this.buckets.add(name);
    }
  }

  /**
   * The live internal list is returned, so callers see later registrations.
   */
  @Override
  public List<?> getAllBuckets() {
    return this.buckets;
  }

  @Override
  public NavigableMap<Long, Object> createBucketMap(Long timeReference) {
    return createBucketMap(timeReference, buckets);
  }

  /**
   * Iterates from the last selected bucket to the first; when two buckets share a boundary, the
   * earlier bucket in the selection overwrites the later one and wins.
   */
  @Override
  public NavigableMap<Long, Object> createBucketMap(Long timeReference, List<Object> bucketSelection) {
    final NavigableMap<Long, Object> map = new TreeMap<>();
    for (int m = bucketSelection.size() - 1; m >= 0; --m) {
      final Object bucket = bucketSelection.get(m);
      // Keys are boundaries in epoch milliseconds, so the map is ordered by boundary rather than
      // by selection order.
      final long boundary = getBoundary(timeReference, bucket);
      map.put(boundary, bucket);
    }
    return map;
  }

  /**
   * Returns the boundary of the responding bucket.
   *
   * @param reference The reference date.
   * @param bucket The name of the bucket.
   * @return The boundary of the responding bucket.
   */
  public long getBoundary(final Long reference, final Object bucket) {
    final TimeBucket tb = this.index.get(bucket);
    // An unknown bucket name is rejected rather than mapped to a default boundary.
    if (tb == null) {
      throw new IllegalArgumentException(
          "Bucket " + bucket + " is not supported. List of buckets: " + this.buckets);

    } else {
      return tb.getBoundary(reference);
    }
  }

  /**
   * Returns the boundary of the responding inverted bucket.
   *
   * @param reference The reference date.
   * @param bucket The name of the bucket.
   * @return The boundary of the responding inverted bucket.
   */
  public long getInvertedBoundary(final Long reference, final Object bucket) {
    final TimeBucket tb = this.index.get(bucket);
    if (tb == null) {
      throw new IllegalArgumentException(
          "Bucket " + bucket + " is not supported. List of buckets: " + this.buckets);

    } else {
      return tb.getInvertedBoundary(reference);
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{ " + "index=" + this.index + '}';
  }

  /**
   * Memorizes a {@link ChronoUnit} and a quantifier {@link #count} to later compute the boundary of
   * a bucket.
   *
   */
  public static class TimeBucket implements Serializable {

    /** UID. */
    private static final long serialVersionUID = 2538105091339831440L;

    /** Time unit. */
    protected final ChronoUnit unit;

    /** How many units are in this bucket. */
    protected final int count;

    /**
     * Constructor.
     *
     * @param unit see {@link #unit}
     * @param count see {@link #count}
     */
    public TimeBucket(final ChronoUnit unit, final int count) {
      super();
      this.unit = unit;
      this.count = count;
    }

    /**
     * Returns the reference date, in epoch milliseconds, moved forward by the duration of this
     * bucket (computed in UTC), or {@link Long#MAX_VALUE} for a {@link ChronoUnit#FOREVER} bucket.
     *
     * @param reference The reference date.
     * @return The time after which the data is not anymore in this bucket.
     */
    public long getBoundary(final long reference) {
      // Computed in UTC so that month and year units add calendar lengths independent of the
      // server time zone; for example reference 0 plus 1 MONTHS gives 2678400000 (31 days).
      final ZonedDateTime ref = Instant.ofEpochMilli(reference).atZone(ZoneOffset.UTC);
      // FOREVER is special-cased to Long.MAX_VALUE because adding it to a date throws.
      return (this.unit == ChronoUnit.FOREVER)
          ? Long.MAX_VALUE
          : ref.plus(this.count, this.unit).toInstant().toEpochMilli();
    }

    /**
     * Returns the reference date, in epoch milliseconds, moved backward by the duration of this
     * bucket (computed in UTC), or 0 for a {@link ChronoUnit#FOREVER} bucket.
     *
     * @param reference The reference date.
     * @return The time before which the data is not anymore in this inverted bucket.
     */
    public long getInvertedBoundary(final long reference) {
      final ZonedDateTime ref = Instant.ofEpochMilli(reference).atZone(ZoneOffset.UTC);
      // FOREVER is special-cased to 0 because subtracting it from a date throws.
      return (this.unit == ChronoUnit.FOREVER)
          ? 0L
          : ref.minus(this.count, this.unit).toInstant().toEpochMilli();
    }

    /** @see java.lang.Object#toString() */
    @Override
    public String toString() {
      return getClass().getSimpleName() + " of " + this.count + ' ' + this.unit;
    }
  }
}
