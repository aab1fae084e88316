package com.ixdaro.activepivot.sql.private_.calcite;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.sql.internal.IAtotiSqlExecutor;
import com.ixdaro.tech.core.internal.util.CollectionUtil;

import java.util.Map;

import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractSchema;

/**
 * Calcite schema representing an ActivePivot database.
 */
public class AtotiSchema extends AbstractSchema {

	/** Name of ActivePivot main schema in SQL. */
	public static final String ATOTI_SCHEMA_NAME = "atoti";

	/** Mode used to name levels in the SQL schema. */
	private final IAtotiSqlExecutor.LevelNameMode levelNameMode;
	/**
	 * Map (cube name) → (SQL table)<br>
	 * This field is final, and unmodifiable: if new pivots are added, or old pivots removed, a new
	 * {@link AtotiSchema} should be created.
	 */
	private final Map<String, Table> tableMap;
	/** Calcite schema corresponding to this Atoti schema. */
	// Mutable: this field is to be associated with a schema, and one cannot create the calcite
	// schema in the constructor, so this field is null initially and modified.
	private CalciteSchema calciteSchema;

	/**
	 * Constructor.
	 *
	 * @param atotiManager active pivot manager
	 */
	private AtotiSchema(
		final IActivePivotManager atotiManager,
		final IAtotiSqlExecutor.LevelNameMode levelNameMode
	) {
		this.levelNameMode = levelNameMode;
		// The copy is unmodifiable, so the table set stays fixed once built; Map.copyOf also
		// rejects null keys or values.
		this.tableMap =
			Map.copyOf(
				CollectionUtil.mapValues(
					atotiManager.getActivePivots(),
					pivot -> new AtotiTable(pivot, levelNameMode)
				)
			);
	}

	@Override
	public Map<String, Table> getTableMap() {
		return this.tableMap;
	}

	/**
	 * Re-creates a table and registers it into the {@link #calciteSchema}.
	 *
	 * @param pivot pivot
	 * @return the new table that was added to the schema
	 */
	AtotiTable recreateTable(final IMultiVersionActivePivot pivot) {
		// This only works after addAtotiSchema has set calciteSchema; on a schema built any other
		// way the field is still null.
		final AtotiTable table = new AtotiTable(pivot, levelNameMode);
		// Adding under the pivot id replaces the table already registered under that name in the
		// Calcite schema, but tableMap is not updated.
		this.calciteSchema.add(pivot.getId(), table);
		return table;
	}

	/**
	 * Adds an Atoti schema connected to the given Atoti manager as a sub-schema of the provided
	 * existing schema.
	 *
	 * @param parentSchema parent schema
	 * @param manager      ActivePivot manager
	 * @return newly created schema added as a subschema
	 */
	public static AtotiSchema addAtotiSchema(
		final CalciteSchema parentSchema,
		final IActivePivotManager manager, final IAtotiSqlExecutor.LevelNameMode levelNameMode
	) {

		final AtotiSchema atotiSchema = new AtotiSchema(manager, levelNameMode);
		// The schema has to be registered first, because the CalciteSchema handle it returns is
		// what tables are added to and what recreateTable uses later.
		final CalciteSchema atotiCalciteSchema = parentSchema.add(ATOTI_SCHEMA_NAME, atotiSchema);
		atotiSchema.calciteSchema = atotiCalciteSchema;
		// Each table is also added explicitly, so later calls to recreateTable can replace entries
		// by name.
		atotiSchema.tableMap.forEach(atotiCalciteSchema::add);

		return atotiSchema;
	}
}
