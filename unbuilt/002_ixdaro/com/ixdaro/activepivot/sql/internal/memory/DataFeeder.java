package com.ixdaro.activepivot.sql.internal.memory;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;

import org.apache.calcite.jdbc.CalciteSchema;

/**
 * Single abstract method, so a feeder can be given as a lambda taking the schema and the manager.
 */
@FunctionalInterface
public interface DataFeeder {
	/**
	 * Feed a {@link CalciteSchema calcite schema} with the values contained in the given {@link
	 * IActivePivotManager atoti manager}.
	 *
	 * @param schema the calcite schema to feed
	 * @param pivotManager the atoti manager containing the information meant to feed the calcite
	 *     schema.
	 */
	void feed(CalciteSchema schema, IActivePivotManager pivotManager);
}
