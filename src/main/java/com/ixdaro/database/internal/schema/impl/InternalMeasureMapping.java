package com.ixdaro.database.internal.schema.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * The generated static factory agg is the only public constructor; the named factories below build
 * on it.
 */
@Value
@AllArgsConstructor(staticName = "agg")
public class InternalMeasureMapping {
	
	/** Defined aggregation plugin key */
	String aggregationKey;
	
	/** The origin field(s) for the aggregation */
	List<FieldPath> originFields;
	
	/** The target field(s) mapped to the defined aggregation output */
	List<FieldPath> targetFields;
	
	
	/**
	 * Check if the aggregated element has the same aggregation key as the current measure mapping definition.
	 * 
	 * @param agg The aggregated element to test
	 * @return <code>true</code> if the keys are the same, <code>false</code> otherwise.
	 */
	public boolean hasSameKey(final IAggregatedElement agg) {
		// Compares against the aggregation function's key, so the key strings used in the
		// factories must match those keys exactly.
		return aggregationKey.equals(agg.getAggregationFunction().key());
	}
	
	/**
	 * Check if the aggregated element has the same field(s) as the origin field(s) of the current measure mapping definition.
	 * 
	 * @param agg The aggregated element to test
	 * @return <code>true</code> if the fields are the same, <code>false</code> otherwise.
	 */
	public boolean hasSameFields(final IAggregatedElement agg) {
		// Order matters: list equality fails for the same fields in a different order, for example
		// [a, b] against [b, a].
		final List<String> mappingExpressions = originFields.stream().map(DeprecatedDatabaseApi::getExpression).toList();
		return mappingExpressions.equals(agg.getFieldNames());
	}
	
	/**
	 * Check if the aggregated element is matching the current measure mapping definition (ie. same aggregation key and same field(s)).
	 * 
	 * @param agg The aggregated element to test
	 * @return <code>true</code> if the element is matching, <code>false</code> otherwise.
	 */
	public boolean matches(final IAggregatedElement agg) {
		// The key is checked first, so the field expressions are only computed when the keys
		// already agree.
		return hasSameKey(agg) && hasSameFields(agg);
	}

	/**
	 * Returns an internal measure mapping definition for a count aggregation.
	 * 
	 * @param targetColumnName
	 * 			The name of the target column
	 * @return An internal measure definition
	 */
	public static InternalMeasureMapping count(final FieldPath targetColumnName) {
		// A count has no real origin field; it uses the fixed field path "contributors" as its
		// single origin.
		return agg("COUNT", List.of(FieldPath.of("contributors")), List.of(targetColumnName));
	}
	
	/**
	 * Returns an internal measure mapping definition for an origin column and a sum aggregation.
	 * 
	 * @param originField
	 * 			The name of the origin field to aggregate
	 * @param targetColumnName
	 * 			The name of the target column
	 * @return An internal measure definition
	 */
	public static InternalMeasureMapping sum(final FieldPath originField, final FieldPath targetColumnName) {
		return singleFieldAgg("SUM", originField, targetColumnName);
	}
	
	/**
	 * Returns an internal measure mapping definition for an origin column and a min aggregation.
	 * 
	 * @param originField
	 * 			The name of the origin field to aggregate
	 * @param targetColumnName
	 * 			The name of the target column
	 * @return An internal measure definition
	 */
	public static InternalMeasureMapping min(final FieldPath originField, final FieldPath targetColumnName) {
		return singleFieldAgg("MIN", originField, targetColumnName);
	}
	
	/**
	 * Returns an internal measure mapping definition for an origin column and a max aggregation.
	 * 
	 * @param originField
	 * 			The name of the origin field to aggregate
	 * @param targetColumnName
	 * 			The name of the target column
	 * @return An internal measure definition
	 */
	public static InternalMeasureMapping max(final FieldPath originField, final FieldPath targetColumnName) {
		return singleFieldAgg("MAX", originField, targetColumnName);
	}
	
	/**
	 * Returns an internal measure mapping definition for an origin column and an avg aggregation.
	 * 
	 * @param originField
	 * 			The name of the origin field to aggregate
	 * @param targetSumField
	 * 			The name of the target underlying sum column
	 * @param targetColumnName
	 * 			The name of the target column
	 * @return An internal measure definition
	 */
	public static InternalMeasureMapping avg(final FieldPath originField, final FieldPath targetSumField, final FieldPath targetColumnName) {
		// Average needs two targets, the underlying sum column first and then the output column,
		// so targetFields has two entries here.
		return InternalMeasureMapping.agg("AVG", List.of(originField), List.of(targetSumField, targetColumnName));
	}
	
	/**
	 * Returns an internal measure mapping definition for origin columns and a "sumProduct" aggregation.
	 * 
	 * @param originFields
	 * 			The name of the origin fields to cross aggregate
	 * @param targetColumnName
	 * 			The name of the target column
	 * @return An internal measure definition
	 */
	public static InternalMeasureMapping sumProduct(final List<FieldPath> originFields, final FieldPath targetColumnName) {
		// The origin list is used as given, not copied, and its order is the order compared in
		// hasSameFields.
		return agg("SUM_PRODUCT", originFields, List.of(targetColumnName));
	}
	
	/**
	 * Shared by SUM, MIN and MAX, which all map one origin field to one target column.
	 */
	private static InternalMeasureMapping singleFieldAgg(final String aggregationKey, final FieldPath originField, final FieldPath targetColumnName) {
		return InternalMeasureMapping.agg(aggregationKey, List.of(originField), List.of(targetColumnName));
	}
}
