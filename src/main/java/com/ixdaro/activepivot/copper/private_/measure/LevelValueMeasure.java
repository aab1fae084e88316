/*
 * A calculated measure that yields, at each coordinate, the member of one level, and it reads no
 * other measure. The level comes from a LevelValueOperator. The hierarchy of that level is the
 * measure's only hierarchy dependency. Every copy made through the factory reuses the same
 * operator and designated type, except the copy that fixes an explicit type. Copying with new
 * continuous query settings is rejected.
 */
package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.private_.operation.operator.LevelValueOperator;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;

/**
 * A Copper measure that returns the values of a level for each coordinate.
 *
 *
 */
public class LevelValueMeasure extends CalculatedMeasure {

	/** The level we retrieve. */
	protected final LevelIdentifier level;

	public LevelValueMeasure(
			MeasureMetadata metadata,
			OptionalInt designatedType,
			LevelValueOperator operator) {

		// The empty dependency list means the measure has no underlying measures, so its value
		// comes only from the operator.
		super(metadata, null, designatedType, operator, Collections.emptyList(), null);
		// The level is kept in a field so that getHierarchyDependencies and createDefaultName can
		// read it without casting the operator.
		this.level = operator.getLevel();
	}

	@Override
	public Collection<HierarchyIdentifier> getHierarchyDependencies() {
		return Set.of(level.getHierarchy());
	}

	@Override
	public LevelValueOperator getOperator() {
		// This cast holds because the constructor only accepts a LevelValueOperator and hands it
		// to the superclass.
		return (LevelValueOperator) super.getOperator();
	}

	/**
	 * This measure needs a data cube to be computed.
	 */
	@Override
	public boolean needsDataCube() {
		return true;
	}

	@Override
	protected BaseCopperMeasure createNewInstance(MeasureMetadata metadata) {
		return Factory.INSTANCE.createFrom(this, metadata);
	}

	@Override
	public LevelValueMeasure createNewInstance(List<IInternalCopperMeasure> newDependencies) {
		return Factory.INSTANCE.createFrom(this, newDependencies);
	}

	@Override
	public LevelValueMeasure createNewInstance(int type) {
		// The given type becomes the designated type of the copy, replacing whatever the original
		// had.
		return Factory.INSTANCE.createFrom(this, type);
	}

	@Override
	public BaseCopperMeasure createNewInstance(
			ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
		return Factory.INSTANCE.createFrom(this, continuousQueryHandlerParameters);
	}

	/**
	 * Factory for {@link LevelValueMeasure}.
	 *
	 */
	public static class Factory extends BaseCopperMeasureFactory<LevelValueMeasure> {
		public static final Factory INSTANCE = new Factory();

		/**
		 * Creates a {@link LevelValueMeasure}.
		 *
		 * @param metadata                          metadata of the measure
		 * @param level                             level to retrieve
		 * @return the newly created {@link LevelValueMeasure}
		 */
		public LevelValueMeasure create(MeasureMetadata metadata, final LevelIdentifier level) {
			return create(metadata, OptionalInt.empty(), new LevelValueOperator(level));
		}

		public LevelValueMeasure create(
				MeasureMetadata metadata,
				OptionalInt type,
				final LevelValueOperator operator) {

			return bootstrap(new LevelValueMeasure(metadata, type, operator));
		}

		@Override
		public LevelValueMeasure createFrom(LevelValueMeasure measure, List<IInternalCopperMeasure> dependencies) {
			// The new dependencies are ignored because this measure has none; the copy is rebuilt
			// from the same metadata, designated type and operator.
			return create(measure.metadata, measure.designatedType, (LevelValueOperator) measure.operator);
		}

		@Override
		public LevelValueMeasure createFrom(LevelValueMeasure measure,
				ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
			// This always throws, so any caller that tries to copy this measure with other
			// continuous query settings gets a UserErrorException.
			throw new UserErrorException("Unsupported measure type: " + LevelValueMeasure.class.getName());
		}

		public LevelValueMeasure createFrom(LevelValueMeasure measure, int type) {
			return create(measure.metadata, OptionalInt.of(type), (LevelValueOperator) measure.operator);
		}

		@Override
		public String createDefaultName(LevelValueMeasure measure) {
			// For a level L the default name is "member(L)", using the level identifier's string
			// form.
			return "member(" + measure.level + ")";
		}

		@Override
		public LevelValueMeasure createFromSafely(LevelValueMeasure measure, MeasureMetadata metadata) {
			return create(metadata, measure.designatedType, (LevelValueOperator) measure.operator);
		}

	}
}
