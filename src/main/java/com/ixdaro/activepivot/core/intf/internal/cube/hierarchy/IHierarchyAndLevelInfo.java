package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;

import java.util.List;

/**
 * {@link IHierarchyInfo} and the list of {@link ILevelInfo}s of the Hierarchy.
 *
 */
public interface IHierarchyAndLevelInfo {

	/**
	 * @return {@link IHierarchyInfo}
	 */
	IHierarchyInfo getHierarchyInfo();

	/**
	 * @return list of {@link ILevelInfo}s
	 */
	List<ILevelInfo> getLevels();

}
