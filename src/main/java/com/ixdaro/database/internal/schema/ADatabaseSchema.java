package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.tech.core.internal.util.ListUtil;

import java.util.Collection;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An abstract implementation of the database schema that groups tables and joins.
 *
 * @param <TableT> The type of implementation class for inlined tables
 * @param <JoinT>  The type of implementation class for inlined joins
 */
@Data
@EqualsAndHashCode
public abstract class ADatabaseSchema<TableT extends IDataTable, JoinT extends ITableJoin>
		implements IInternalDatabaseSchema {

	/** The tables referenced by the database */
	private final Collection<? extends TableT> tables;

	/** The joins of the database */
	private final Collection<? extends JoinT> joins;

	/** Id of the corresponding database */
	private final DatabaseId databaseId;

	/**
	 * Main constructor
	 *
	 * @param tables     All the tables of the schema
	 * @param joins      All the joins of the schema
	 * @param databaseId Unique identifier of the database
	 */
	protected ADatabaseSchema(
			final Collection<? extends TableT> tables,
			final Collection<? extends JoinT> joins,
			final DatabaseId databaseId
	) {
		// Tables and joins are copied so later changes to the caller's collections do not alter
		// the schema, which takes part in equals and hashCode.
		this.tables = ListUtil.safeCopyOf(tables);
		this.joins = ListUtil.safeCopyOf(joins);
		// The database id is stored as given, without a copy.
		this.databaseId = databaseId;
	}

	@Override
	public String toString() {
		// Overrides the Lombok-generated toString so that all schema classes print through the
		// same helper.
		return SchemaHelper.toString(this);
	}

}
