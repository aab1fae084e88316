package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.ChildPrefetcher;
import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.HierarchyComparator;
import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.internal.cellset.IScopedAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesCore;
import com.ixdaro.activepivot.core.intf.private_.formula.IOperandData;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.impl.Bitmap;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This operand represents the formula <code>childAggregatedValues(measureName, hierarchyDimension,
 * sorted)</code> function that returns the values of a specific measure for all the children of the
 * given location in the given hierarchy dimension. If the given measure is not present, then the
 * resulting collection will not contain the corresponding value.
 * <p>
 * If <code>sorted</code> is set to true, then children are sorted in the order of the hierarchy
 * dimension.
 *
 * @see IOperand
 */
public class OperandChildAggregatedValues extends AAxisDependentOperand {

	/** Class logger */
	protected final static Logger logger = MessagesCore.getLogger(OperandChildAggregatedValues.class);

	/**
	 * @see AOperand#AOperand(IActivePivot, IMeasuresProvider, List)
	 */
	public final static String PLUGIN_TYPE = "childAggregatedValues";

	/**
	 * The name of the measure to use.
	 */
	protected final String measureName;

	/**
	 * The {@link IPrefetcher} used to prefetch this operator.
	 */
	protected final IPrefetcher<?> scopePrefetcher;

	/**
	 * If set to <code>true</code>, then the children are sorted in the order of the hierarchy
	 * dimension.
	 */
	protected final boolean doSort;

	/**
	 * Builds an {@link OperandChildAggregatedValues}.
	 *
	 * @param pivot
	 *            The pivot to which this operand belongs.
	 * @param measuresProvider
	 *            The provider of measures to which this operand must be notified.
	 * @param parameters
	 *            Description of the coordinate. This array is expected to have 2 or 3 values:
	 *            <ul>
	 *            <li>The 1st is the name of the measure.</li>
	 *            <li>The 2nd is the name of the hierarchy dimension.</li>
	 *            <li>The optional 3rd is a boolean indicating if the result should be sorted.</li>
	 *            </ul>
	 * @throws IxdaRoException
	 *             If the hierarchy dimension cannot be found.
	 */
	public OperandChildAggregatedValues(final IActivePivot pivot,
			final IMeasuresProvider measuresProvider,
			final List<String> parameters) throws IxdaRoException {
		// The hierarchy dimension is the 2nd parameter, not the 1st; a list with fewer than 2
		// entries fails here with an index error.
		super(pivot, measuresProvider, parameters.get(1), ParseLevelOption.UNNEEDED);

		this.measureName = parameters.get(0);
		// Sorting is off unless a 3rd parameter is present and parses as true; any other text,
		// including a typo, means unsorted.
		this.doSort = parameters.size() > 2 && Boolean.parseBoolean(parameters.get(2));
		// The prefetcher fetches only this one measure, for the children along the operand's
		// hierarchy.
		this.scopePrefetcher =
				new ChildPrefetcher(pivot,
						measuresProvider,
						Collections.singleton(this.measureName),
						this.hierarchyInfo.getIdentifier());
	}

	@Override
	public IOperandData evaluate(final ILocation location,
			final IScopedAggregatesRetrievalResult prefetchResults) throws IxdaRoException {
		// Without prefetched results the operand yields static data built with no value, instead
		// of failing.
		return prefetchResults != null
				? new ChildAggregatedValuesData(location, prefetchResults)
				: new StaticOperandData<>();
	}

	@Override
	public IPrefetcher<?> getScopePrefetcher() {
		return this.scopePrefetcher;
	}

	@Override
	public Set<Class<? extends IContextValue>> getContextDependencies() {
		// A measure name that does not resolve is logged and gives null, not an empty set, so
		// callers must handle null.
		final IMeasureMember measure = getMeasure(this.measureName);
		if (measure != null) {
			final Set<Class<? extends IContextValue>> dependencies = new HashSet<>();
			dependencies.addAll(measure.getContextDependencies());
			// Subcube properties are always added on top of the measure's own dependencies, since
			// the children results are read through the cube filter from the context.
			dependencies.add(ISubCubeProperties.class);
			return dependencies;
		} else {
			OperandChildAggregatedValues.logger.log(Level.WARNING,
					"Formula operand could not find a measure with name " + this.measureName);
			return null;
		}
	}

	@Override
	public String getType() {
		return OperandChildAggregatedValues.PLUGIN_TYPE;
	}

	/**
	 * Data required by the operand to obtain values of the measure for the children of a given
	 * location.
	 */
	protected class ChildAggregatedValuesData implements IOperandData {

		/**
		 * The relevant aggregation results <br>
		 * <b>Only contains the data below what the incoming locations are referring to.</b>
		 */
		protected final IAggregatesRetrievalResult childrenResults;

		/**
		 * Row ids of the children, indexed by their parent location.
		 */
		protected final Map<ILocation, IBitmap> childrenIndex = new HashMap<>();

		/**
		 * Constructor.
		 * 
		 * @param parentRangeLoc
		 *            The location of the parents.
		 * @param prefetchResults
		 *            The retrieval results which will be used to extract the aggregated values of
		 *            each child of the given location.
		 */
		public ChildAggregatedValuesData(final ILocation parentRangeLoc,
				final IScopedAggregatesRetrievalResult prefetchResults) {
			// The location depth is read at ordinal - 1; the comparison below uses the hierarchy
			// list at the ordinal itself, so the two indexings differ by one.
			final int hierarchyOrdinal = OperandChildAggregatedValues.this.hierarchyInfo.getOrdinal();
			final int levelDepth = parentRangeLoc.getLevelDepth(hierarchyOrdinal - 1);
			// check that we are not already at the last level
			if (levelDepth < OperandChildAggregatedValues.this.pivotReference.get().getHierarchies()
					.get(hierarchyOrdinal)
					.getLevels()
					.size()) {

				// we create a RangeLoc with only the HierarchyDimension of
				// interest
				final ILocation childrenRangeLoc =
						InternalLocationUtil.createRangelocation(
								parentRangeLoc,
								ArrayUtil.mutableMap(hierarchyOrdinal, levelDepth));
				// The children range location differs from the parent only on this hierarchy,
				// where it is set to the parent's depth.
				this.childrenResults =
						prefetchResults.getResult(
								childrenRangeLoc,
								CubeFilter.getFromContext(OperandChildAggregatedValues.this.pivotReference
										.get()
										.getContext()));

				// Each retrieved point is mapped back to its parent location by intersecting with
				// the parent range pattern, so getValues can look children up by parent.
				if (this.childrenResults != null) {
					final int measureId = this.childrenResults.getMeasureId(OperandChildAggregatedValues.this.measureName);
					this.childrenResults.forEachPoint(new int[] { measureId }, (pointReader, rowId) -> {
						final ILocation parentLocation =
								parentRangeLoc.createRangeCoordPattern().intersect(pointReader);
						// One bitmap of row ids per parent; children of the same parent accumulate
						// in it.
						final IBitmap bitmap = this.childrenIndex.computeIfAbsent(parentLocation, k -> new Bitmap());
						bitmap.set(rowId);

						return true;
					});
				}
			} else {
				// At the last level there are no children, so the index stays empty and getValues
				// returns an empty list for every location.
				this.childrenResults = null;
			}
		}

		@Override
		public List<Object> getValues(final ILocation location) {
			// A location with no indexed children, including one not under the parent range,
			// yields an empty list rather than null.
			final IBitmap childrenRowIds = this.childrenIndex.get(location);
			if (childrenRowIds == null) {
				return Collections.emptyList();
			}
			// Holds because the index is filled only when childrenResults is non-null.
			assert this.childrenResults != null;

			final List<Object> children = new ArrayList<>(childrenRowIds.cardinality());

			// get the measure value for each child
			final int columnId = this.childrenResults.getMeasureId(OperandChildAggregatedValues.this.measureName);
			// Sorting rebuilds the child points, orders them by the hierarchy comparator, then
			// maps each point back to its row before reading.
			if (OperandChildAggregatedValues.this.doSort) {
				final IHierarchy hier = OperandChildAggregatedValues.this.getHierarchy(OperandChildAggregatedValues.this.hierarchyInfo.getOrdinal());
				final SortedSet<ILocation> sortedLocations =
						new TreeSet<>(new HierarchyComparator(hier.getHierarchyInfo(), hier.getLevels()));
				childrenRowIds.forEachBit(rowId -> {
					// Immutable copies are stored because the point returned for a row is kept in
					// the set after the loop moves on.
					sortedLocations
							.add(this.childrenResults.getPoint(rowId).asImmutable());
					return true;
				});

				for (final ILocation loc : sortedLocations) {
					final int rowId = this.childrenResults.getRow(loc);
					final Object value = this.childrenResults.read(rowId, columnId);
					// Only not-null values
					if (null != value) {
						children.add(value);
					}
				}
			} else {
				// Unsorted output follows row id order in the bitmap, not hierarchy order.
				childrenRowIds.forEachBit(row -> {
					// Only not-null values
					final Object value = this.childrenResults.read(row, columnId);
					if (null != value) {
						children.add(value);
					}
					return true;
				});
			}

			return children;
		}
	}
}
