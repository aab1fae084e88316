package com.ixdaro.activepivot.copper.internal.measure.window;

import com.ixdaro.activepivot.copper.api.Window;
import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.internal.operation.function.ConstantCopperFunction;
import com.ixdaro.activepivot.copper.internal.operation.function.ICopperFunction;
import com.ixdaro.activepivot.copper.private_.operation.function.ACopperFunction;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.copper.CopperLevel;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperHierarchy;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperLevel;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Provides aggregation measures that can be computed on a range of records (or rows) in the fact
 * table based on a window specification.
 *
 * <p>A window contains a hierarchy, a range and a partitioning specification.
 */
public class WindowBuilder implements Window {


	/**
	 * The exception message of an incorrect partitionBy level.
	 */
	public static final String INCORRECT_PARTITIONBY_LEVEL_MESSAGE_PATTERN =
			"The specified level in partitionBy() (%s) should belong to" +
					" the hierarchy specified in orderBy() (%s)." +
					" Other levels that do not belong to it are implicitly used as window partitioning";

	/**
	 * The {@link IHierarchy} on which the {@link Window} is defined.
	 */
	public final IInternalCopperHierarchy hierarchy;

	/**
	 * If the aggregation should be reversed.
	 */
	public final boolean reverse;

	/**
	 * The range of the {@link Window}.
	 */
	public final CopperRange range;

	/**
	 * The {@link ICopperFunction} defining the list of levels to use in the window partitioning
	 */
	public final ICopperFunction partitionByLevel;

	/**
	 * <code>true</code> if the {@link #hierarchy} is ordered,
	 * <code>false</code> otherwise.
	 */
	public final boolean ordered;

	/**
	 * A callback to check some properties of a {@link Window}.
	 *
	 * <p>For example the validator can check that the bottomLevel exists
	 */
	protected final Consumer<IInternalCopperContext> validator;

	/**
	 * Constructor.
	 *
	 * @param ordered        if the {@link #hierarchy} is ordered
	 * @param hierarchy      the hierarchy used in the window
	 * @param reverse        if the window should be reversed
	 * @param range          the range in the hierarchy fact to compute the aggregation
	 * @param partitionByLevel the {@link ICopperFunction} giving the partitioning levels.
	 *                       If <code>null</code>, an empty list of levels is used.
	 * @param validator      performs user error check
	 */
	public WindowBuilder(final boolean ordered,
			final IInternalCopperHierarchy hierarchy,
			final boolean reverse,
			final CopperRange range,
			final ICopperFunction partitionByLevel,
			final @NonNull Consumer<IInternalCopperContext> validator) {
		this.ordered = ordered;
		this.hierarchy = hierarchy;
		this.reverse = reverse;
		this.range = range;
		// A null partitioning is replaced by a constant empty level list, so partitionByLevel is
		// never null after construction.
		this.partitionByLevel = partitionByLevel == null
				? new ConstantCopperFunction(Collections.emptyList(), Types.TYPE_OBJECT)
				: partitionByLevel;
		this.validator = validator;
	}

	@Override
	public Window reverse() {
		// Each builder method returns a new instance and leaves this one unchanged. Calling
		// reverse twice still gives a reversed window, because true is set rather than toggled.
		return new WindowBuilder(this.ordered, this.hierarchy, true, this.range, this.partitionByLevel, this.validator);
	}

	@Override
	public Window partitionBy(final CopperLevel level) {
		// As we use a constant value provider, we can also check if the specified level is correct at the definition of the Window
		final LevelIdentifier levelIdentifier = ((IInternalCopperLevel) level).getIdentifier();
		// The level must belong to the ordered hierarchy. This check runs when the window is
		// defined, not later at query time.
		if(!this.hierarchy.getIdentifier().equals(levelIdentifier.getHierarchy())) {
			throw new UserErrorException(String.format(INCORRECT_PARTITIONBY_LEVEL_MESSAGE_PATTERN, level, this.hierarchy));
		}
		// The existing validator is chained, so checks from earlier calls still run, and the
		// level's existence is checked only when validate is called.
		return new WindowBuilder(this.ordered, this.hierarchy, this.reverse, this.range,
				new ConstantPartitionByValueProvider(levelIdentifier),
				validator.andThen(context -> context.ensureExist(levelIdentifier)));
	}

	@Override
	public Window rangeBetween(final int start, final int end) {
		// The new range is checked at once, so start greater than end throws here.
		return new WindowBuilder(this.ordered,
				this.hierarchy,
				this.reverse,
				CopperRange.between(start, end),
				this.partitionByLevel,
				this.validator);
	}

	/**
	 * The current row is never excluded from the window.
	 *
	 * @return <code>false</code>
	 */
	public boolean isCurrentExcluded() {
		return false;
	}

	/**
	 * Run any custom checks on this {@link Window} specification (user error, if any are detected).
	 *
	 * @param context the context in which the aggregation is used.
	 */
	public void validate(final IInternalCopperContext context) {
		this.validator.accept(context);
	}

	/**
	 * Function always returning the levels of the hierarchy down to the bottom level supplied.
	 */
	@RequiredArgsConstructor
	@EqualsAndHashCode
	static public class ConstantPartitionByValueProvider extends ACopperFunction {
		private static final long serialVersionUID = 51100L;

		/** the bottom level to include in the traversal */
		final protected LevelIdentifier bottomLevel;

		/** the traversal levels to return */
		@EqualsAndHashCode.Exclude
		protected List<ILevelInfo> traversalPartitionLevels;

		@Override
		public int getOutputType() {
			return Types.TYPE_OBJECT;
		}

		@Override
		public void init(final IActivePivot pivot) {
			final IHierarchy traversalHierarchy =
					HierarchiesUtil.getHierarchy(pivot, this.bottomLevel.getHierarchy());

			// Levels are kept down to the bottom level's ordinal inclusive, skipping the ALL
			// level. For example, with levels ALL(0), Year(1), Month(2), Day(3) and a bottom level
			// of Month, the result is Year and Month.
			final int ordinal = HierarchiesUtil.getLevel(pivot, this.bottomLevel).getOrdinal();
			this.traversalPartitionLevels = new ArrayList<>();
			for (final ILevelInfo lvl : traversalHierarchy.getLevels()) {
				if (lvl.getOrdinal() <= ordinal &&
						lvl.getClassificationType() != ILevelInfo.ClassificationType.ALL) {
					this.traversalPartitionLevels.add(lvl);
				}
			}
		}

		@Override
		public void evaluate(final ILocation location,
				final IRecordReader values,
				final IContext context,
				final IWritableCell resultCell) {
			// The list is computed once in init, so init must run before evaluate, or null is
			// written.
			resultCell.write(this.traversalPartitionLevels);
		}
	}

	/**
	 * Returns the levels of the hierarchy above the parent depth of the evaluated location.
	 */
	@RequiredArgsConstructor
	@EqualsAndHashCode
	static public class PartitionByParentProvider extends ACopperFunction {
		private static final long serialVersionUID = 51100L;

		/**
		 * Input hierarchy representing all the traversal structure.
		 */
		final protected HierarchyIdentifier hierarchy;

		/**
		 * The hierarchy info on which the traversal is working.
		 */
		@EqualsAndHashCode.Exclude
		protected IHierarchyInfo traversalHierarchy;

		/**
		 * The hierarchy levels defining the traversal.
		 */
		@EqualsAndHashCode.Exclude
		private List<ILevelInfo> traversalHierarchyLevels;

		@Override
		public int getOutputType() {
			return Types.TYPE_OBJECT;
		}

		@Override
		public void init(final IActivePivot pivot) {
			final IHierarchy hier =
					HierarchiesUtil.getHierarchy(pivot, this.hierarchy);
			this.traversalHierarchy = hier.getHierarchyInfo();
			this.traversalHierarchyLevels = hier.getLevels();
		}

		@Override
		public void evaluate(final ILocation location,
				final IRecordReader values,
				final IContext context,
				final IWritableCell resultCell) {

			//Level info used to compute the depth of the partition.
			final List<ILevelInfo> traversalPartitionLevels = new ArrayList<>();
			// The depth is reduced by one to stop at the parent of the location. For example, at
			// depth 3 only levels with ordinal below 2 are kept.
			final int depth = LocationUtil.getDepth(location, this.traversalHierarchy) - 1;
			for (final ILevelInfo lvl : this.traversalHierarchyLevels) {
				// Levels are walked in ordinal order, so the first level at or past the parent
				// depth ends the loop.
				if (lvl.getOrdinal() >= depth) {
					break;
				}
				if (lvl.getClassificationType() != ILevelInfo.ClassificationType.ALL) {
					traversalPartitionLevels.add(lvl);
				}
			}
			// A fresh list is built for each call because the result depends on the evaluated
			// location.
			resultCell.write(traversalPartitionLevels);
		}
	}

	@Override
	public String toString() {
		return "Window[Hierarchy : " + this.hierarchy +
				" ;Range : " + this.range +
				" ;IsOrdered : " + this.ordered +
				" ;Reversed : " + this.reverse + "]";
	}
}
