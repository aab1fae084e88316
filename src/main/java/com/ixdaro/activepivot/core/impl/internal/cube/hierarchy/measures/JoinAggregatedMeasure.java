package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures;

import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.measures.impl.AAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.api.description.IJoinMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandler;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IJoinMeasure;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Class representing a measure that needs an aggregation on a joined field. */
public class JoinAggregatedMeasure extends AAggregatedMeasure implements IJoinMeasure {

	/** Serialization ID. */
	private static final long serialVersionUID = 60_000L;

	/** The reachable field to aggregate. */
	protected final ReachableField field;

	/** The type of the field. */
	protected int[] fieldType;

	/**
	 * Constructor.
	 *
	 * @param measureDescription   Join measure description used to create the measure 
	 * @param fieldType            Type of the field
	 * @param dataType             Data type of the measure
	 */
	public JoinAggregatedMeasure(
			final IJoinMeasureDescription measureDescription,
			final int fieldType,
			final int dataType) {
		// The aggregation is looked up from the pre-processed aggregation key of the description.
		this(
				measureDescription.getName(),
				measureDescription.getFieldPath(),
				fieldType,
				dataType,
				(IAggregationFunction) IGenericAggregationFunction.getFunction(measureDescription.getPreProcessedAggregation()),
				measureDescription.getFolder(),
				measureDescription.getFormatter(),
				measureDescription.getGroup(),
				measureDescription.isVisible(),
				measureDescription.getStore()
		);
		// The description's properties are applied after construction, so they are not cloned
		// here.
		setProperties(measureDescription.getProperties());
	}

	/**
	 * Constructor.
	 *
	 * @param name             The name of the measure
	 * @param fieldPath        The path to the field of the base store to aggregate
	 * @param joinFieldType    Type of the joined field to aggregate
	 * @param dataType         Data type of the measure
	 * @param aggregation      The aggregation function to use
	 * @param folder           The folder name of the measure
	 * @param formatter        The default measure formatter
	 * @param measureGroup     The name of the measure group
	 * @param visible          Visibility of the measure
	 * @param storeName        The name of the base store
	 */
	public JoinAggregatedMeasure(
			final String name,
			final FieldPath fieldPath,
			final int joinFieldType,
			final int dataType,
			final IAggregationFunction aggregation,
			final String folder,
			final String formatter,
			final String measureGroup,
			final boolean visible,
			final String storeName) {
		super(
				name,
				dataType,
				aggregation,
				folder,
				formatter,
				measureGroup,
				visible,
				computeContinuousQueryHandlerKeys(storeName, aggregation.key()));

		this.field = new ReachableField(storeName, fieldPath);
		// Always a single type; clone relies on this by reading index 0.
		this.fieldType = new int[] {joinFieldType};
	}

	@Override
	public JoinAggregatedMeasure clone() {
		// Builds the clone from the field path and the store, so it gets a new ReachableField with
		// the same values.
		final JoinAggregatedMeasure clone = new JoinAggregatedMeasure(
				this.getName(),
				this.getFieldPath(),
				this.getFieldTypes()[0],
				this.getDataType(),
				this.getAggregationFunction(),
				this.getFolder(),
				this.getDefaultFormatter(),
				this.getGroup(),
				this.isVisible(),
				this.getStore());

		final Properties props = this.getProperties();
		if(props != null) {
			// Properties are copied here, unlike in the other measure clones; a null set of
			// properties stays unset on the clone.
			clone.setProperties((Properties) props.clone());
		}

		clone.setLevelInfo(this.getLevelInfo());
		return clone;
	}

	@Override
	public String getStore() {
		return this.field.getBaseStore();
	}

	@Override
	public String getFieldName() {
		return DeprecatedDatabaseApi.getExpression(getFieldPath());
	}

	@Override
	public int[] getFieldTypes() {
		return fieldType;
	}

	/**
	 * @return The path to the field to aggregate
	 */
	private FieldPath getFieldPath() {
		return this.field.toFieldPath();
	}

	@Override
	public String getAggregationOnField() {
		return getFieldName() + '.' + aggregationFunction.key();
	}

	/**
	 * Computes the plugin keys of the continuous query handlers
	 * that should be used for a measure defined by the given arguments.
	 *
	 * @param storeName             The name of the table where the aggregated field should be located
	 * @param aggregationFunction   The key of the aggregation function for the measure
	 * @return The plugin keys of the continuous query handlers
	 */
	public static List<String> computeContinuousQueryHandlerKeys(
			final String storeName,
			final String aggregationFunction) {
		// The handler for commits on the named store always comes first in the list.
		List<String> continuousQueryHandlerKeys = new ArrayList<>();
		continuousQueryHandlerKeys.add(
				IAggregatesContinuousHandler.createCommitOnIsolatedStoreHandlerPluginKey(storeName));
		// For "SINGLE_VALUE" only the store handler is used; for any other key, such as "SUM", the
		// list also holds "STORED", giving two entries.
		if (!"SINGLE_VALUE".equals(aggregationFunction)) {
			continuousQueryHandlerKeys.add("STORED");
		}
		return continuousQueryHandlerKeys;
	}
}
