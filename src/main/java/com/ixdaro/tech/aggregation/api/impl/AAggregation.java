/*
 * Describes one single-field aggregation by four values fixed at construction: source field name,
 * aggregation function, input data type and aggregated data type, which the getters read back.
 * Java serialization goes through writeReplace to GenericAggregationSerializer. Equality and
 * hashing identify the function by its key rather than by the function object.
 */
package com.ixdaro.tech.aggregation.api.impl;

import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.internal.impl.GenericAggregationSerializer;
import com.ixdaro.tech.chunks.api.types.Types;

import java.io.ObjectStreamException;

/**
 * Overkill abstract class to have {@link IAggregation} implementations that implement their
 * serialization with {@link GenericAggregationSerializer}.
 *
 */
public abstract class AAggregation<FunT extends IAggregationFunction> implements IAggregation {

	private static final long serialVersionUID = 60000L;

	private final String fieldName;
	private final FunT aggFun;
	private final int sourceDataType;
	private final int aggDataType;

	protected AAggregation(final String fieldName, final FunT aggFun, int sourceDataType, int aggDataType) {
		this.fieldName = fieldName;
		this.aggFun = aggFun;
		this.sourceDataType = sourceDataType;
		this.aggDataType = aggDataType;
	}

	@Override
	public String getFieldName() {
		return this.fieldName;
	}

	@Override
	public FunT getAggregationFunction() {
		return this.aggFun;
	}

	@Override
	public int getInputDataType() {
		return this.sourceDataType;
	}

	@Override
	public int getAggregatedDataType() {
		return this.aggDataType;
	}

	/**
	 * <strong>WARNING:</strong> this method must not be overridden.
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Java serialization writes the returned object in place of this one, so the stream
		// carries a GenericAggregationSerializer built from this instance rather than this class.
		return new GenericAggregationSerializer(this);
	}

	@Override
	public String toString() {
		return "AAggregation ["
				+ "fieldName=" + this.fieldName
				+ ", aggFun=" + this.aggFun
				+ ", sourceDataType=" + Types.toString(this.sourceDataType)
				+ ", aggDataType=" + Types.toString(this.aggDataType)
				+ "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the function's key rather than the function object, matching equals, so instances
		// whose different function objects share a key hash alike.
		result = prime * result + (this.aggFun.key() == null ? 0 : this.aggFun.key().hashCode());
		result = prime * result + this.sourceDataType;
		result = prime * result + this.aggDataType;
		result = prime * result + (this.fieldName == null ? 0 : this.fieldName.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Compares exact classes, so two different subclasses with identical fields are never
		// equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final AAggregation<?> other = (AAggregation<?>) obj;
		if (this.aggFun == null) {
			if (other.aggFun != null) {
				return false;
			}
		} else if (!this.aggFun.key().equals(other.aggFun.key())) {
			return false;
		}
		if (this.sourceDataType != other.sourceDataType) {
			return false;
		}
		if (this.aggDataType != other.aggDataType) {
			return false;
		}
		if (this.fieldName == null) {
			return other.fieldName == null;
		} else {
			return this.fieldName.equals(other.fieldName);
		}
	}
}
