package com.ixdaro.database.internal.schema;

/**
 * Extends a database with a schema version.
 *
 */
public interface IDatabaseWithSchemaVersion {

  /** The initial schema version of a database. */
  int INITIAL_SCHEMA_VERSION = 0;

  /**
   * @return The schema version.
   */
  int getSchemaVersion();
}
