package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IAdvancedAggregatedMeasureDescription;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.util.PropertiesUtil;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.Arrays;
import java.util.Objects;
import java.util.Properties;

/**
 * Description of a measure aggregating several fields of the selection with one multi-source
 * aggregation function.
 */
public final class AdvancedAggregatedMeasureDescription extends MeasureMemberDescription
		implements IAdvancedAggregatedMeasureDescription {

	private static final long serialVersionUID = 60100L;

	/** The aggregated fields, in the order the function expects them. */
	private String[] fieldNames;

	/** Plugin key of the multi-source aggregation function. */
	private String preProcessedAggregation;

	public AdvancedAggregatedMeasureDescription() {
		super();
	}

	/**
	 * @param name name of the measure
	 * @param fieldNames aggregated fields
	 * @param properties properties of the measure, may be null
	 * @param preProcessedAggregation plugin key of the aggregation function
	 */
	public AdvancedAggregatedMeasureDescription(
			final String name,
			final String[] fieldNames,
			final Properties properties,
			final String preProcessedAggregation) {
		super(name);
		this.fieldNames = fieldNames;
		// The properties field belongs to the parent measure description. It may be null.
		this.properties = properties;
		this.preProcessedAggregation = preProcessedAggregation;
	}

	@Override
	public AdvancedAggregatedMeasureDescription setName(final String name) {
		// Overridden only to return this type, so chained setters keep the subtype.
		this.name = name;
		return this;
	}

	@Override
	public String[] getFieldNames() {
		return this.fieldNames;
	}

	@Override
	public AdvancedAggregatedMeasureDescription setFieldNames(final String[] fieldNames) {
		this.fieldNames = fieldNames;
		return this;
	}

	@Override
	public String getPreProcessedAggregation() {
		return this.preProcessedAggregation;
	}

	@Override
	public AdvancedAggregatedMeasureDescription setPreProcessedAggregation(final String preProcessedAggregationDefinition) {
		this.preProcessedAggregation = preProcessedAggregationDefinition;
		return this;
	}

	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		// Parent checks run first, so their failures hide the field and function checks below.
		super.validate(parameters);
		// A null array and an empty array are rejected alike.
		if (this.fieldNames == null || this.fieldNames.length == 0) {
			throw new DescriptionException("The measure " + this.name + " must aggregate at least one field.");
		}
		// Null is tested first so the registry lookup never sees it. The message lists every
		// registered function key.
		if (this.preProcessedAggregation == null
				|| !Registry.getPlugin(IGenericAggregationFunction.class).isValid(this.preProcessedAggregation)) {
			throw new DescriptionException("Invalid measure description with id=" + this.name
					+ ": The aggregation function '" + this.preProcessedAggregation + "' is not one of "
					+ Registry.getPlugin(IGenericAggregationFunction.class).keys());
		}
	}

	@Override
	public AdvancedAggregatedMeasureDescription clone() {
		final AdvancedAggregatedMeasureDescription clone = (AdvancedAggregatedMeasureDescription) super.clone();
		// The array is copied so edits to the clone's array leave the source unchanged. The field
		// name strings themselves are shared.
		clone.fieldNames = this.fieldNames == null ? null : this.fieldNames.clone();
		clone.properties = PropertiesUtil.clone(this.properties);
		return clone;
	}

	@Override
	public int hashCode() {
		// Arrays.hashCode hashes content, matching Arrays.equals below.
		return Objects.hash(super.hashCode(), Arrays.hashCode(this.fieldNames), this.preProcessedAggregation, this.properties);
	}

	@Override
	public boolean equals(final Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		// This cast is safe only if super.equals returns false for objects of other classes.
		final AdvancedAggregatedMeasureDescription other = (AdvancedAggregatedMeasureDescription) obj;
		return Arrays.equals(this.fieldNames, other.fieldNames)
				&& Objects.equals(this.preProcessedAggregation, other.preProcessedAggregation)
				&& Objects.equals(this.properties, other.properties);
	}

	@Override
	public String toString() {
		// Properties are left out of the text.
		return ToStringBuilder.describe(this)
				.append("name", this.name)
				.append("fieldNames", Arrays.toString(this.fieldNames))
				.append("aggregation", this.preProcessedAggregation)
				.toString();
	}
}
