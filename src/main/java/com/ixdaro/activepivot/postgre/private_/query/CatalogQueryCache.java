package com.ixdaro.activepivot.postgre.private_.query;

import com.ixdaro.activepivot.sql.internal.BasicPreparedSql;
import com.ixdaro.activepivot.sql.internal.FieldDescription;
import com.ixdaro.activepivot.sql.private_.calcite.CalciteNodeUtil;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.calcite.rel.RelNode;
import org.jspecify.annotations.Nullable;

/** Handles the cache of the results of queries on catalog tables. */
public class CatalogQueryCache {

  /**
   * A cache of the results of SELECT queries on catalog tables as a map from a {@link
   * CatalogCacheKey} to a {@link CachedCatalogQuery}.
   */
  private final ConcurrentMap<CatalogCacheKey, CachedCatalogQuery> cache =
      new ConcurrentHashMap<>();

  /**
   * Checks if a cached result exists for the given query and username, and returns it if present.
   * If no user-specific cached result is found, it checks for a common result that applies to all
   * users.
   *
   * @param cacheKey the cache key of the query to look up, including the user's username
   * @return the cached catalog query if present, or {@code null} if absent
   */
  public @Nullable CachedCatalogQuery get(CatalogCacheKey cacheKey) {
    // A user-specific entry takes precedence over the common entry for the same query string.
    CachedCatalogQuery cachedForUser = cache.get(cacheKey);
    if (cachedForUser != null) {
      return cachedForUser;
    }
    // Fallback to the entry stored under the common user, so a result cached once for a query that
    // touches no user-dependent table serves every user.
    return cache.get(new CatalogCacheKey(cacheKey.query(), CatalogCacheKey.COMMON_TABLE_USER));
  }

  /**
   * Adds the result of a query to the cache.
   *
   * @param cacheKey the key of the query to add to the cache, containing the query string and the
   *     user's username (if applicable)
   * @param cachedValue the cached result of the query to store in the cache
   * @return the cached catalog query that was associated with the key if it already existed or
   *     {@code null} if there was no such cached entry
   */
  public CachedCatalogQuery putIfAbsent(
      CatalogCacheKey cacheKey, CachedCatalogQuery cachedValue) {
    // Atomic: when two sessions compute the same result concurrently, the first stored value wins
    // and the caller can use the returned one instead of its own.
    return cache.putIfAbsent(cacheKey, cachedValue);
  }

  /**
   * Helper method to resolve the appropriate cache key for a given query, taking into account
   * whether it touches user-dependent tables or not.
   *
   * <ul>
   *   <li>If the query does not touch user-dependent tables, the username part of the key is
   *       constant and won't be used to select the query result to return.
   *   <li>If the query touches user-dependent tables, the username is part of the key and will be
   *       used to select the query result to return.
   * </ul>
   */
  public static CatalogCacheKey resolveKey(String query, String username, RelNode plan) {
    // Only queries whose plan touches user-dependent tables get a per-user key; all others share
    // one entry under the common user.
    boolean userDependent = CalciteNodeUtil.touchesUserDependentTable(plan);
    // Keying per user prevents one user's view of user-dependent catalog tables from being
    // returned to another user.
    return new CatalogCacheKey(query, userDependent ? username : CatalogCacheKey.COMMON_TABLE_USER);
  }

  /**
   * Drops every cached result, user-specific and common alike.
   */
  public void clear() {
    cache.clear();
  }

  /**
   * Key used for the {@link #cache} of catalog query results.
   *
   * @param query the SQL query string for which the result is cached.
   * @param user the name of the user for which the result is cached.
   */
  public record CatalogCacheKey(String query, String user) {
    /**
     * An arbitrary common user that is used for a common query result that can be returned
     * regardless of the user.
     */
    public static final String COMMON_TABLE_USER = "";
  }

  /**
   * Value used for the {@link #cache} of catalog query results.
   *
   * @param preparedSql the prepared query for which the result is cached.
   * @param fieldDescriptions The descriptions of the fields of the result.
   * @param rows the rows contained in the result.
   */
  public record CachedCatalogQuery(
      @Nullable BasicPreparedSql preparedSql,
      List<FieldDescription> fieldDescriptions,
      List<Object[]> rows) {

    /**
     * Takes the field descriptions from the prepared SQL, so this form needs a non-null
     * preparedSql even though the record component allows null.
     */
    public CachedCatalogQuery(BasicPreparedSql preparedSql, List<Object[]> rows) {
      this(preparedSql, preparedSql.fieldDescriptions(), rows);
    }
  }
}
