package com.ixdaro.tech.core.internal.time.impl;

import com.ixdaro.tech.core.api.time.ITimestamp;
import java.util.Date;

/** Mutable {@link ITimestamp}, created at the current time and set afterwards. */
public class Timestamp implements ITimestamp {

  private static final long serialVersionUID = 60_000L;

  /** The time of this timestamp, in milliseconds since the epoch. */
  protected volatile long time;

  /** Creates a timestamp at the current time. */
  public Timestamp() {
    // Reads the system clock directly at creation; setDate replaces the time afterwards.
    this.time = System.currentTimeMillis();
  }

  @Override
  public long getTime() {
    return this.time;
  }

  @Override
  public Date getDate() {
    return new Date(this.time);
  }

  /**
   * Sets the time of this timestamp.
   *
   * @param date the new time
   */
  public void setDate(final Date date) {
    // Only the milliseconds of the date are kept, not the Date itself. A null date throws
    // NullPointerException.
    this.time = date.getTime();
  }

  @Override
  public int compareTo(final ITimestamp other) {
    return Long.compare(this.time, other.getTime());
  }

  @Override
  public int hashCode() {
    return Long.hashCode(this.time);
  }

  @Override
  public boolean equals(final Object obj) {
    // Only the millisecond value is compared, matching hashCode. An object that is not a Timestamp
    // is never equal.
    return obj instanceof Timestamp other && other.time == this.time;
  }

  @Override
  public String toString() {
    // Written as an ISO-8601 instant in UTC. For example, time 0 gives 1970-01-01T00:00:00Z.
    return getDate().toInstant().toString();
  }
}
