/*
 * Turns each measure into an aggregated element that names the field expressions to aggregate, the
 * measure's data type and its aggregation function. Two native measures read their raw field
 * directly. Other basic measures use one field and advanced measures use several, each field name
 * translated through the alias-to-expression map given at construction.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAdvancedAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IBasicAggregatedMeasure;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.aggregation.internal.element.IMultiFieldAggregatedElement;
import com.ixdaro.tech.aggregation.internal.element.impl.MultiFieldAggregatedElement;
import com.ixdaro.tech.aggregation.internal.element.impl.SingleFieldAggregatedElement;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Converts a measure to an aggregation in JIT provider.
 */
@AllArgsConstructor
@Data
public class MeasureToAggregationConverter
		implements Function<IMeasureMember, IAggregatedElement> {

	/**
	 * Field alias to field expression.
	 */
	private final Map<String, String> aliasToExpression;

	/**
	 * Native names are tested before the instanceof checks so native measures bypass the alias
	 * lookup. A native measure must be an IBasicAggregatedMeasure or the cast throws
	 * ClassCastException. A measure that is neither basic nor advanced throws
	 * UnsupportedOperationException.
	 */
	@Override
	public IAggregatedElement apply(IMeasureMember measure) {
		if (this.isNativeMember(measure)) {
			return this.convertNativeMeasure((IBasicAggregatedMeasure) measure);
		} else if (measure instanceof IBasicAggregatedMeasure basicAggregatedMeasure) {
			return this.convertMeasure(basicAggregatedMeasure);
		} else if (measure instanceof IAdvancedAggregatedMeasure advancedAggregatedMeasure) {
			return this.convertMeasure(advancedAggregatedMeasure);
		}

		throw new UnsupportedOperationException(
				"Cannot support measure " + measure + " of type " + measure.getClass().getName());
	}

	private boolean isNativeMember(IMeasureMember measureMember) {
		final String measureName = measureMember.getName();
		return "contributors.COUNT".equals(measureName)
				|| "update.TIMESTAMP".equals(measureName);
	}

	/**
	 * The field must be contributors or update, else AssertionError. For example,
	 * contributors.COUNT over field contributors becomes a single-field element whose expression
	 * is the raw name contributors, with no map lookup.
	 */
	private IAggregatedElement convertNativeMeasure(IBasicAggregatedMeasure measure) {
		final String fieldExpression = measure.getFieldName();
		if (!this.isNativeField(fieldExpression)) {
			throw new AssertionError(
					"Unknown field of native measure. Got " + fieldExpression + " for " + measure);
		}
		return new SingleFieldAggregatedElement(
				measure.getName(), fieldExpression, measure.getDataType(), measure.getAggregationFunction());
	}

	private boolean isNativeField(String fieldName) {
		return "contributors".equals(fieldName)
				|| "update".equals(fieldName);
	}

	/**
	 * The measure's field name is an alias resolved through the map. With alias p mapped to
	 * expression a.price, the element aggregates a.price under the measure's own name.
	 */
	private IAggregatedElement convertMeasure(IBasicAggregatedMeasure measure) {
		final String fieldExpression = this.aliasToExpression.get(measure.getFieldName());
		return new SingleFieldAggregatedElement(
				measure.getName(), fieldExpression, measure.getDataType(), measure.getAggregationFunction());
	}

	private IAggregatedElement convertMeasure(IAdvancedAggregatedMeasure measure) {
		// Each field name is translated in turn, keeping the order of getFieldNames in the
		// resulting expression list.
		final List<String> fieldExpressions =
				measure.getFieldNames().stream().map(this.aliasToExpression::get).toList();

		// The aggregation function is read from the measure itself.
		return new MultiFieldAggregatedElement(
				measure.getName(),
				fieldExpressions,
				measure.getDataType(),
				measure.getFieldTypes(),
				measure.getAggregationFunction());
	}
}
