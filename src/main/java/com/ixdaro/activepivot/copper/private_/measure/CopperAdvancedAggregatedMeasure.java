/*
 * Defines a Copper measure that aggregates one or more raw fields with a user-defined aggregate
 * function and turns them into an advanced aggregated measure description. Instances are built
 * through the nested Factory, which passes each new measure through bootstrap and derives a
 * default name from the function key and the escaped field list. The measure has no measure
 * dependencies and no hierarchy dependencies, and its type comes from the aggregation function.
 * validate checks the fields through the data cube context's selection helper, so the context it
 * receives must be a DataCubeContext. Rebuilding with new continuous query settings is refused
 * with a UserErrorException.
 */
package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.internal.impl.DataCubeContext;
import com.ixdaro.activepivot.core.impl.api.description.impl.AdvancedAggregatedMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.tech.aggregation.api.udaf.IUserDefinedAggregateFunction;
import com.ixdaro.tech.core.internal.util.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * A {@link BaseCopperMeasure Copper measure} corresponding to advanced aggregation of one or
 * multiple fields.
 */
public class CopperAdvancedAggregatedMeasure extends BaseCopperMeasure {

	/** Aggregation function used. */
	protected final IUserDefinedAggregateFunction aggFunction;

	/** Fields names. */
	protected final String[] fields;

	/**
	 * Constructor.
	 *
	 * @param metadata the metadata
	 * @param aggFunction the aggregation function
	 * @param fields the fields
	 */
	public CopperAdvancedAggregatedMeasure(
			final MeasureMetadata metadata, final IUserDefinedAggregateFunction aggFunction, final String[] fields) {
		// An empty dependency list, because the values come from the fields rather than from other
		// measures; no continuous query settings are passed.
		super(Collections.emptyList(), metadata, null);
		this.aggFunction = aggFunction;
		this.fields = fields;
	}

	@Override
	public Collection<HierarchyIdentifier> getHierarchyDependencies() {
		return Set.of();
	}

	@Override
	public int computeType(IInternalCopperContext context) {
		// The output type is the data type the aggregation function reports, whatever the context.
		return this.aggFunction.getAggregatedDataType();
	}

	@Override
	public IMeasureMemberDescription toMeasureDescription(IInternalCopperContext context) {
		// The properties stay empty; the description carries its data in the name, the fields and
		// the function key.
		final Properties properties = new Properties();
		return new AdvancedAggregatedMeasureDescription(
				context.getMeasureName(this),
				this.fields,
				properties,
				this.aggFunction.key());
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
	public CopperAdvancedAggregatedMeasure createNewInstance(List<IInternalCopperMeasure> newDependencies) {
		return Factory.INSTANCE.createFrom(this, newDependencies);
	}

	/**
	 * Casts the context to DataCubeContext, so any other context type fails with a
	 * ClassCastException, then asks the selection helper to ensure each listed field exists.
	 */
	@Override
	public void validate(final IInternalCopperContext context) {
		((DataCubeContext) context).dbSelectionHelper().ensureFieldsExists(this.fields);
	}

	@Override
	public boolean needsDataCube() {
		// True, which matches validate casting its context to DataCubeContext.
		return true;
	}

	/**
	 * Factory for {@link CopperAdvancedAggregatedMeasure}.
	 */
	public static class Factory extends BaseCopperMeasureFactory<CopperAdvancedAggregatedMeasure> {

		public static final Factory INSTANCE = new Factory();

		public CopperAdvancedAggregatedMeasure create(
				MeasureMetadata metadata, IUserDefinedAggregateFunction aggFunction, String[] fields) {
			return bootstrap(new CopperAdvancedAggregatedMeasure(metadata, aggFunction, fields));
		}

		@Override
		public String createDefaultName(CopperAdvancedAggregatedMeasure measure) {
			// The result has the form key(...), with the field names joined by
			// StringUtil.joinAndEscape using ';' and ','. Two measures with the same function key
			// and the same fields get the same default name.
			return measure.aggFunction.key()
					+ '('
					+ StringUtil.joinAndEscape(';', ',', measure.fields)
					+ ')';
		}

		@Override
		public CopperAdvancedAggregatedMeasure createFrom(
				CopperAdvancedAggregatedMeasure measure,
				List<IInternalCopperMeasure> dependencies) {
			// The given dependencies are not used, since this measure has none; the rebuild copies
			// the function and fields under the existing metadata.
			return createFromSafely(measure, measure.metadata);
		}

		@Override
		public CopperAdvancedAggregatedMeasure createFrom(
				CopperAdvancedAggregatedMeasure measure,
				ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
			// Continuous query settings cannot be changed for this measure; any such request fails
			// with a UserErrorException that names the class.
			throw new UserErrorException(
					"Unsupported measure type: " + CopperAdvancedAggregatedMeasure.class.getName());
		}

		@Override
		public CopperAdvancedAggregatedMeasure createFromSafely(CopperAdvancedAggregatedMeasure measure, MeasureMetadata metadata) {
			// The new measure receives the same function instance and the same fields array
			// reference as the source measure; only the metadata differs.
			return this.create(metadata, measure.aggFunction, measure.fields);
		}

	}
}
