package com.ixdaro.tech.core.internal.log;

import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * This class is used to collect timing of operations on different objects. Collected timings can be
 * filtered out depending on {@link QueryCategory}. So collecting timing can be enabled or disabled
 * for certain category of objects. By using this class {@link IQueryTimingHandler} can register
 * itself in order to handle collected timing. By default, {@link QueryTimingLogger} is registered.
 *
 * @see IQueryTimingHandler
 * @see IQueryTiming
 */
public class QueryTimingCollector {

  /**
   * Copy-on-write so that collectTiming can iterate while handlers are added or cleared from other
   * threads, with no lock and no ConcurrentModificationException.
   */
  protected static final List<IQueryTimingHandler> HANDLERS = new CopyOnWriteArrayList<>();

  /** Possible categories of objects whose querying time can be collected. */
  public enum CollectibleQueryType {
    ALL,
    DATASTORE,
    PIVOT,
    PIVOT_AD_HOC,
    PIVOT_CONTINUOUS,
    NONE
  }

  /** Type of query that can be sent to a datastore or a pivot. */
  public enum QueryCategory {
    DATASTORE,
    PIVOT_AD_HOC,
    PIVOT_CONTINUOUS
  }

  public static final CollectibleQueryType DEFAULT_COLLECTIBLE_QUERY_TYPE =
      CollectibleQueryType.NONE;

  /**
   * Category of objects whose querying time can be logged. Initialized from the properties, or to
   * the default if the property is missing or invalid.
   */
  protected static volatile CollectibleQueryType COLLECTIBLE_QUERY_TYPE;

  static {
    // Collectible query type initialization from the property registry
    final String queryTypeString =
        PropertyRegistry.getString(IxdaRoProperty.COLLECTIBLE_QUERY_TYPE_OPTION_PROPERTY);
    if (null != queryTypeString) {
      try {
        // Matching ignores case, so "pivot" selects PIVOT; any name outside the enum falls back to
        // NONE below instead of failing class initialization.
        COLLECTIBLE_QUERY_TYPE = CollectibleQueryType.valueOf(queryTypeString.toUpperCase());
      } catch (final IllegalArgumentException e) {
        COLLECTIBLE_QUERY_TYPE = DEFAULT_COLLECTIBLE_QUERY_TYPE;
      }
    } else {
      COLLECTIBLE_QUERY_TYPE = DEFAULT_COLLECTIBLE_QUERY_TYPE;
    }
    // Runs after COLLECTIBLE_QUERY_TYPE is set, so the default logger is present from the moment
    // the class loads; clear() removes it as well.
    addHandler(QueryTimingLogger.INSTANCE);
  }

  private QueryTimingCollector() {}

  /**
   * Add the given handler. This handler will be notified as soon as timing is collected.
   *
   * @param handler The handler.
   */
  public static void addHandler(final IQueryTimingHandler handler) {
    // Duplicates are not filtered: a handler added twice is notified twice per timing.
    HANDLERS.add(handler);
  }

  /** Clear all handlers. No more timing will be handled. */
  public static void clear() {
    HANDLERS.clear();
  }

  /**
   * Collect the timings provided by {@code timingSupplier} according to {@code queryCategory} and
   * current collectible query type.
   *
   * @param queryCategory The query type.
   * @param timingSupplier The supplier of {@link IQueryTiming}.
   */
  public static void collectTiming(
      final QueryCategory queryCategory, final Supplier<IQueryTiming> timingSupplier) {
    // The supplier is only invoked when the category passes the filter, so building the timing
    // costs nothing while collection is off. With no handlers, a passing timing is still built and
    // then dropped.
    if (canCollectTiming(queryCategory)) {
      // One timing instance is shared by all handlers, so a handler that mutates it affects the
      // ones after it.
      final IQueryTiming timing = timingSupplier.get();

      for (final IQueryTimingHandler handler : HANDLERS) {
        handler.handleTiming(timing);
      }
    }
  }

  /**
   * Check if collecting timing of queries according to {@code queryType} is allowed.
   *
   * @param queryCategory The query type.
   * @return {@code true} if collecting timing of queries according to {@code queryType} is allowed.
   *     {@code false} otherwise.
   */
  public static boolean canCollectTiming(final QueryCategory queryCategory) {
    // A null COLLECTIBLE_QUERY_TYPE, possible through setCollectibleQueryType(null), makes this
    // switch throw NullPointerException.
    switch (COLLECTIBLE_QUERY_TYPE) {
      case DATASTORE:
        return queryCategory == QueryCategory.DATASTORE;
      case PIVOT:
        // PIVOT accepts both pivot categories, for example PIVOT_AD_HOC and PIVOT_CONTINUOUS, but
        // never DATASTORE.
        return queryCategory == QueryCategory.PIVOT_CONTINUOUS
            || queryCategory == QueryCategory.PIVOT_AD_HOC;
      case PIVOT_AD_HOC:
        return queryCategory == QueryCategory.PIVOT_AD_HOC;
      case PIVOT_CONTINUOUS:
        return queryCategory == QueryCategory.PIVOT_CONTINUOUS;
      case NONE:
        return false;
      case ALL:
      default:
        return true;
    }
  }

  /**
   * Check if collecting timing of queries is enabled at all (for any query type) according to the
   * current collectible query type.
   *
   * @return {@code true} if collecting timing of queries is enabled at all. {@code false}
   *     otherwise.
   */
  public static boolean isQueryTimingCollectingEnabled() {
    return COLLECTIBLE_QUERY_TYPE != CollectibleQueryType.NONE;
  }

  /**
   * Set category of objects whose querying time can be logged.
   *
   * @param collectible Category of objects whose querying time can be logged.
   */
  public static void setCollectibleQueryType(final CollectibleQueryType collectible) {
    // Volatile write, so the new filter is seen by the next canCollectTiming call on any thread.
    COLLECTIBLE_QUERY_TYPE = collectible;
  }
}
