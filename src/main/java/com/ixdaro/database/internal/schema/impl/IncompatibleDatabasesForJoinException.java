/*
 * Runtime exception whose message names both tables and the ids of their databases, for a join
 * between tables that are in different databases.
 */
package com.ixdaro.database.internal.schema.impl;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

public class IncompatibleDatabasesForJoinException extends IxdaRoRuntimeException {
    private static final String TEMPLATE = "Cannot join table %s in database %s to table %s in database %s because they don't belong to the same database";

    public IncompatibleDatabasesForJoinException(String sourceTableName, DatabaseId sourceDatabase, String targetTableName, DatabaseId targetDatabase) {
        // The four placeholders are filled in order: source table, source database id, target
        // table, target database id.
        super(String.format(
                TEMPLATE,
                sourceTableName,
                sourceDatabase.getId(),
                targetTableName,
                targetDatabase.getId()));
    }
}
