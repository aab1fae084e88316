package com.ixdaro.database.internal.schema;

import java.util.List;

/**
 * An interface for something that contains {@link InternalAggregateTable}.
 */
public interface ISchemaWithAggregateTables {

	/**
	 * @return the aggregate tables
	 */
	List<InternalAggregateTable> getAggregateTables();

}
