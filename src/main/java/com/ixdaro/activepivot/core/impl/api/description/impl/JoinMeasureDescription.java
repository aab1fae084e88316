package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.copper.LevelToField;
import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IJoinMeasureDescription;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.util.PropertiesUtil;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.Collection;
import java.util.Objects;
import java.util.Properties;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * Class for measure of a cube.
 * 
 * @implNote Please keep the properties properly initialized and initialize the other ones when
 * required.
 * 
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
public final class JoinMeasureDescription extends MeasureMemberDescription
		implements IJoinMeasureDescription {

	/** Serial Version UID */
	private static final long serialVersionUID = 60100L;

	/** The name of the aggregation function */
	String aggregationFunctionsPluginKey = "SUM";

	/** The default value for this measure in the cube. */
	Object defaultValue;

	/** Whether {@link #defaultValue} is explicitly set or not. */
	boolean defaultValueDefined;

	/** The store hosting the measure */
	@Getter
	String store;

	/** The mapping to cube level. */
	Collection<LevelToField> mapping;

	/** The type to join. */
	@Getter
	@Setter
	String joinType;

	/** The field path the aggregation function is applied on */
	@Getter
	FieldPath fieldPath;

	@Override
	public Collection<LevelToField> getMappingToCube() {
		return this.mapping;
	}

	@Override
	public String getName() {
		// Without an explicit name, the name is derived from the field path expression and the
		// aggregation key, e.g. a field path "price" with key "SUM" gives "price.SUM". This also
		// feeds the error messages in validate.
		if (this.name == null) {
			return DeprecatedDatabaseApi.getExpression(this.fieldPath) + "."
					+ this.aggregationFunctionsPluginKey;
		}
		return super.getName();
	}

	/**
	 * Set the mapping between level and field to cube level.
	 * 
	 * @param mapping the mapping
	 * @return {@code this} for chaining.
	 */
	public JoinMeasureDescription setMapping(Collection<LevelToField> mapping) {
		this.mapping = mapping;
		return this;
	}

	/**
	 * Sets the store id.
	 * 
	 * @param store
	 * 
	 * @return {@code this} for chaining
	 */
	public JoinMeasureDescription setStore(String store) {
		this.store = store;
		return this;
	}

	@Override
	public void validate(Object... parameters) throws DescriptionException {
		super.validate(parameters);
		if (this.fieldPath == null) {
			throw new DescriptionException("The measure field path must not be null");
		}
		if (this.aggregationFunctionsPluginKey == null) {
			throw new DescriptionException("Invalid measure description with id="
					+ this.getName()
					+ ": The aggregation function must not be null.");
		}
		// The key must be registered with the aggregation function plugin; the message lists every
		// registered key to help pick a valid one.
		if (!Registry.getPlugin(IGenericAggregationFunction.class)
				.isValid(this.aggregationFunctionsPluginKey)) {
			throw new DescriptionException("Invalid measure description with id="
					+ this.getName()
					+ ": The aggregation function '"
					+ Registry.getPlugin(IGenericAggregationFunction.class).keys());
		}
		if (store == null) {
			throw new DescriptionException("Store not defined for " + this);
		}
		// The first validation parameter, when present, is the database schema; it is optional, so
		// the store and field check only runs when a caller supplies it.
		final IDatabaseSchema databaseSchema = (IDatabaseSchema) getValidationParameter(parameters,
				0);
		// If no database schema is given, it is impossible to validate the store/fields pair
		if (databaseSchema != null) {
			checkJoinLevel(databaseSchema);
		}
	}

	private void checkJoinLevel(IDatabaseSchema databaseSchema) {
		// The field is resolved from the configured store, so validate must confirm store and
		// field path are non-null before reaching here.
		ReachableField field = new ReachableField(this.store, getFieldPath());
		try {
			databaseSchema.getField(field);
		} catch (final NotFoundException e) {
			throw new DescriptionException("Invalid field "
					+ field
					+ " used as measure in "
					+ getName(), e);
		}
	}

	@Override
	public JoinMeasureDescription clone() {
		final JoinMeasureDescription clone = (JoinMeasureDescription) super.clone();
		// Properties are replaced with a copy so that editing them on the clone leaves the
		// original untouched; mapping, field path and default value are still shared.
		clone.properties = PropertiesUtil.clone(this.properties);
		return clone;
	}

	@Override
	public int hashCode() {
		// Must stay in step with equals.
		return Objects.hash(super.hashCode(),
				this.aggregationFunctionsPluginKey,
				this.defaultValueDefined,
				this.properties,
				this.defaultValue,
				this.store,
				this.fieldPath,
				this.mapping,
				this.joinType);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!super.equals(o)) {
			return false;
		}
		// The parent check runs first, so o is expected to be non-null by the time its class is
		// read here.
		if (getClass() != o.getClass()) {
			return false;
		}
		final JoinMeasureDescription that = (JoinMeasureDescription) o;
		return Objects.equals(this.aggregationFunctionsPluginKey, that.aggregationFunctionsPluginKey)
				&& Objects.equals(this.defaultValueDefined, that.defaultValueDefined)
				&& Objects.equals(this.defaultValue, that.defaultValue)
				&& Objects.equals(this.properties, that.properties)
				&& Objects.equals(this.store, that.store)
				&& Objects.equals(this.fieldPath, that.fieldPath)
				&& Objects.equals(this.mapping, that.mapping)
				&& Objects.equals(this.joinType, that.joinType);
	}

	@Override
	public String toString() {
		final ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("name", this.name);
		builder.append("fieldPath", this.fieldPath);
		builder.append("store", this.store);
		builder.append("aggregationFunctionsPluginKey", this.aggregationFunctionsPluginKey);
		return builder.toString();
	}

	@Override
	public JoinMeasureDescription setName(String name) {
		return (JoinMeasureDescription) super.setName(name);
	}

	@Override
	public JoinMeasureDescription setVisible(boolean isVisible) {
		return (JoinMeasureDescription) super.setVisible(isVisible);
	}

	@Override
	public String getPreProcessedAggregation() {
		return this.aggregationFunctionsPluginKey;
	}

	/**
	 * Sets the field path on which the aggregation is to be applied.
	 * 
	 * @param fieldPath
	 *
	 * @return {@code this} for chaining
	 */
	public JoinMeasureDescription setFieldPath(FieldPath fieldPath) {
		this.fieldPath = fieldPath;
		return this;
	}

	@Override
	public JoinMeasureDescription setPreProcessedAggregation(String aggregationFunctionsPluginKeys) {
		this.aggregationFunctionsPluginKey = aggregationFunctionsPluginKeys;
		return this;
	}

	/**
	 * Sets the properties of the aggregated measure. Can be null.
	 * 
	 * @return {@code this} for chaining
	 */
	@Override
	public JoinMeasureDescription setProperties(Properties properties) {
		this.properties = properties;
		return this;
	}

	@Override
	public Properties getProperties() {
		return this.properties;
	}

	@Override
	public boolean isDefaultValueDefined() {
		return this.defaultValueDefined;
	}

	/**
	 * Sets the default value for this measure in the cube.
	 * 
	 * @param value The default value.
	 * @see IMeasureDescription#getDefaultValue()
	 */
	public void setDefaultValue(Object value) {
		this.defaultValue = value;
		// Even a null value marks the default as defined, distinguishing an explicit null from
		// never having been set.
		this.defaultValueDefined = true;
	}

	@Override
	public Object getDefaultValue() {
		return this.defaultValue;
	}

}
