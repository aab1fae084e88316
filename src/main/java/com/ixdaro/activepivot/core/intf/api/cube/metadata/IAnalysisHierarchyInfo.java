package com.ixdaro.activepivot.core.intf.api.cube.metadata;

/**
 * Metadata of an analysis hierarchy
 *
 */
public interface IAnalysisHierarchyInfo extends IHierarchyInfo {

	/**
	 * Indicates whether the All member of this hierarchy is enabled.
	 *
	 * @return {@code true} if the All member is enabled
	 */
	boolean isAllMembersEnabled();

	/**
	 * Indicates whether the provider fetches this hierarchy with introspection or not
	 * @return {@code true} if the provider fetches this hierarchy with introspection, {@code false} otherwise
	 */
	boolean useIntrospection();

	/**
	 * Whether the given level uses introspection or not.
	 *
	 * @param levelPosition Ordinal position of the level to query
	 *
	 * @return Whether the level is sourced through introspection or not
	 */
	boolean getUseIntrospection(int levelPosition);
}
