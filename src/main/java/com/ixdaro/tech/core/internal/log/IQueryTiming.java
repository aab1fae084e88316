package com.ixdaro.tech.core.internal.log;

/** Contains query timing details. */
public interface IQueryTiming {
  /**
   * The type of query being executed.
   *
   * @return the string describing the query type
   */
  public String getType();

  /**
   * The type is mutable, so whoever handles the timing may overwrite the value getType() returns.
   */
  public void setType(String type);

  /**
   * Whether the query is a real-time one.
   *
   * @return whether this query is real-time
   */
  public boolean isRealtime();
}
