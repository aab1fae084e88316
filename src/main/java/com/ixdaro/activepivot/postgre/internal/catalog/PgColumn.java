package com.ixdaro.activepivot.postgre.internal.catalog;

import com.ixdaro.activepivot.postgre.internal.types.IPgDataType;

/**
 * A column of a catalog table. Given that all catalog tables are static (i.e. fixed columns), we
 * can give them a name.
 *
 * @param columnName the name of the column
 * @param pgDataType the data type of the column
 */
public record PgColumn(String columnName, IPgDataType pgDataType) {}
