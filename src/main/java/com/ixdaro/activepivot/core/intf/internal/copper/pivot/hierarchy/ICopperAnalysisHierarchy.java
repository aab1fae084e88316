package com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy;

import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.LevelInformation;

import java.util.List;

/**
 * A Copper hierarchy that can be described as an analysis hierarchy of a cube.
 */
public interface ICopperAnalysisHierarchy extends IInternalCopperHierarchy {

	/**
	 * @return The metadata associated with this hierarchy.
	 */
	CopperHierarchyMetadata getMetadata();

	/**
	 * Creates the level information list based on the dimension and hierarchy
	 * descriptions.
	 *
	 * @param context     the current context
	 * @param dimension   the parent dimension description
	 * @param hierarchy   the parent hierarchy description
	 * @return the list of levels information
	 */
	List<LevelInformation> createLevelInformationList(
			IInternalCopperContext context,
			IAxisDimensionDescription dimension,
			IAnalysisHierarchyDescription hierarchy);


	/**
	 * Create a cube dimension description that contains only the current
	 * hierarchy.
	 *
	 * @param context the current context
	 * @return the dimension description
	 */
	IAxisDimensionDescription createMergeableDimensionDescription(IInternalCopperContext context);

	/**
	 * Create the hierarchy description for this hierarchy, to be merged with
	 * other descriptions with the same dimension and hierarchy name.
	 *
	 * @param context the current context
	 * @return the description
	 */
	IAnalysisHierarchyDescription createMergeableHierarchyDescription(IInternalCopperContext context);

	/**
	 * Perform some validation checking on the hierarchy.
	 *
	 * @param context the current context
	 */
	void validate(IInternalCopperContext context);
}
