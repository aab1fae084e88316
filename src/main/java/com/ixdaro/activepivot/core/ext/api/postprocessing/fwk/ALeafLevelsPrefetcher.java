package com.ixdaro.activepivot.core.ext.api.postprocessing.fwk;

import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Prefetcher that computes a location at the leaf-most level of the given hierarchies,
 * based on the location where the prefetch was requested.
 */
public abstract class ALeafLevelsPrefetcher extends UnderlyingMeasuresPrefetcher {

	/** Weak reference to the active pivot. */
	protected WeakReference<IActivePivot> pivotReference;

	/**
	 * @param pivot               the pivot
	 * @param measuresProvider    Set of all measures available in the cube.
	 * @param underlyingMeasures  The prefetched measures.
	 */
	protected ALeafLevelsPrefetcher(
			IActivePivot pivot,
			IMeasuresProvider measuresProvider,
			Collection<String> underlyingMeasures) {
		super(measuresProvider, underlyingMeasures);
		// Only a weak reference is kept, so this prefetcher does not keep the pivot alive.
		this.pivotReference = new WeakReference<>(pivot);
	}

	/**
	 * @param name                the unique name of the prefetcher.
	 * @param pivot               the pivot
	 * @param measuresProvider    Set of all measures available in the cube.
	 * @param underlyingMeasures  The prefetched measures.
	 */
	protected ALeafLevelsPrefetcher(
			String name,
			IActivePivot pivot,
			IMeasuresProvider measuresProvider,
			Collection<String> underlyingMeasures) {
		super(name, measuresProvider, underlyingMeasures);
		this.pivotReference = new WeakReference<>(pivot);
	}

	@Override
	public Collection<ILocation> computeLocations(ILocation location) {
		// Null from computeLeafLocation counts as an error here, whereas APrefetcher treats an
		// empty collection as nothing to prefetch.
		final ILocation leafLocation = computeLeafLocation(location);
		if (leafLocation != null) {
			return Collections.singleton(leafLocation);
		} else {
			throw new IxdaRoRuntimeException(
					"Cannot compute leaf location for input location: " + location +
							" and leaf levels " + getLeafLevelsInfo());
		}
	}

	/**
	 * Creates a location {@code loc} such that for all hierarchy {@code h} and for all leaf level
	 * {@code l@h}, it extracts the member on {@code l@h} (or <code>*</code> if the member does not
	 * exist in the location) from the given location.
	 *
	 * @param location the given location.
	 *
	 * @return the computed location.
	 */
	protected ILocation computeLeafLocation(ILocation location) {
		// This dereferences the weak reference without a null check, so the pivot must still be
		// reachable when locations are computed.
		return InternalLocationUtil.createRangeLocation(
				this.pivotReference.get().getHierarchies(), getHierarchiesInfo(),
				getLeafLevelsInfo(), location);
	}

	/**
	 * @return the leaf levels used to create the leaf location.
	 */
	protected abstract List<ILevelInfo> getLeafLevelsInfo();

	/**
	 * @return the hierarchies of the leaf levels.
	 */
	protected abstract List<IHierarchyInfo> getHierarchiesInfo();

	@Override
	public int hashCode() {
		final List<ILevelInfo> leafLevelsInfo = getLeafLevelsInfo();
		final int prime = 31;
		int result = super.hashCode();
		// The hash adds the leaf levels to the parent hash, which matches equals comparing the
		// same leaf levels after super.equals.
		result = prime * result + ((leafLevelsInfo == null) ? 0 : leafLevelsInfo.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// Exact class equality is required, so two different subclasses with the same leaf levels
		// are never equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final List<ILevelInfo> leafLevelsInfo = getLeafLevelsInfo();
		final ALeafLevelsPrefetcher other = (ALeafLevelsPrefetcher) obj;
		if (leafLevelsInfo == null) {
			if (other.getLeafLevelsInfo() != null) {
				return false;
			}
		} else if (!leafLevelsInfo.equals(other.getLeafLevelsInfo())) {
			return false;
		}
		return true;
	}

}
