/*
 * Aggregates one field of a joined store directly, with no measure dependencies, and describes it
 * as a join measure. The store's level-to-field mapping supplies both the hierarchy dependencies
 * and the levels checked in validate. The type comes from the field's database type, mapped
 * through the aggregation function key. The default value depends on the join type and on whether
 * the function aggregates. Several methods cast the context to DataCubeContext, matching
 * needsDataCube returning true.
 */
package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.api.UnlinkedCopperStore;
import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.internal.impl.DataCubeContext;
import com.ixdaro.activepivot.copper.internal.store.BasicStoreField;
import com.ixdaro.activepivot.copper.private_.store.JoinCopperStore;
import com.ixdaro.activepivot.core.impl.api.description.impl.JoinMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.copper.LevelToField;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.ICopperAnalysisHierarchy;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.chunks.api.types.TypeValues;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Representation of a measure directly built from a {@link BasicStoreField} field. */
public class StoreFieldAggregatedMeasure extends BaseCopperMeasure {

	/** Aggregation functions whose default value comes from the store field rather than the measure type. */
	private static final Set<String> NON_AGGREGATING_FUNCTIONS = Set.of("SINGLE_VALUE", "COPY");

	/** Underlying field to measure. */
	public final BasicStoreField field;

	/** Name of the pre-processed aggregation function. */
	protected final String aggregationFunctionPluginKey;

	public StoreFieldAggregatedMeasure(
			final BasicStoreField field,
			final MeasureMetadata metadata,
			final String aggregationFunctionPluginKey) {
		// No dependencies and default continuous-query settings, since values come straight from
		// the store.
		super(Collections.emptyList(), metadata, ContinuousQueryHandlerParameters.defaultSettings());
		this.field = field;
		this.aggregationFunctionPluginKey = aggregationFunctionPluginKey;
	}

	@Override
	public Collection<HierarchyIdentifier> getHierarchyDependencies() {
		// Each mapped level contributes its hierarchy, and the set removes repeats.
		return this.field
				.getStore()
				.getMapping()
				.createMappingForProcedure()
				.stream()
				.map(LevelToField::getLevel)
				.map(LevelIdentifier::getHierarchy)
				.collect(Collectors.toSet());
	}

	@Override
	public Collection<? extends ICopperAnalysisHierarchy> getHierarchiesToExport(final IInternalCopperContext context) {
		// Requires a DataCubeContext and throws ClassCastException for any other context.
		return ((DataCubeContext) context).getJoinHierarchiesToExport(this.field.getStore());
	}

	@Override
	public IMeasureMemberDescription toMeasureDescription(IInternalCopperContext context) {
		final JoinCopperStore store = this.field.getStore();
		final FieldPath fieldPath = this.field.getFieldPath();
		final JoinMeasureDescription desc =
				new JoinMeasureDescription()
						.setName(context.getMeasureName(this))
						.setFieldPath(fieldPath)
						.setStore(this.field.getStoreName())
						.setPreProcessedAggregation(this.aggregationFunctionPluginKey);

		final UnlinkedCopperStore.JoinType joinType = store.getJoinType();
		// An inner join gets a null default value.
		if (joinType == UnlinkedCopperStore.JoinType.INNER) {
			desc.setDefaultValue(null);
		} else if (NON_AGGREGATING_FUNCTIONS.contains(this.aggregationFunctionPluginKey)) {
			if (store.getDefaultValue(fieldPath) != null) {
				desc.setDefaultValue(store.getDefaultValue(fieldPath));
			} else {
				desc.setDefaultValue(((DataCubeContext) context).dbHelper().getDefaultValue(
						new ReachableField(this.field.getStoreName(), this.field.getFieldPath())
				));
			}
		} else {
			// Any other function, such as "SUM", gets the global default value of the measure's
			// computed type.
			desc.setDefaultValue(TypeValues.getGlobalDefaultValue(context.getMeasureType(this)));
		}

		desc.setJoinType(joinType.name());
		// The same procedure mapping that drives getHierarchyDependencies and validate is passed
		// to the description.
		desc.setMapping(store.getMapping().createMappingForProcedure());
		return desc;
	}

	@Override
	protected BaseCopperMeasure createNewInstance(MeasureMetadata metadata) {
		return Factory.INSTANCE.createFrom(this, metadata);
	}

	@Override
	public BaseCopperMeasure createNewInstance(ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
		return Factory.INSTANCE.createFrom(this, continuousQueryHandlerParameters);
	}

	@Override
	public IInternalCopperMeasure createNewInstance(List<IInternalCopperMeasure> newDependencies) {
		return Factory.INSTANCE.createFrom(this, newDependencies);
	}

	@Override
	public int computeType(IInternalCopperContext context) {
		final ReachableField reachableField =
				new ReachableField(
						this.field.getStoreName(),
						this.field.getFieldPath()
				);
		// The field's database type is looked up, and the aggregation function key then decides
		// the measure type from it.
		final int fieldType = ((DataCubeContext) context).dbHelper().getType(reachableField);
		return IAggregationFunction.retrieveType(this.aggregationFunctionPluginKey, fieldType);
	}

	@Override
	public void validate(IInternalCopperContext context) {
		// distinct keeps a level that several fields map to from being checked twice. The field
		// itself is then checked to exist.
		this.field
				.getStore()
				.getMapping()
				.createMappingForProcedure()
				.stream()
				.map(LevelToField::getLevel)
				.distinct()
				.forEach(context::ensureExist);

		final ReachableField reachableField =
				new ReachableField(
						this.field.getStoreName(),
						this.field.getFieldPath()
				);
		((DataCubeContext) context).dbHelper().ensureFieldExists(reachableField);
	}

	@Override
	public boolean needsDataCube() {
		return true;
	}

	/** {@link BaseCopperMeasure BaseCopperMeasure} implementation factory. */
	public static class Factory
			extends BaseCopperMeasure.BaseCopperMeasureFactory<StoreFieldAggregatedMeasure> {

		/** The only instance. */
		public static final Factory INSTANCE = new Factory();

		/**
		 * Instantiate a {@link StoreFieldAggregatedMeasure StoreFieldAggregatedMeasure}.
		 *
		 * @param field Underlying field to measure.
		 * @param metadata Metadata to use
		 * @param aggregationFunctionPluginKey Name of the pre-processed aggregation.
		 * @return Created measure
		 */
		public StoreFieldAggregatedMeasure create(
				final BasicStoreField field,
				final MeasureMetadata metadata,
				final String aggregationFunctionPluginKey) {
			return bootstrap(new StoreFieldAggregatedMeasure(field, metadata, aggregationFunctionPluginKey));
		}

		@Override
		public StoreFieldAggregatedMeasure createFrom(
				final StoreFieldAggregatedMeasure measure,
				final List<IInternalCopperMeasure> dependencies) {
			// The dependencies are ignored because this measure has none; the copy keeps the same
			// metadata.
			return createFromSafely(measure, measure.metadata);
		}
		@Override
		public StoreFieldAggregatedMeasure createFrom(StoreFieldAggregatedMeasure base, ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
			// Swapping continuous-query parameters is refused for this measure in every case.
			throw new UserErrorException("Unsupported measure type: " + StoreFieldAggregatedMeasure.class.getName());
		}

		@Override
		public String createDefaultName(final StoreFieldAggregatedMeasure measure) {
			// For example, field expression "price" in store "trades" gives
			// "price_fromStore_trades".
			return measure.field.getFieldExpression()
					+ "_fromStore_"
					+ measure.field.getStoreName();
		}

		@Override
		protected StoreFieldAggregatedMeasure createFromSafely(StoreFieldAggregatedMeasure base, MeasureMetadata metadata) {
			// Keeps the field and aggregation key under the new metadata.
			return create(
					base.field,
					metadata,
					base.aggregationFunctionPluginKey
			);
		}
	}
}
