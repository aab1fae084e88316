package com.ixdaro.activepivot.postgre.internal.catalog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** Utility class to know what OIDs an object has */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class OidManager {

  /** Source of the OIDs dynamically assigned to objects without a predefined OID. */
  private static final AtomicInteger OID_GENERATOR = new AtomicInteger(100_000);

  /**
   * Maps each object, keyed by its type and name, to its OID; entries are never removed, so an
   * object keeps the same OID for the life of the JVM.
   */
  private static final Map<ObjectIdentifier, Integer> OBJECT_OIDS = new ConcurrentHashMap<>();

  // Predefined OIDs for objects that are not dynamically assigned
  static {
    // These entries are put before any lookup can run, so computeIfAbsent never hands a generated
    // OID to these catalog objects.
    OBJECT_OIDS.put(
        new ObjectIdentifier(
            ObjectType.TABLE, new TableIdentifier("pg_catalog", "pg_attribute")),
        1249);
    OBJECT_OIDS.put(
        new ObjectIdentifier(ObjectType.TABLE, new TableIdentifier("pg_catalog", "pg_class")), 1259);
    OBJECT_OIDS.put(
        new ObjectIdentifier(ObjectType.TABLE, new TableIdentifier("pg_catalog", "pg_type")), 1247);
    OBJECT_OIDS.put(new ObjectIdentifier(ObjectType.NAMESPACE, "pg_catalog"), 11);
  }

  /**
   * Record equality on schema and table means the same pair always resolves to the same OID,
   * whichever caller builds it.
   */
  private record TableIdentifier(String schema, String table) {}

  /**
   * The object type is part of the key, so a role and a namespace with the same name still get
   * different OIDs.
   */
  private record ObjectIdentifier(ObjectType objectType, Object objectName) {}

  private enum ObjectType {
    DATABASE,
    NAMESPACE,
    ROLE,
    TABLE,
    PROC
  }

  /**
   * Get the Object ID (OID) of a table from a schema. If the OID doesn't exist yet, an OID will be
   * dynamically assigned
   *
   * @param schema the name of the schema which contains the table
   * @param table the name of the table
   * @return its OID
   */
  public static synchronized int getTableOid(final String schema, final String table) {
    final TableIdentifier tableIdentifier = new TableIdentifier(schema, table);
    final ObjectIdentifier objectIdentifier = new ObjectIdentifier(ObjectType.TABLE, tableIdentifier);
    return getOid(objectIdentifier);
  }

  /**
   * Get the Object ID (OID) of a database. If the OID doesn't exist, an OID will be assigned. It
   * is used only to identify the default database (named atoti)
   *
   * @param database the name of the database
   * @return its OID
   */
  public static synchronized int getDatabaseOid(final String database) {
    // With a single database this yields one dynamic OID, fixed after the first call.
    final ObjectIdentifier objectIdentifier = new ObjectIdentifier(ObjectType.DATABASE, database);
    return getOid(objectIdentifier);
  }

  /**
   * Get the Object ID (OID) of a namespace. If the OID doesn't exist yet, an OID will be
   * dynamically assigned
   *
   * @param namespace the name of the namespace
   * @return its OID
   */
  public static synchronized int getNamespaceOid(final String namespace) {
    final ObjectIdentifier objectIdentifier = new ObjectIdentifier(ObjectType.NAMESPACE, namespace);
    return getOid(objectIdentifier);
  }

  /**
   * Get the Object ID (OID) of a role. If the OID doesn't exist, a dynamic OID will be assigned
   *
   * @param roleName the name of the role
   * @return its OID
   */
  public static synchronized int getRoleOid(final String roleName) {
    final ObjectIdentifier objectIdentifier = new ObjectIdentifier(ObjectType.ROLE, roleName);
    return getOid(objectIdentifier);
  }

  /**
   * Get the Object ID (OID) of a proc. If the OID doesn't exist, a dynamic OID will be assigned
   *
   * @param roleName the name of the proc
   * @return its OID
   */
  public static synchronized int getProcOid(final String roleName) {
    // Proc OIDs are keyed by name alone, so two procs with the same name share one OID.
    final ObjectIdentifier objectIdentifier = new ObjectIdentifier(ObjectType.PROC, roleName);
    return getOid(objectIdentifier);
  }

  /**
   * computeIfAbsent only draws a new number for an unseen key, so repeated calls return the same
   * OID and no number is consumed twice.
   */
  private static synchronized int getOid(final ObjectIdentifier objectIdentifier) {
    return OBJECT_OIDS.computeIfAbsent(objectIdentifier, identifier -> OID_GENERATOR.getAndIncrement()).intValue();
  }

}
