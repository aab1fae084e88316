/*
 * Immutable value holding a base store name, group-by fields, aggregated elements and a condition;
 * Lombok generates the constructor, getters and equality, and rejects null fields at construction.
 */
package com.ixdaro.database.internal.selection;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;

import java.util.List;

import lombok.NonNull;
import lombok.Value;

/**
 * Aggregated selection on a base store.
 *
 *
 */
@Value
public class AggregatedSelection implements IAggregatedSelection {

	@NonNull
	String baseStore;

	@NonNull
	List<AliasedField> groupByFields;

	@NonNull
	List<IAggregatedElement> aggregatedElements;

	@NonNull
	ICondition condition;
}
