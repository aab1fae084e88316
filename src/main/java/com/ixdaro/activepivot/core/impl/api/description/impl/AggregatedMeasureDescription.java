package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IAggregatedMeasureDescription;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.util.PropertiesUtil;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.Objects;
import java.util.Properties;

/**
 * Description of a measure aggregating one field of the selection with an aggregation function.
 * Without an explicit name, the measure is named {@code field.FUNCTION} (e.g. {@code pnl.SUM}).
 */
public final class AggregatedMeasureDescription extends MeasureMemberDescription implements IAggregatedMeasureDescription {

	private static final long serialVersionUID = 60100L;

	/** The aggregated field of the selection. */
	private String fieldName;

	/** Plugin key of the aggregation function. */
	private String preProcessedAggregation;

	public AggregatedMeasureDescription() {
		super();
	}

	/**
	 * @param name name of the measure, or null for the default name
	 * @param fieldName aggregated field
	 * @param preProcessedAggregation plugin key of the aggregation function
	 */
	public AggregatedMeasureDescription(final String name, final String fieldName, final String preProcessedAggregation) {
		super(name);
		this.fieldName = fieldName;
		this.preProcessedAggregation = preProcessedAggregation;
	}

	/**
	 * Leaves the name null, so getName derives it from the field and the aggregation.
	 */
	public AggregatedMeasureDescription(final String fieldName, final String preProcessedAggregation) {
		this(null, fieldName, preProcessedAggregation);
	}

	/**
	 * An explicit name always wins. Otherwise the name is derived from both parts: field "pnl"
	 * with aggregation "SUM" gives "pnl.SUM". With no name and either part null, this returns
	 * null.
	 */
	@Override
	public String getName() {
		if (this.name == null && this.fieldName != null && this.preProcessedAggregation != null) {
			return this.fieldName + "." + this.preProcessedAggregation;
		}
		return this.name;
	}

	@Override
	public AggregatedMeasureDescription setName(final String name) {
		this.name = name;
		return this;
	}

	@Override
	public String getFieldName() {
		return this.fieldName;
	}

	@Override
	public AggregatedMeasureDescription setFieldName(final String fieldName) {
		this.fieldName = fieldName;
		return this;
	}

	@Override
	public String getPreProcessedAggregation() {
		return this.preProcessedAggregation;
	}

	@Override
	public AggregatedMeasureDescription setPreProcessedAggregation(final String preProcessedAggregationDefinition) {
		this.preProcessedAggregation = preProcessedAggregationDefinition;
		return this;
	}

	/**
	 * The null checks run before the inherited validation and the registry lookup, so a missing
	 * field or function is reported before anything else. The registry check comes last, and its
	 * message lists the valid keys.
	 */
	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		if (this.fieldName == null) {
			throw new DescriptionException("The field of the aggregated measure " + this.name + " must not be null.");
		}
		if (this.preProcessedAggregation == null) {
			throw new DescriptionException("Invalid measure description with id=" + getName()
					+ ": The aggregation function must not be null.");
		}
		super.validate(parameters);
		if (!Registry.getPlugin(IGenericAggregationFunction.class).isValid(this.preProcessedAggregation)) {
			throw new DescriptionException("Invalid measure description with id=" + getName()
					+ ": The aggregation function '" + this.preProcessedAggregation + "' is not one of "
					+ Registry.getPlugin(IGenericAggregationFunction.class).keys());
		}
	}

	/**
	 * The properties are cloned again so the copy does not share them with this description.
	 */
	@Override
	public AggregatedMeasureDescription clone() {
		final AggregatedMeasureDescription clone = (AggregatedMeasureDescription) super.clone();
		clone.properties = PropertiesUtil.clone(this.properties);
		return clone;
	}

	/**
	 * Hashes the same own fields that equals compares, on top of the inherited hash, so equal
	 * descriptions get equal hashes.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), this.fieldName, this.preProcessedAggregation, this.properties);
	}

	@Override
	public boolean equals(final Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		final AggregatedMeasureDescription other = (AggregatedMeasureDescription) obj;
		return Objects.equals(this.fieldName, other.fieldName)
				&& Objects.equals(this.preProcessedAggregation, other.preProcessedAggregation)
				&& Objects.equals(this.properties, other.properties);
	}

	/**
	 * Shows the derived name, so an unnamed measure prints as field.FUNCTION.
	 */
	@Override
	public String toString() {
		return ToStringBuilder.describe(this)
				.append("name", getName())
				.append("fieldName", this.fieldName)
				.append("aggregation", this.preProcessedAggregation)
				.toString();
	}
}
