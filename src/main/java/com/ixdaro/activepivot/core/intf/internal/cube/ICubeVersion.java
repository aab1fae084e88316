package com.ixdaro.activepivot.core.intf.internal.cube;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IDimensionVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderHolderVersion;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.List;

/** A version of the content of a cube. */
public interface ICubeVersion extends IVersion, IInternalMemoryMonitored {

	/** @return the id of the cube */
	String getId();

	/** @return the versions of the hierarchies */
	List<? extends IHierarchyVersion> getHierarchies();

	/** @return the versions of the dimensions */
	List<IDimensionVersion<? extends IHierarchyVersion>> getDimensions();

	/**
	 * @param dimension a dimension identifier
	 * @return the version of that dimension
	 */
	IDimensionVersion<? extends IHierarchyVersion> getDimension(DimensionIdentifier dimension);

	/** @return the version of the holder of the aggregate providers */
	IAggregateProviderHolderVersion getAggregateProviderHolder();

}
