/*
 * Builds a measure that reads an underlying measure at shifted level coordinates, and describes it
 * as a "CopperII.Shift" post-processor. There are three kinds of shift operation: a fixed value
 * for one level, a serializable function over one or more levels, and the value of another level.
 * The constructor keeps every operation in order in shifts and also sorts each one into the
 * collection for its kind. It rejects lambda shifts with no levels and any level shifted twice
 * within one added batch. The Factory rebuilds copies when metadata, continuous-query parameters
 * or the dependency change, and it reapplies the same shift list through the constructor.
 * toMeasureDescription turns each kind into its serializable form (ConditionShift, LambdaShift or
 * LevelShift) and writes each kind under its own property key.
 */
package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.api.CopperLevelsAt;
import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.core.impl.api.description.impl.PostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.tech.chunks.api.arrays.IWritableArray;
import com.ixdaro.tech.core.api.function.SerializableConsumer;
import com.ixdaro.tech.core.api.function.SerializableFunction;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * {@link BaseCopperMeasure BaseCopperMeasure} implementation of the shift post-processor.
 *
 * @see com.ixdaro.activepivot.copper.api.CopperMeasure#shift(CopperLevelsAt, CopperLevelsAt...)
 */
public class ShiftMeasure extends BaseCopperMeasure {

	/** {@link BaseCopperMeasure BaseCopperMeasure} implementation factory. */
	public static class Factory
			extends BaseCopperMeasure.BaseCopperMeasureFactory<ShiftMeasure> {

		/** Singleton. */
		public static final Factory INSTANCE = new Factory();

		/** Cache for storing single value lambda functions and their serializable consumer version */
		protected static final Map<SerializableFunction<Object, Object>, SerializableConsumer<IWritableArray>> SINGLE_VALUE_LAMBDA_CACHE = new ConcurrentHashMap<>();

		/**
		 * Creates a {@link ShiftMeasure instance}.
		 *
		 * @param metadata Metadata to use
		 * @param continuousQueryHandlerParameters {@link ContinuousQueryHandlerParameters}
		 * @param underlyingMeasure Measure to be shifted
		 * @param shiftOperations Shift operations
		 * @return Created {@link ShiftMeasure measure}
		 */
		public ShiftMeasure create(
				final MeasureMetadata metadata,
				final ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
				final IInternalCopperMeasure underlyingMeasure,
				final CopperLevelsAt... shiftOperations) {
			return bootstrap(new ShiftMeasure(metadata, continuousQueryHandlerParameters, underlyingMeasure, shiftOperations));
		}

		/**
		 * List overload, used by the createFrom methods to pass an existing measure's shifts back
		 * through the constructor, which sorts and checks them again.
		 */
		public ShiftMeasure create(
				final MeasureMetadata metadata,
				final ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
				final IInternalCopperMeasure underlyingMeasure,
				final List<CopperLevelsAt> shiftOperations) {

			return bootstrap(new ShiftMeasure(metadata, continuousQueryHandlerParameters, underlyingMeasure, shiftOperations));
		}

		@Override
		public ShiftMeasure createFrom(final ShiftMeasure measure,
				final List<IInternalCopperMeasure> dependencies) {
			// Replaces the underlying measure with the first dependency and keeps metadata,
			// parameters and shifts, so dependencies must not be empty or get(0) throws
			// IndexOutOfBoundsException.
			return create(
					measure.metadata,
					measure.continuousQueryHandlerParameters,
					dependencies.get(0),
					measure.shifts
			);
		}
		@Override
		public ShiftMeasure createFrom(ShiftMeasure base, ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
			// Copy that keeps metadata, underlying measure and shifts and only swaps the
			// continuous-query parameters.
			return create(base.metadata, continuousQueryHandlerParameters, base.underlyingMeasure, base.shifts);
		}

		@Override
		public ShiftMeasure createFromSafely(ShiftMeasure base, MeasureMetadata metadata) {
			// Copy that keeps underlying measure, parameters and shifts under new metadata.
			return create(metadata, base.continuousQueryHandlerParameters, base.underlyingMeasure, base.shifts);
		}

		@Override
		public String createDefaultName(final ShiftMeasure t) {
			// Names are grouped by kind: condition shifts first, then lambda shifts, then level
			// shifts, not in the order the operations were given. For example, with underlying
			// "pnl", a level shift on Desk and a condition shift on Date, the result is
			// "pnl.at(Date&Desk)". The source level of a level shift is not part of the name.
			final String levels = Stream
					.of(
							t.conditionShifts.stream().map(s -> s.level),
							t.lambdaShifts.stream().flatMap(s -> s.levels.stream()),
							t.levelShifts.stream().map(s -> s.level)
					)
					.flatMap(Function.identity())
					.map(LevelIdentifier::getLevelName)
					.collect(Collectors.joining("&"));
			// The first dependency is the underlying measure, since the constructor passes it as
			// the only dependency.
			return t.dependencies.getFirst().getName() + ".at(" + levels + ")";
		}
	}

	/** Condition shift operation. */
	public static class CopperConditionShift implements CopperLevelsAt {
		/** Shifted level. */
		final LevelIdentifier level;

		/** Value to override the current one with. */
		final Object value;

		public CopperConditionShift(
				final LevelIdentifier level,
				final Object value) {
			this.level = level;
			// Only the value is required to be non-null; the level is stored as given.
			this.value = Objects.requireNonNull(value, "Null shifted value");
		}

		public ConditionShift toLocationShift() {
			return new ConditionShift(this.level, this.value);
		}
	}

	/** Lambda shift operation. */
	public static class CopperLambdaShift implements CopperLevelsAt {
		/** Shifted levels. */
		final List<LevelIdentifier> levels;

		/** The serializable shift function, reading and writing the coordinates of an {@link
		 * com.ixdaro.tech.chunks.api.arrays.IWritableArray IWritableArray}.
		 */
		final SerializableConsumer<IWritableArray> shift;

		/**
		 * Simple (Serializable) lambda shift.
		 *
		 * @param levels Shifted levels
		 * @param lambda Serializable lambda shift writing the result at coordinates {@code
		 * [0]} of the output array
		 */
		public CopperLambdaShift(
				final List<LevelIdentifier> levels,
				final SerializableFunction<?, ?> lambda) {

			// Unchecked cast, so the lambda can serve as a cache key and be applied to the Object
			// read from the array.
			final SerializableFunction<Object, Object> castedLambda = (SerializableFunction<Object, Object>) lambda;

			this.levels = levels;
			// The static cache maps each lambda instance to one consumer. Building shifts from the
			// same lambda therefore yields the same consumer object, which LambdaShift.equals
			// relies on. The consumer reads coordinate 0, applies the lambda and writes the result
			// back to 0, so with several levels only the first coordinate changes.
			this.shift = Factory.SINGLE_VALUE_LAMBDA_CACHE.computeIfAbsent(
					castedLambda,
					k -> (IWritableArray a) -> a.write(0, castedLambda.apply(a.read(0)))
			);
		}

		/**
		 * Full lambda shift.
		 *
		 * <p>
		 * The lambda function reads and writes its original coordinates.
		 *
		 * @param levels Shifted levels.
		 * @param shifts Serializable lambda reading and writing the coordinates of the array.
		 */
		public CopperLambdaShift(
				final List<LevelIdentifier> levels,
				final SerializableConsumer<IWritableArray> shifts) {
			this.levels = levels;
			this.shift = shifts;
		}

		/**
		 * LambdaShift takes an ArrayList. An existing ArrayList is passed on as is and shared with
		 * this shift; any other list is copied first.
		 */
		public LambdaShift toLocationShift() {
			if (levels instanceof ArrayList) {
				return new LambdaShift((ArrayList<LevelIdentifier>) levels, this.shift);
			} else {
				return new LambdaShift(new ArrayList<>(levels), this.shift);
			}
		}
	}

	/** Level shifts operation. */
	public static class CopperLevelShift implements CopperLevelsAt {
		/** Shifted level. */
		final LevelIdentifier level;

		/** Level whose value overrides the current one. */
		final LevelIdentifier valueLevel;

		public CopperLevelShift(
				final LevelIdentifier level,
				final LevelIdentifier value) {
			this.level = level;
			this.valueLevel = value;
		}

		public LevelShift toLocationShift() {
			return new LevelShift(this.level, this.valueLevel);
		}
	}

	/** All shift operations of this measure. */
	protected final List<CopperLevelsAt> shifts = new ArrayList<>();

	/** Shifts defined by levels to have a new value substitute. */
	protected final Collection<CopperConditionShift> conditionShifts = new ArrayList<>();

	/** Shifts defined by levels to apply a lambda. */
	protected final Collection<CopperLambdaShift> lambdaShifts = new ArrayList<>();

	/** Shifts defined by a level to have a new value substitute by another level reference. */
	protected final Collection<CopperLevelShift> levelShifts = new ArrayList<>();

	/** Shifted measure. */
	protected final IInternalCopperMeasure underlyingMeasure;

	/**
	 * Arrays.asList gives a fixed-size view over the varargs, which is only read when the
	 * operations are copied into the collections.
	 */
	public ShiftMeasure(
			final MeasureMetadata metadata,
			final ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
			final IInternalCopperMeasure underlyingMeasure,
			final CopperLevelsAt... shifts) {
		this(metadata, continuousQueryHandlerParameters, underlyingMeasure, Arrays.asList(shifts));
	}

	public ShiftMeasure(
			final MeasureMetadata metadata,
			final ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
			final IInternalCopperMeasure underlyingMeasure,
			final List<CopperLevelsAt> shifts) {
		super(Collections.singletonList(underlyingMeasure), metadata, continuousQueryHandlerParameters);
		// Assigned before the shifts are added because checkShift reads underlyingMeasure to build
		// its error message.
		this.underlyingMeasure = underlyingMeasure;
		addConditionShifts(shifts);
	}

	/**
	 * Adds these shifts to the one existing.
	 *
	 * @param conditions Shifts to add.
	 */
	protected void addConditionShifts(final List<CopperLevelsAt> conditions) {
		// Collects every shifted level from all kinds in this batch, so that one duplicate check
		// can cover them together.
		List<LevelIdentifier> shiftedLevelList = new ArrayList<>();
		conditions.forEach(c -> {
			// Each operation goes into shifts before it is checked. An operation of any other
			// CopperLevelsAt type stays in shifts but in none of the per-kind collections, and
			// validate and getHierarchyDependencies then throw UnsupportedOperationException for
			// it.
			shifts.add(c);
			if (c instanceof CopperConditionShift condition) {
				shiftedLevelList.add(condition.level);
				// A singleton list is never empty, so this check can only fail for lambda shifts.
				checkShift(Collections.singletonList(condition.level));
				conditionShifts.add(condition);
			} else if (c instanceof CopperLambdaShift lambdaShift) {
				shiftedLevelList.addAll(lambdaShift.levels);
				checkShift(lambdaShift.levels);
				lambdaShifts.add(lambdaShift);
			} else if (c instanceof CopperLevelShift levelShift) {
				shiftedLevelList.add(levelShift.level);
				checkShift(Collections.singletonList(levelShift.level));
				levelShifts.add(levelShift);
			}
		});
		// For example, a condition shift on Date plus a lambda shift on [Date, Book] throws and
		// lists Date. The valueLevel of a level shift is not collected, so it may equal a shifted
		// level without error.
		checkDuplicates(shiftedLevelList);
	}

	protected static void checkDuplicates(List<LevelIdentifier> levels) {
		// Set.add returns false on a repeat occurrence, so the filter keeps only repeats. The
		// result set lists a level once even if it appears three times.
		final Set<LevelIdentifier> uniques = new HashSet<>(levels.size());
		final Set<LevelIdentifier> duplicates =
				levels.stream().filter(l -> !uniques.add(l)).collect(Collectors.toSet());
		if (!duplicates.isEmpty()) {
			throw new UserErrorException(
					"This measure contains multiple shift operations on the following levels : " + Arrays
							.toString(duplicates.toArray()));
		}
	}

	/**
	 * Checks that the list of shifted levels is not empty.
	 */
	protected void checkShift(List<LevelIdentifier> levels) {
		// The empty-list error is thrown and caught in the same block so it can be rethrown as the
		// cause of a message that names the measure. That message prefers this measure's name,
		// then the underlying measure's name, then a generic text.
		try {
			if (levels.isEmpty()) {
				throw new UserErrorException("The levels list is empty");
			}
		} catch (UserErrorException e) {
			final String thisName = getName();
			final String underlyingName = underlyingMeasure.getName();

			final String errorMessage;
			if (null != thisName) {
				errorMessage = "Encountered an error in the definition of the shift measure " + thisName;
			} else if (null != underlyingName) {
				errorMessage =
						"Encountered an error in the definition of a shift on measure " + underlyingName;
			} else {
				errorMessage = "Encountered an error in the definition of a shift measure";
			}
			throw new UserErrorException(errorMessage, e);
		}
	}

	@Override
	public Collection<HierarchyIdentifier> getHierarchyDependencies() {
		// Gathers every level that any shift touches, including the source level of level shifts,
		// and maps each to its hierarchy. The set removes repeated hierarchies.
		return shifts.stream()
				.<LevelIdentifier>mapMulti((c, mapper) -> {
					switch (c) {
						case CopperConditionShift condition -> mapper.accept(condition.level);
						case CopperLambdaShift condition -> condition.levels.forEach(mapper);
						case CopperLevelShift condition -> {
							mapper.accept(condition.level);
							mapper.accept(condition.valueLevel);
						}
						default -> throw new UnsupportedOperationException(c.toString());
					}
				})
				.map(LevelIdentifier::getHierarchy)
				.collect(Collectors.toSet());
	}

	@Override
	protected BaseCopperMeasure createNewInstance(final MeasureMetadata metadata) {
		return Factory.INSTANCE.createFrom(this, metadata);
	}

	@Override
	public BaseCopperMeasure createNewInstance(ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
		return Factory.INSTANCE.createFrom(this, continuousQueryHandlerParameters);
	}

	@Override
	public ShiftMeasure createNewInstance(List<IInternalCopperMeasure> newDependencies) {
		// Delegates to Factory.createFrom, which uses only the first of newDependencies as the new
		// underlying measure.
		return Factory.INSTANCE.createFrom(this, newDependencies);
	}

	@Override
	public void validate(IInternalCopperContext context) {
		// Every referenced level, including the source level of level shifts, must exist in the
		// context.
		for(var c : shifts) {
			if (c instanceof CopperConditionShift condition) {
				context.ensureExist(condition.level);
			} else if (c instanceof CopperLambdaShift lambdaShift) {
				lambdaShift.levels.forEach(context::ensureExist);
			} else if (c instanceof CopperLevelShift levelShift) {
				context.ensureExist(levelShift.level);
				context.ensureExist(levelShift.valueLevel);
			} else {
				throw new UnsupportedOperationException(c.toString());
			}
		}
	}

	@Override
	public int computeType(IInternalCopperContext context) {
		// Shifting only changes which location is read, so the type is the underlying measure's
		// type.
		return context.getMeasureType(this.underlyingMeasure);
	}

	@Override
	public boolean needsDataCube() {
		return false;
	}

	@Override
	public IMeasureMemberDescription toMeasureDescription(IInternalCopperContext context) {

		final PropertiesCodec codec =
				initializePropertiesCodec(context, this.underlyingMeasure);

		// Adds the "FULL_REFRESH" handler key only when the parameters ask to keep the default
		// handlers.
		if (continuousQueryHandlerParameters.keepDefaultHandlers()) {
			codec.addContinuousQueryHandlerKey("FULL_REFRESH");
		}
		// Each kind is written only when non-empty, under its own key: "conditions", "shifter" or
		// "levelCondition".
		if (!conditionShifts.isEmpty()) {
			final List<ConditionShift> conditionShiftProperty = conditionShifts.stream().map(
					CopperConditionShift::toLocationShift).toList();
			codec.write("conditions", conditionShiftProperty);
		}
		if (!lambdaShifts.isEmpty()) {
			final List<LambdaShift> lambdaShiftProperty = lambdaShifts.stream().map(
					CopperLambdaShift::toLocationShift).toList();
			codec.write("shifter", lambdaShiftProperty);
		}
		if (!levelShifts.isEmpty()) {
			final List<LevelShift> levelShiftProperty = levelShifts.stream().map(
					CopperLevelShift::toLocationShift).toList();
			codec.write("levelCondition", levelShiftProperty);
		}

		return new PostProcessorDescription(
				context.getMeasureName(this),
				"CopperII.Shift",
				codec.getTarget()
		);
	}

	@Override
	public CopperMeasure shift(CopperLevelsAt condition, CopperLevelsAt... conditions) {
		// Shifting a shift measure yields one combined measure rather than a nested one. The copy,
		// made with cloned metadata, already holds this measure's shifts, and the new operations
		// are appended to it.
		final ShiftMeasure newMeasure = (ShiftMeasure) this.createNewInstance(
						this.metadata.clone());
		final List<CopperLevelsAt> conditionList = new ArrayList<>();
		// The required first operation comes before the varargs, so the order of operations is
		// kept.
		conditionList.add(condition);
		conditionList.addAll(Arrays.asList(conditions));
		// The duplicate check inside this call covers the levels in conditionList.
		newMeasure.addConditionShifts(conditionList);
		return newMeasure;
	}

	/**
	 * Shift of a level to the value of another level.
	 *
	 * @see ConditionShift
	 */
	public static class LevelShift implements Serializable {
		/** Serial version UID. */
		private static final long serialVersionUID = 60011L;
		public final LevelIdentifier level;
		public final LevelIdentifier valueLevel;

		public LevelShift(LevelIdentifier level, LevelIdentifier valueLevel) {
			this.level = level;
			this.valueLevel = valueLevel;
		}

		/**
		 * getClass is compared, so an instance of a subclass never equals a LevelShift.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			final LevelShift that = (LevelShift) o;
			return level.equals(that.level) && valueLevel.equals(that.valueLevel);
		}

		@Override
		public int hashCode() {
			return Objects.hash(level, valueLevel);
		}
	}

	/**
	 * Shift of a level to a fixed value.
	 *
	 * @see LevelShift
	 */
	public static class ConditionShift implements Serializable {
		/** Serial version UID. */
		private static final long serialVersionUID = 60011L;

		/** Shifted level. */
		public final LevelIdentifier level;

		/** Value to override the current one with. */
		public final Object value;

		/**
		 * Unlike CopperConditionShift, this constructor does not reject a null value.
		 */
		public ConditionShift(
				final LevelIdentifier level,
				final Object value) {
			this.level = level;
			this.value = value;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			final ConditionShift that = (ConditionShift) o;
			return level.equals(that.level) && value.equals(that.value);
		}

		@Override
		public int hashCode() {
			return Objects.hash(level, value);
		}

		/**
		 * Custom serialization writes the level and then the value. If the value is not
		 * Serializable, it throws UserErrorException naming the value and its type.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeObject(level);
			if (!(value instanceof Serializable)) {
				throw new UserErrorException(
						String.format(
								"Trying to serialize Copper object %s, but the value %s is not Serializable. The type is %s",
								this.getClass().getSimpleName(),
								value,
								value.getClass()
						)
				);
			}
			out.writeObject(value);
		}
	}

	/**
	 * Shift of levels computed by a function.
	 */
	public static class LambdaShift implements Serializable {
		/** Serial version UID. */
		private static final long serialVersionUID = 60011L;
		public final ArrayList<LevelIdentifier> levels;
		public final SerializableConsumer<IWritableArray> func;

		public LambdaShift(ArrayList<LevelIdentifier> levels, SerializableConsumer<IWritableArray> func) {
			this.levels = levels;
			this.func = func;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			final LambdaShift that = (LambdaShift) o;
			// Equality depends on func.equals. For the single-value form, the shared cache yields
			// the same consumer object for the same lambda.
			return levels.equals(that.levels) && func.equals(that.func);
		}

		@Override
		public int hashCode() {
			return Objects.hash(levels, func);
		}
	}

}
