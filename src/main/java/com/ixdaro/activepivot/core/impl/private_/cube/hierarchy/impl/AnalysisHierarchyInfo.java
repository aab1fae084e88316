package com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl.HierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IAnalysisHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IDimensionInfo;

import java.util.Properties;

import lombok.EqualsAndHashCode;

/**
 * Describes a particular hierarchy with levels not following the value of a single column.
 *
 */
@EqualsAndHashCode(callSuper = true, exclude = { "useIntrospection" })
public final class AnalysisHierarchyInfo extends HierarchyInfo implements IAnalysisHierarchyInfo {

	/** Serialization version */
	private static final long serialVersionUID = 51100L;

	/** <code>true</code> if a 'All' member is used */
	private final boolean isAllMemberEnabled;

	/** Whether introspection is used, per level ordinal. */
	private final boolean[] useIntrospectionPerLevel;

	/** <code>true</code> if introspection is used on at least one level of this hierarchy. */
	private final boolean useIntrospection;

	/**
	 * Constructor.
	 *
	 * @param name                   the name of the hierarchy
	 * @param properties             the dynamic properties of the hierarchy
	 * @param ordinal                the ordinal of the hierarchy in the dimension
	 * @param folder                 the display folder of the hierarchy
	 * @param isVisible              <code>true</code> if the hierarchy is visible
	 * @param isAllMemberEnabled     <code>true</code> if an 'All' member is used
	 * @param useIntrospectionPerLevel whether introspection is used, per level ordinal
	 */
	public AnalysisHierarchyInfo(String name,
								 Properties properties,
								 int ordinal,
								 String folder,
								 boolean isVisible,
								 boolean isAllMemberEnabled,
								 boolean[] useIntrospectionPerLevel,
								 IDimensionInfo dimensionInfo) {
		// The false passed to the parent is a fixed flag for every analysis hierarchy.
		super(name, properties, ordinal, folder, isVisible, false, dimensionInfo);
		this.isAllMemberEnabled = isAllMemberEnabled;
		// The array is stored without copying, so later changes by the caller show through
		// getUseIntrospection but not through useIntrospection.
		this.useIntrospectionPerLevel = useIntrospectionPerLevel;
		boolean result = false;
		// Throws NullPointerException on a null array; an empty array leaves introspection off.
		for (boolean flag : useIntrospectionPerLevel) {
			result |= flag;
		}
		this.useIntrospection = result;
	}

	@Override
	public boolean isAllMembersEnabled() {
		return this.isAllMemberEnabled;
	}

	@Override
	public boolean useIntrospection() {
		return this.useIntrospection;
	}

	@Override
	public boolean getUseIntrospection(int levelOrdinal) {
		// Throws ArrayIndexOutOfBoundsException for an ordinal outside the array given at
		// construction.
		return this.useIntrospectionPerLevel[levelOrdinal];
	}
}
