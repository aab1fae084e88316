package com.ixdaro.activepivot.core.impl.private_.context.subcube.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.ICubeFilterIntersectionWithSubCube;

/**
 * Basic implementation of {@link ICubeFilterIntersectionWithSubCube}.
 *
 */
public class CubeFilterIntersection implements ICubeFilterIntersectionWithSubCube {
	/**
	 * The element intersected while applying {@link ICubeFilter cube filter}.
	 */
	protected ISubCubeProperties intersectedSubcubeProperties;

	/**
	 * The result of the intersection with {@link #intersectedWith() the intersected element}.
	 */
	protected ISubCubeProperties intersectedResult;

	/**
	 * Creates the result of a cube filter element intersection.
	 *
	 * @param intersectedSubCubeProperties the element intersected.
	 * @param intersectedResult            the result of the intersection.
	 */
	public CubeFilterIntersection(
			final ISubCubeProperties intersectedSubCubeProperties,
			final ISubCubeProperties intersectedResult) {
		// Both references are stored as given: neither is copied or checked for null. The
		// accessors return these same objects.
		this.intersectedSubcubeProperties = intersectedSubCubeProperties;
		this.intersectedResult = intersectedResult;
	}

	@Override
	public ISubCubeProperties intersectedWith() {
		return this.intersectedSubcubeProperties;
	}

	@Override
	public ISubCubeProperties intersectionResult() {
		return this.intersectedResult;
	}
}
