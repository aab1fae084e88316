/*
 * Defines a measure whose value comes from a user-supplied database computation, using a context
 * built from the database version by a factory function, and emits it as a Copper.Database
 * post-processor description. The constructor asserts that at least one underlying measure is
 * given, and the type is fixed at creation rather than derived from the context. The singleton
 * Factory's create replaces null metadata with a new MeasureMetadata, passes clone() of non-null
 * metadata, and then bootstraps the instance. The rebuild methods each replace the dependencies,
 * the settings or the metadata, and keep the type, the context factory and the computation.
 */
package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.api.experimental.database.DatabaseMeasureBuilder;
import com.ixdaro.activepivot.copper.internal.ContextUtils;
import com.ixdaro.activepivot.copper.internal.impl.DataCubeContext;
import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.core.impl.api.description.impl.PostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.core.api.function.SerializableFunction;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A measure computed from the database by a
 * {@link DatabaseMeasureBuilder.DatabaseMeasureComputation}.
 */
public class DatabaseMeasure extends BaseCopperMeasure {

	/** Type of the measure */
	private final int type;

	/** Factory of the context built from the database version */
	private final SerializableFunction<IDatabaseVersion, ?> contextFactory;

	/** {@link DatabaseMeasureBuilder.DatabaseMeasureComputation} to use */
	private final DatabaseMeasureBuilder.DatabaseMeasureComputation<?> computation;

	/**
	 * Creates a new {@link DatabaseMeasure DatabaseMeasure}
	 *
	 * @param dependencies
	 *            list of underlying measures
	 * @param metadata
	 *            metadata
	 * @param continuousQueryHandlerParameters
	 *            continuous query settings
	 * @param type
	 *            type of the measure
	 * @param contextFactory
	 *            factory of the context built from the database version
	 * @param computation
	 *            computation to use
	 */
	protected DatabaseMeasure(
			final List<IInternalCopperMeasure> dependencies,
			final MeasureMetadata metadata,
			final ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
			final int type,
			final SerializableFunction<IDatabaseVersion, ?> contextFactory,
			final DatabaseMeasureBuilder.DatabaseMeasureComputation<?> computation) {
		super(dependencies, metadata, continuousQueryHandlerParameters);
		// Checked only when assertions are enabled; with them off, an empty list gets through
		// here.
		assert !dependencies.isEmpty();
		this.type = type;
		this.contextFactory = contextFactory;
		this.computation = computation;
	}

	@Override
	public Collection<HierarchyIdentifier> getHierarchyDependencies() {
		return Set.of();
	}

	@Override
	public void validate(IInternalCopperContext context) {
		// always valid
	}

	@Override
	public int computeType(IInternalCopperContext context) {
		// Fixed at construction; the context is not consulted.
		return this.type;
	}

	@Override
	public boolean needsDataCube() {
		// True, which matches the cast to DataCubeContext in toMeasureDescription.
		return true;
	}

	@Override
	public IPostProcessorDescription toMeasureDescription(final IInternalCopperContext ctx) {
		// Any other context type fails here with a ClassCastException.
		final DataCubeContext dataCubeContext = (DataCubeContext) ctx;
		// Resolves the dependencies to measure names through the data cube context; these names
		// are written as the underlying measures.
		final List<String> underlyingMeasures = ContextUtils.getMeasureNames(this.dependencies, dataCubeContext);

		// The computation and the context factory are written as objects rather than as names, so
		// the description carries what will be run.
		final PropertiesCodec codec = initializePropertiesCodec(ctx)
				.write("computation", this.computation)
				.write("contextFactory", this.contextFactory)
				.writeUnderlyingMeasures(underlyingMeasures);

		// Only when the data cube context has an application id does the description also get COPY
		// aggregation and disableInQueryCube set to true; otherwise neither property is written.
		if (dataCubeContext.getApplicationId() != null) {
			codec.write("aggregationFunction", "COPY");

			codec.write("disableInQueryCube", "true");
		}
		return new PostProcessorDescription(ctx.getMeasureName(this), "Copper.Database", codec.getTarget());
	}

	@Override
	protected BaseCopperMeasure createNewInstance(final MeasureMetadata metadata) {
		return Factory.INSTANCE.createFrom(this, metadata);
	}

	@Override
	public BaseCopperMeasure createNewInstance(
			final ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
		return Factory.INSTANCE.createFrom(this, continuousQueryHandlerParameters);
	}

	@Override
	public IInternalCopperMeasure createNewInstance(final List<IInternalCopperMeasure> newDependencies) {
		return Factory.INSTANCE.createFrom(this, newDependencies);
	}

	/**
	 * Factory class to create {@link DatabaseMeasure}.
	 */
	public static class Factory extends BaseCopperMeasureFactory<DatabaseMeasure> {

		/**
		 * {@link DatabaseMeasure Factory} singleton
		 */
		public static final Factory INSTANCE = new Factory();

		/**
		 * Private, so only code inside DatabaseMeasure can create a Factory, which happens once
		 * here for INSTANCE.
		 */
		private Factory() {
			//Singleton pattern
		}

		@Override
		protected DatabaseMeasure createFromSafely(DatabaseMeasure measure, MeasureMetadata metadata) {
			// Keeps the same dependency list instance and passes in the given metadata, which
			// create then clones.
			return this.create(
					measure.dependencies,
					metadata,
					measure.continuousQueryHandlerParameters,
					measure.type,
					measure.contextFactory,
					measure.computation);
		}

		public DatabaseMeasure create(
				final List<IInternalCopperMeasure> dependencies,
				final MeasureMetadata metadata,
				final ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
				final int type,
				final SerializableFunction<IDatabaseVersion, ?> databaseContextFactory,
				final DatabaseMeasureBuilder.DatabaseMeasureComputation<?> computation) {
			// Null metadata becomes a new MeasureMetadata; otherwise the measure receives
			// metadata.clone() rather than the caller's object.
			final MeasureMetadata fixedMetadata = metadata == null ? new MeasureMetadata() : metadata.clone();

			return bootstrap(new DatabaseMeasure(
					dependencies,
					fixedMetadata,
					continuousQueryHandlerParameters,
					type,
					databaseContextFactory,
					computation));
		}

		@Override
		public String createDefaultName(DatabaseMeasure measure) {
			// Every database measure gets this same default name, whatever its computation or
			// dependencies.
			return "DatabaseMeasure";
		}

		@Override
		public DatabaseMeasure createFrom(
				DatabaseMeasure measure,
				List<IInternalCopperMeasure> dependencies) {
			// Passes measure.metadata, which create clones again; the new dependency list must be
			// non-empty to pass the constructor's assertion.
			return this.create(
					dependencies,
					measure.metadata,
					measure.continuousQueryHandlerParameters,
					measure.type,
					measure.contextFactory,
					measure.computation);
		}

		@Override
		public DatabaseMeasure createFrom(
				DatabaseMeasure measure,
				ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
			// Only the continuous query settings change; the dependency list instance and all
			// other state carry over.
			return this.create(
					measure.dependencies,
					measure.metadata,
					continuousQueryHandlerParameters,
					measure.type,
					measure.contextFactory,
					measure.computation);
		}
	}
}
