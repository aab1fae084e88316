package com.ixdaro.activepivot.core.impl.internal.query.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.database.api.IDatabaseVersion;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;

/**
 * QueryCache implementation.
 */
public class QueryCache extends ConcurrentHashMap<Object, Object>
    implements IQueryCache {

  /** Serial version UID. */
  private static final long serialVersionUID = 60000L;

  /** Sequence numbering the created query caches. */
  private static final AtomicLong SEQUENCE = new AtomicLong(0L);

  /** The epoch corresponding to the pivot. */
  @Getter
  protected final long activePivotEpoch;

  /** The associated database version if any. */
  @Getter
  protected final IDatabaseVersion databaseVersion;

  /** Default constructor. */
  public QueryCache() {
    // Epoch 0, no database version, and a top-level query id of -1.
    this(0, null);
  }

  /**
   * Constructor.
   * @param activePivotEpoch the epoch corresponding to the pivot
   * @param dv the database version, may be {@code null}
   */
  public QueryCache(long activePivotEpoch, IDatabaseVersion dv) {
    this(activePivotEpoch, dv, -1);
  }

  /**
   * Constructor.
   * @param activePivotEpoch the epoch corresponding to the pivot
   * @param dv the database version, may be {@code null}
   * @param topLevelQueryId the queryId of the top level query
   */
  public QueryCache(long activePivotEpoch, IDatabaseVersion dv, long topLevelQueryId) {
    super();
    this.activePivotEpoch = activePivotEpoch;
    this.databaseVersion = dv;
    // Each cache gets a sequence number unique within the JVM, stored as an ordinary map entry
    // with the top-level query id, so clear() or put would also affect these entries.
    this.put("querySequenceNumber", SEQUENCE.getAndIncrement());
    this.put("qfs.topLevelQuery", topLevelQueryId);
  }

  /** Notification of which context this value is for. */
  @Override
  public Class<? extends IContextValue> getContextInterface() {
    return IQueryCache.class;
  }

  /**
   * The clone method: should return the instance itself.
   *
   * @return this
   */
  @Override
  public QueryCache clone() {
    return this;
  }

  /**
   * Tool method: retrieves the database version associated to a query cache in the given context.
   *
   * @param version the active pivot version
   * @return the database version
   */
  public static IDatabaseVersion retrieveDatabaseVersion(final IActivePivotVersion version) {
    return retrieveDatabaseVersion(version.getContext());
  }

  /**
   * Tool method: retrieves the database version associated to a query cache in the given context.
   *
   * @param context the queries context
   * @return the database version
   */
  public static IDatabaseVersion retrieveDatabaseVersion(final IContext context) {
    // Throws when no query cache is in the context, unlike getFromContext, which returns null.
    final IQueryCache cache = context.get(IQueryCache.class);
    if (cache == null) {
      throw new NullPointerException(
          "The query cache is null. You might not be within the scope of a query.");
    }
    return cache.getDatabaseVersion();
  }

  /**
   * Retrieve a possibly null {@link IQueryCache} from the given context.
   *
   * @param context A query context
   * @return The query cache
   */
  public static IQueryCache getFromContext(final IContext context) {
    // A null context gives null instead of throwing.
    return null == context ? null : context.get(IQueryCache.class);
  }
}
