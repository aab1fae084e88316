/*
 * Hands out integer OIDs for catalog objects, keyed by the object's kind and its name. A static
 * block seeds a few fixed OIDs. Every other object gets the next value of a shared counter the
 * first time it is asked for, and later calls return that same value. All public lookups build an
 * identifier and go through getOid. They synchronize on the class, so the map and the counter
 * change together under one lock.
 */
package com.ixdaro.activepivot.postgre.internal.catalog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Assigns OIDs to catalog objects. A few well-known objects have fixed OIDs, the others get an OID
 * generated on first use, starting at 100000.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class OidManager {

  /**
   * Source of generated OIDs. It only moves forward, and values are never reused or released while
   * the process runs.
   */
  private static final AtomicInteger OID_GENERATOR = new AtomicInteger(100000);
  /**
   * Kind plus name to OID. An entry is added once and never replaced.
   */
  private static final Map<ObjectIdentifier, Integer> OBJECT_OIDS;

  private enum ObjectType {
    DATABASE,
    NAMESPACE,
    ROLE,
    TABLE,
    PROC
  }

  /**
   * Tables are keyed by schema and name together, so the same table name in two schemas gets two
   * different OIDs.
   */
  private record TableIdentifier(String schema, String table) {}

  /**
   * Record equality compares both components, so the kind keeps equal names apart: "atoti" as a
   * namespace and "atoti" as a database get distinct OIDs.
   */
  private record ObjectIdentifier(ObjectType objectType, Object objectName) {}

  static {
    // The fixed entries go in before any lookup can run, so getTableOid("pg_catalog", "pg_class")
    // returns 1259 and never draws from the counter.
    OBJECT_OIDS = new ConcurrentHashMap<>();
    OBJECT_OIDS.put(
        new ObjectIdentifier(
            ObjectType.TABLE, new TableIdentifier("pg_catalog", PgAttributeTable.NAME)),
        1249);
    OBJECT_OIDS.put(
        new ObjectIdentifier(ObjectType.TABLE, new TableIdentifier("pg_catalog", PgClassTable.NAME)),
        1259);
    OBJECT_OIDS.put(
        new ObjectIdentifier(ObjectType.TABLE, new TableIdentifier("pg_catalog", "pg_type")),
        1247);
    OBJECT_OIDS.put(
        new ObjectIdentifier(ObjectType.NAMESPACE, PgCatalog.CATALOG),
        11);
  }

  public static synchronized int getTableOid(final String schema, final String table) {
    final TableIdentifier tableIdentifier = new TableIdentifier(schema, table);
    final ObjectIdentifier objectIdentifier = new ObjectIdentifier(ObjectType.TABLE, tableIdentifier);

    return getOid(objectIdentifier);
  }

  public static synchronized int getDatabaseOid(final String database) {
    final ObjectIdentifier objectIdentifier = new ObjectIdentifier(ObjectType.DATABASE, database);
    return getOid(objectIdentifier);
  }

  public static synchronized int getNamespaceOid(final String namespace) {
    final ObjectIdentifier objectIdentifier = new ObjectIdentifier(ObjectType.NAMESPACE, namespace);
    return getOid(objectIdentifier);
  }

  public static synchronized int getRoleOid(final String roleName) {
    final ObjectIdentifier objectIdentifier = new ObjectIdentifier(ObjectType.ROLE, roleName);
    return getOid(objectIdentifier);
  }

  public static synchronized int getProcOid(final String roleName) {
    final ObjectIdentifier objectIdentifier = new ObjectIdentifier(ObjectType.PROC, roleName);
    return getOid(objectIdentifier);
  }

  /**
   * computeIfAbsent calls the counter only for a key that is not yet present. Example: a new
   * namespace followed by a new table, with nothing generated before them, get 100000 and 100001,
   * and asking again for either returns the same value.
   */
  private static synchronized int getOid(final ObjectIdentifier objectIdentifier) {
    return OBJECT_OIDS.computeIfAbsent(objectIdentifier, k -> OID_GENERATOR.getAndIncrement());
  }
}
