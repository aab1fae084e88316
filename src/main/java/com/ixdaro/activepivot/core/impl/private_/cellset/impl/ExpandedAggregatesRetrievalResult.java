package com.ixdaro.activepivot.core.impl.private_.cellset.impl;

import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.cellset.impl.PointListRetrievalResult;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.ScopeLocation;
import com.ixdaro.activepivot.core.impl.private_.postprocessing.AggregatesRetrievalRowResult;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationExpansionProcedure;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IValueProcedure;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IValuesProcedure;
import com.ixdaro.activepivot.core.intf.api.query.result.IPointProcedure;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.MeasureSignature;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.location.ILocationExpandingIterator;
import com.ixdaro.activepivot.core.intf.internal.location.IPointLocationList;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.chunks.api.arrays.IArray;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.table.IUnnamedColumnarTable;
import com.ixdaro.tech.chunks.internal.column.IColumn;
import com.ixdaro.tech.concurrency.api.interrupt.CancellationUtils;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * A decorator over an existing {@link IInternalIterableAggregatesRetrievalResult} which expands all points whose
 * coordinates contain ranges on the levels to expand (uses an {@link ILocationExpansionProcedure} to expand these ranges).
 *
 * <p> The {@link #forEachPoint(IPointProcedure)}, {@link #forEachPoint(int[],IPointProcedure)},
 * {@link #forEachPoint(int[], IValuesProcedure)} and {@link #forEachValue(IValueProcedure)} methods
 * expose a {@link IPointLocationReader locationReader} for each expanded location of the retrieved points.
 *
 */
public class ExpandedAggregatesRetrievalResult implements IInternalIterableAggregatesRetrievalResult {

	/** Underlying scope. */
	protected final IScopeLocation scope;

	/** Underlying delegate. */
	protected final IInternalIterableAggregatesRetrievalResult underlying;

	/** Levels to expand. */
	protected final List<? extends ILevelInfo> expandedLevels;

	/** The expansion procedure to apply on locations. */
	protected final ILocationExpansionProcedure expansionProcedure;

	/** Hierarchies for scope expansion. */
	protected final List<? extends IHierarchy> hierarchies;

	/**
	 * @see IAggregatesRetrievalResult#getFilter()
	 */
	protected final ICubeFilter filter;

	/** tracker */
	protected final IRetrievalResultTracker tracker;

	/**
	 * Instantiate the {@link ExpandedAggregatesRetrievalResult}.
	 */
	public ExpandedAggregatesRetrievalResult(final IScopeLocation scope, final ICubeFilter filter, final IInternalIterableAggregatesRetrievalResult underlying,
			final List<? extends ILevelInfo> expandedLevels, final List<? extends IHierarchy> hierarchies, final ILocationExpansionProcedure expansionProcedure) {
		// A scope whose point is null means no facts can exist there; the static factory returns
		// null for that case instead of building this decorator.
		assert (scope.getPoint() != null) : "Invalid scope for " + scope.getScope();
		this.scope = scope;
		this.underlying = underlying;
		this.expandedLevels = expandedLevels;
		this.hierarchies = hierarchies;
		this.expansionProcedure = expansionProcedure;
		this.filter = filter;
		// The tracker is taken from the underlying result once, so contributions from this
		// decorator and from results it spawns count against the same retrieval.
		this.tracker = this.underlying.getRetrievalResultTracker();
	}

	/**
	 * Create the {@link ILocationExpandingIterator expanding iterator} to be used when iterating on the locations of
	 * this result.
	 *
	 * @return An expanding iterator.
	 */
	protected ILocationExpandingIterator createExpandingIterator() {
		// Built per iteration call, since the iterator is reset for every underlying point and
		// holds state while it runs.
		return InternalLocationUtil.expand(getLocation(), getHierarchicalMapping(), this.expansionProcedure, getAdditionalExpansionLevels(), this.hierarchies);
	}

	/**
	 * From the levels to expand given to this class at construction, filter out those that are expanded by the expansion procedure.
	 * @return The levels to expand.
	 */
	private List<? extends ILevelInfo> getAdditionalExpansionLevels() {
		// With no expansion procedure, or one that expands nothing, every requested level must be
		// expanded by range here.
		if (this.expansionProcedure == null || this.expansionProcedure.getExpansionLevels().isEmpty()) {
			return this.expandedLevels;
		} else {
			// Levels the procedure already expands are removed so that no level is expanded twice,
			// which would yield duplicate locations.
			final Set<ILevelInfo> expansionProcedureLevels = new HashSet<>(this.expansionProcedure.getExpansionLevels());
			return this.expandedLevels.stream().filter((l) -> !expansionProcedureLevels.contains(l)).collect(Collectors.toList());
		}
	}

	@Override
	public ICubeFilter getFilter() {
		return this.filter;
	}

	@Override
	public IRetrievalResultTracker getRetrievalResultTracker() {
		return tracker;
	}

	@Override
	public void forEachPoint(final IPointProcedure procedure) {
		final ILocationExpandingIterator expander = createExpandingIterator();
		// One row view is reused for all points and moved to each row, so no object is allocated
		// per point.
		final AggregatesRetrievalRowResult aggregates = new AggregatesRetrievalRowResult(this, 0);
		this.underlying.forEachPoint((pointReader, rowId) -> {
			aggregates.moveToRow(rowId);
			// The expander must be reset before iterating, otherwise it would still expand the
			// previous point's coordinates.
			expander.reset(pointReader, aggregates);
			// Returning false from the procedure stops both the expansion of this point and the
			// outer iteration over the underlying points.
			return expander.forEachInterruptible((locationReader) -> {
				return procedure.execute(locationReader, rowId);
			});
		});
	}

	@Override
	public void forEachPoint(final int[] underlyingMeasures, final IPointProcedure procedure) {
		final ILocationExpandingIterator expander = createExpandingIterator();
		final AggregatesRetrievalRowResult aggregates = new AggregatesRetrievalRowResult(this, 0);
		this.underlying.forEachPoint(underlyingMeasures, (pointReader, rowId) -> {
			aggregates.moveToRow(rowId);
			expander.reset(pointReader, aggregates);
			return expander.forEachInterruptible((locationReader) -> {
				return procedure.execute(locationReader, rowId);
			});
		});
	}

	@Override
	public void forEachPoint(final int[] underlyingMeasures, final IValuesProcedure procedure) {
		final ILocationExpandingIterator expander = createExpandingIterator();
		final AggregatesRetrievalRowResult aggregates = new AggregatesRetrievalRowResult(this, 0);
		this.underlying.forEachPoint(underlyingMeasures, (pointReader, rowId, values) -> {
			aggregates.moveToRow(rowId);
			expander.reset(pointReader, aggregates);
			return expander.forEachInterruptible((locationReader) -> {
				return procedure.execute(locationReader, rowId, values);
			});
		});
	}

	@Override
	public void forEachValue(final IValueProcedure procedure) {
		final ILocationExpandingIterator expander = createExpandingIterator();
		final AggregatesRetrievalRowResult aggregates = new AggregatesRetrievalRowResult(this, 0);
		this.underlying.forEachValue((pointReader, rowId, measure, measureId) -> {
			aggregates.moveToRow(rowId);
			expander.reset(pointReader, aggregates);
			return expander.forEachInterruptible((locationReader) -> {
				return procedure.execute(locationReader, rowId, measure, measureId);
			});
		});
	}

	@Override
	public IAggregatesRetrievalResult transform(final IMeasureMember measure, final int[] underlyingMeasures, final ITransformProcedure procedure) {
		// The target starts with no measures; only the transformed column is added once every
		// expanded location has been written.
		final PointListRetrievalResult result = PointListRetrievalResult.createEmptyResult(this.scope, getFilter(), (IAggregatedMeasure[]) null, this.tracker.spawn());
		final IColumn<?> columnToWrite = result.createResultColumn(MeasureSignature.from(measure));
		final IArrayCursor columnToWriteCursor = columnToWrite.createArrayCursor();
		final IPointLocationList pointsList = result.getPoints();
		final IRetrievalResultTracker resultTracker = result.getTracker();
		forEachPoint(underlyingMeasures, new AInterruptibleValuesProcedure() {
			/** A mapping buffer to ensure that no temporary object will be created in computations */
			int[] buffer = pointsList.createMappingBuffer();
			@Override
			protected boolean doExecute(final IPointLocationReader pointReader, final int rowId, final IRecordReader values) {
				// Several expanded locations can map to the same target point, in which case the
				// later transform writes over the same cell.
				final long posWithFlags = pointsList.mapLocationInScope(pointReader, buffer);
				// This flag bit marks a point newly added to the target list, which is counted
				// once in the result tracker.
				if (Bits.isSet(posWithFlags, 8589934592L)) {
					resultTracker.contribute(1L);
				}
				// When the list keeps a reference to the buffer, it is cloned so that later
				// mappings do not overwrite data it holds.
				if (!Bits.isSet(posWithFlags, 17179869184L)) {
					// If a new point was added to the mapped scope, we lose the buffer, we can't keep using it.
					buffer = buffer.clone();
				}
				final int targetPoint = Bits.unpack2(posWithFlags);
				// The column grows to cover the target index; for example targetPoint 9 needs a
				// capacity of at least 10.
				columnToWrite.growCapacity(targetPoint + 1);
				columnToWriteCursor.moveToPosition(targetPoint);
				procedure.transform(pointReader, rowId, values, columnToWriteCursor);
				return true;
			}
		});
		result.addAdditionalMeasure(MeasureSignature.from(measure), columnToWrite);
		return result;
	}

	@Override
	public IAggregatesRetrievalResult reduce(final ILocation reducedLocation,
			final IMeasureMember measure,
			final int[] underlyingMeasures,
			final IAggregationFunction aggregationFunction,
			final ITransformProcedure transformProcedure) {
		final IInternalHierarchicalMapping mapping = getHierarchicalMapping();
		final IScopeLocation reducedScope = ScopeLocation.asScopeLocation(reducedLocation, mapping);
		final ReductionProcedureOnTransformedValues proc = new ReductionProcedureOnTransformedValues(
				AResultReductionProcedure.createReducedPointList(reducedScope, mapping),
				aggregationFunction,
				CancellationUtils.getCurrentInterruptor(),
				transformProcedure);
		forEachPoint(underlyingMeasures, proc);
		// The reduced result gets its own tracker spawned from this one instead of sharing it
		// directly.
		return proc.createReducedResult(getFilter(), MeasureSignature.from(measure), this.tracker.spawn());
	}

	@Override
	public IIterableAggregatesRetrievalResult expandResult(final List<? extends IHierarchy> hierarchies, final ILocation expandScope) {
		return expandResult(this, hierarchies, expandScope, this.filter, null);
	}

	@Override
	public IIterableAggregatesRetrievalResult expandResult(
			final List<? extends IHierarchy> hierarchies,
			final ILocation expandScope,
			final ICubeFilter filter) {
		return expandResult(this, hierarchies, expandScope, filter, null);
	}

	@Override
	public IIterableAggregatesRetrievalResult expandResult(
			final List<? extends IHierarchy> hierarchies,
			final ILocation expandScope,
			final ILocationExpansionProcedure expansionProcedure) {
		return expandResult(this, hierarchies, expandScope, this.filter, expansionProcedure);
	}

	@Override
	public IIterableAggregatesRetrievalResult expandResult(
			final List<? extends IHierarchy> hierarchies,
			final ILocation expandScope,
			final ICubeFilter filter,
			final ILocationExpansionProcedure expansionProcedure) {
		return expandResult(this, hierarchies, expandScope, filter, expansionProcedure);
	}

	/**
	 * Extend a given {@link IInternalIterableAggregatesRetrievalResult} with a provided list of levels, and return the new
	 * {@link ExpandedAggregatesRetrievalResult}.
	 *
	 * @param result           The result to extend.
	 * @param hierarchies      The list of all hierarchies in the cube.
	 * @param levelsToExpand   The list of levels to expand.
	 * @param expansionProcedure	{@link ILocationExpansionProcedure}
	 * @return The new result.
	 */
	public static IIterableAggregatesRetrievalResult expandResult(final IInternalIterableAggregatesRetrievalResult result,
			final List<? extends IHierarchy> hierarchies, final List<? extends ILevelInfo> levelsToExpand, final ILocationExpansionProcedure expansionProcedure) {
		final IScopeLocation scope = result.getLocation();
		// The new scope replaces the coordinates on the given levels with ranges, so every member
		// of those levels is enumerated.
		final IScopeLocation expScope = new ScopeLocation(LocationUtil.createRangeLocation(levelsToExpand, scope), scope.getHierarchicalMapping());
		return new ExpandedAggregatesRetrievalResult(expScope, result.getFilter(), result, levelsToExpand, hierarchies, expansionProcedure);
	}

	/**
	 * Extend the given location.
	 *
	 * @param result       result to expand
	 * @param hierarchies  Hierarchies of the cube
	 * @param expandScope  Range of levels to expand
	 * @param filter       Filter
	 * @param expansionProcedure {@link ILocationExpansionProcedure}
	 * @return the expanded result
	 */
	public static IIterableAggregatesRetrievalResult expandResult(final IInternalIterableAggregatesRetrievalResult result,
			final List<? extends IHierarchy> hierarchies,
			final ILocation expandScope,
			final ICubeFilter filter,
			final ILocationExpansionProcedure expansionProcedure) {
		// A null return from this method means the expanded scope can contain no facts; callers
		// must handle null.
		final IScopeLocation expandResultScope = ScopeLocation.asScopeLocation(expandScope, result.getHierarchicalMapping());

		// If expandScope guarantees the absence of facts, then return null instead of the current object
		if (expandResultScope.getPoint() == null) {
			return null;
		}

		final IScopeLocation scope = result.getLocation();
		final List<ILevelInfo> levelsToExpand = new ArrayList<>();
		final int numHierarchies = expandScope.getHierarchyCount();
		for (int h = 0; h < numHierarchies; h++) {
			// Hierarchy h of the location is read at index h + 1 in this list, so the list must
			// have one more entry than the location has hierarchies.
			final IHierarchy hier = hierarchies.get(h + 1);
			if (hier.isEmpty()) {
				// An empty hierarchy has no members, so no combination of
				// members can result in a fact (null or not), so we do not
				// expose it in the result.
				return null;
			}
			// Only hierarchies where the expanded scope is deeper than the current result add
			// levels to expand.
			final int expandedDepth = expandScope.getLevelDepth(h);
			final int resultDepth = scope.getLevelDepth(h);
			if (resultDepth != expandedDepth) {
				// result is not at the same depth as expanded, add levels crossed by ranges in expanded that were not already in scope
				final List<? extends ILevelInfo> levels = hier.getLevels();
				final Object[] path = LocationUtil.copyPath(expandScope, h);
				if (!hier.getHierarchyInfo().isVirtual()) {
					// non-virtual hierarchies must have at least one member,
					// otherwise there is no way to expand a range in scope to
					// this hierarchy without ending with no fact.
					final Iterator<? extends IMember> it = hier.membersIterator(path);
					if (!it.hasNext()) {
						return null;
					}
				} // do not check for first member of virtual hierarchies, some of their members can be null for missing dimensions
				// Only levels between the result depth and the expanded depth whose coordinate is
				// a range are expanded; fixed coordinates are kept as they are.
				for (int currentDepth = scope.getLevelDepth(h), maxDepth = expandScope.getLevelDepth(h); currentDepth < maxDepth; currentDepth++) {
					final Object discriminator = path[currentDepth];
					if (LocationUtil.isRangeMember(discriminator)) {
						levelsToExpand.add(levels.get(currentDepth));
					}
				}
			}
		}
		return new ExpandedAggregatesRetrievalResult(expandResultScope, filter, result, levelsToExpand, hierarchies, expansionProcedure);
	}

	// Simple delegations

	@Override
	public int getColumnCount() {
		return this.underlying.getColumnCount();
	}

	@Override
	public boolean isNull(final int row, final int column) {
		return this.underlying.isNull(row, column);
	}

	@Override
	public Object read(final int row, final int column) {
		return this.underlying.read(row, column);
	}

	@Override
	public boolean readBoolean(final int row, final int column) {
		return this.underlying.readBoolean(row, column);
	}

	@Override
	public int readInt(final int row, final int column) {
		return this.underlying.readInt(row, column);
	}

	@Override
	public long readLong(final int row, final int column) {
		return this.underlying.readLong(row, column);
	}

	@Override
	public double readDouble(final int row, final int column) {
		return this.underlying.readDouble(row, column);
	}

	@Override
	public float readFloat(final int row, final int column) {
		return this.underlying.readFloat(row, column);
	}

	@Override
	public IInternalHierarchicalMapping getHierarchicalMapping() {
		return this.underlying.getHierarchicalMapping();
	}

	@Override
	public IScopeLocation getLocation() {
		return this.scope;
	}

	@Override
	public Set<String> getMeasures() {
		return this.underlying.getMeasures();
	}

	@Override
	public boolean isEmpty() {
		return this.underlying.isEmpty();
	}

	@Override
	public boolean hasValuesForMeasure(String measure) {
		return this.underlying.hasValuesForMeasure(measure);
	}

	@Override
	public int getMeasureId(final String measure) {
		return this.underlying.getMeasureId(measure);
	}

	@Override
	public int[] getMeasureIds(final List<String> measures, final Consumer<String> noMeasureHandler) {
		return this.underlying.getMeasureIds(measures, noMeasureHandler);
	}

	@Override
	public IArray getColumn(final int columnId) {
		// The underlying result must also be an IUnnamedColumnarTable, otherwise this cast throws
		// ClassCastException.
		return ((IUnnamedColumnarTable) this.underlying).getColumn(columnId);
	}

	@Override
	public List<String> getColumnNames() {
		return this.underlying.getColumnNames();
	}

	@Override
	public int getType(final int columnIndex) {
		return this.underlying.getType(columnIndex);
	}

	@Override
	public IRecordFormat createRecordFormat(final int... measureIds) {
		return this.underlying.createRecordFormat(measureIds);
	}

	@Override
	public void transferValues(final int rowId, final int[] measureIds, final IWritableRecord measureValues) {
		this.underlying.transferValues(rowId, measureIds, measureValues);
	}

	@Override
	public IInternalIterableAggregatesRetrievalResult restrictToMeasures(final String... selectedMeasures) {
		// The restricted copy keeps the same scope, levels and expansion procedure, so only the
		// measures change.
		return new ExpandedAggregatesRetrievalResult(this.scope, this.filter,
				this.underlying.restrictToMeasures(selectedMeasures), this.expandedLevels, this.hierarchies, this.expansionProcedure);
	}

	@Override
	public IInternalIterableAggregatesRetrievalResult restrictToMeasures(final Collection<? extends IMeasureMember> selectedMeasures) {
		return new ExpandedAggregatesRetrievalResult(this.scope, this.filter,
				this.underlying.restrictToMeasures(selectedMeasures), this.expandedLevels, this.hierarchies, this.expansionProcedure);
	}

	@Override
	public String toString() {
		return PointListRetrievalResult.toString(this);
	}
}
