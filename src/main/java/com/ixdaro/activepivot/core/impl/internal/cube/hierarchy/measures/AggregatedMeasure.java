package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures;

import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.measures.impl.AAggregatedMeasure;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A measure that needs an aggregation on a field. */
public class AggregatedMeasure extends AAggregatedMeasure {

	/** Serialization UID. */
	private static final long serialVersionUID = 60_000L;

	/** The list of native measures set on a field and named like <code>&lt;field&gt;.&lt;function&gt;</code> */
	public static final List< String > NATIVE_MEASURES_NAMES =
	    Arrays.asList(
	        "contributors.COUNT",
	        "update.TIMESTAMP");

	/** Name of the continuous query handler plugin to use with this type of measure. */
	private static final List< String > CONTINUOUS_QUERY_HANDLER_KEYS = Collections.singletonList(
			"STORED_PRIMITIVE");

	/** The name of the field to aggregate. */
	protected final String fieldName;

	/** The types of the field. */
	protected int[] fieldType;

	/**
	 * Constructor.
	 *
	 * @param field         The name of the field to aggregate
	 * @param fieldType     The type of the field to aggregate
	 * @param name          The name of the measure to create
	 * @param dataType      The data type of the measure to create
	 * @param aggregation   The key of the aggregation function to use
	 */
	public AggregatedMeasure(
			final String field,
			final int fieldType,
			final String name,
			final int dataType,
			final String aggregation) {
		// The aggregation key is resolved through the registry; the cast fails if the registered
		// function is not an IAggregationFunction.
		this(field,
				new int[] {fieldType},
				name,
				dataType,
				(IAggregationFunction) Registry.getPlugin(IGenericAggregationFunction.class).valueOf(aggregation),
				null, null, null, true);
	}

	/**
	 * Constructor.
	 *
	 * @param field          The name of the field to aggregate
	 * @param fieldType      The type of the field to aggregate
	 * @param name           The name of the measure to create
	 * @param dataType       The data type of the measure to create
	 * @param aggregationFun The aggregation function to use
	 */
	public AggregatedMeasure(
			final String field,
			final int fieldType,
			final String name,
			final int dataType,
			final IAggregationFunction aggregationFun) {
		this(field, new int[] {fieldType}, name, dataType, aggregationFun, null, null, null, true);
	}

	/**
	 * Constructor.
	 *
	 * @param field          The name of the field to aggregate
	 * @param fieldType      The type of the field to aggregate
	 * @param name           The name of the measure to create
	 * @param dataType       The data type of the measure to create
	 * @param aggregationFun The aggregation function to use
	 * @param folder         The folder of the measure
	 * @param formatter      The measure formatter
	 * @param measureGroup   The measure group
	 * @param visible        The measure visibility
	 */
	public AggregatedMeasure(
			final String field,
			final int[] fieldType,
			final String name,
			final Integer dataType,
			final IAggregationFunction aggregationFun,
			final String folder,
			final String formatter,
			final String measureGroup,
			final boolean visible) {

		super(
				name,
				dataType,
				aggregationFun,
				folder,
				formatter,
				measureGroup,
				visible,
				CONTINUOUS_QUERY_HANDLER_KEYS);

		this.fieldName = field;
		// The array is kept as given, not copied.
		this.fieldType = fieldType;
	}

	@Override
	public AggregatedMeasure clone() {
		// The clone gets the same field-type array and the same aggregation function instance as
		// this measure.
		final AggregatedMeasure clone = new AggregatedMeasure(
				this.getFieldName(),
				this.getFieldTypes(),
				this.getName(),
				this.dataType,
				this.aggregationFunction,
				this.getFolder(),
				this.getDefaultFormatter(),
				this.getGroup(),
				this.isVisible());
		// The Properties object is shared with the original, so changes to it show on both.
		clone.setProperties(this.getProperties());
		clone.setLevelInfo(this.getLevelInfo());
		return clone;
	}

	@Override
	public String getFieldName() {
		return fieldName;
	}

	@Override
	public int[] getFieldTypes() {
		return fieldType;
	}

	@Override
	public String getAggregationOnField() {
		// For field "contributors" and function key "COUNT" this gives "contributors.COUNT".
		return fieldName + '.' + aggregationFunction.key();
	}

}
