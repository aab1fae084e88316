package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Thrown for any operation that needs the members of a virtual hierarchy to be listed or changed.
 */
public class VirtualHierarchyException extends IxdaRoRuntimeException {

	/** Class version for serialization. */
	private static final long serialVersionUID = 60_100L;

	/**
	 * Constructor.
	 *
	 * @param operationDescription The description of the operation performed on the virtual hierarchy
	 * @param hierarchyInfo The information of the concerned virtual hierarchy
	 */
	public VirtualHierarchyException(
			final String operationDescription, final IHierarchyInfo hierarchyInfo) {

		// The message names both hierarchy and dimension, since hierarchy names can repeat across
		// dimensions.
		super(
				String.format(
						"%s is not allowed for the virtual hierarchy %s in dimension %s",
						operationDescription, hierarchyInfo.getName(), hierarchyInfo.getDimensionInfo().getName()));
	}
}
