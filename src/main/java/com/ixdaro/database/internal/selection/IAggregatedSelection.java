/*
 * Read-only view of an aggregated selection exposing its base store, group-by fields, aggregated
 * elements and condition, which AggregatedSelection implements through Lombok-generated getters.
 */
package com.ixdaro.database.internal.selection;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;

import java.util.List;

/**
 * Aggregated selection on a base store.
 *
 *
 */
public interface IAggregatedSelection {

	String getBaseStore();

	List<AliasedField> getGroupByFields();

	List<IAggregatedElement> getAggregatedElements();

	ICondition getCondition();
}
