package com.ixdaro.tech.chunks.api.table;

/**
 * Interface giving writing capabilities to the associated {@link ITable}.
 */
public non-sealed interface IWritableTable extends ITable, ITableWriter { }
