package com.ixdaro.activepivot.core.intf.internal.cube;

import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IMultiVersionDimension;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionAggregateProviderHolder;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableCubeVersion;
import com.ixdaro.tech.chunks.internal.memory.ICompressible;
import com.ixdaro.tech.mvcc.internal.ITransactionalMultiVersion;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.List;

/** The multi-version content of a cube: its dimensions, hierarchies and aggregate providers. */
public interface IMultiVersionCube
		extends ITransactionalMultiVersion, ICompressible, IInternalMemoryMonitored {

	/**
	 * Narrowed so the most recent version can be handled as a squashable cube version without a
	 * cast.
	 */
	@Override
	ISquashableCubeVersion getMostRecentVersion();

	/** @return the metadata of the cube */
	CubeInfo getMetadata();

	/** @return the dimensions */
	List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> getDimensions();

	/** @return the hierarchies */
	List<? extends IMultiVersionHierarchy> getHierarchies();

	/** @return the holder of the aggregate providers */
	IMultiVersionAggregateProviderHolder getAggregateProvider();

}
