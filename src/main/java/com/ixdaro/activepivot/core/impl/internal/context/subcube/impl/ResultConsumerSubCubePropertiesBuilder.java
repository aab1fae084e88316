package com.ixdaro.activepivot.core.impl.internal.context.subcube.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.SubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingSubCubeProperties;
import com.ixdaro.tech.core.internal.collections.ImmutableList;
import com.ixdaro.tech.core.internal.collections.impl.Empty;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * Immutable sub-cube properties builder, whose {@link #end()} gives the built properties to a result
 * consumer.
 *
 * @param <ParentT> Type of the result that will be given back by {@link #end()}.
 */
public final class ResultConsumerSubCubePropertiesBuilder<ParentT>
		implements ICanStartBuildingSubCubeProperties.ISubCubePropertiesBuilder<ParentT>,
		ICanStartBuildingSubCubeProperties.IGrantingMembers<ParentT>,
		ICanStartBuildingSubCubeProperties.IGrantingMembersOnDimension<ParentT>,
		ICanStartBuildingSubCubeProperties.IGrantingMembersOnHierarchy<ParentT>,
		ICanStartBuildingSubCubeProperties.IGrantingMembersOnPath<ParentT> {

	/** A granted member path of a hierarchy. */
	private record GrantedMember(HierarchyIdentifier hierarchy, List<?> path) {}

	protected final Function<ISubCubeProperties, ParentT> resultConsumer;
	/** Whether anything may be seen: false once access is denied. */
	protected final boolean accessGranted;
	protected final ImmutableList<String> grantedMeasures;
	protected final ImmutableList<GrantedMember> grantedMembers;
	/** The dimension whose members are being granted, null outside a member grant. */
	protected final String dimension;
	/** The hierarchy whose members are being granted, null outside a member grant. */
	protected final String hierarchy;

	public ResultConsumerSubCubePropertiesBuilder(final Function<ISubCubeProperties, ParentT> resultConsumer) {
		// Nothing granted yet: the built properties grant everything.
		this(resultConsumer, true, Empty.list(), Empty.list(), null, null);
	}

	private ResultConsumerSubCubePropertiesBuilder(
			final Function<ISubCubeProperties, ParentT> resultConsumer,
			final boolean accessGranted,
			final ImmutableList<String> grantedMeasures,
			final ImmutableList<GrantedMember> grantedMembers,
			final String dimension,
			final String hierarchy) {
		this.resultConsumer = resultConsumer;
		this.accessGranted = accessGranted;
		this.grantedMeasures = grantedMeasures;
		this.grantedMembers = grantedMembers;
		this.dimension = dimension;
		this.hierarchy = hierarchy;
	}

	/**
	 * A fresh SubCubeProperties is built on each call, so repeated build() or end() calls never share
	 * one mutable result.
	 */
	protected ISubCubeProperties toSubCubeProperties() {
		// With accessGranted false, the measures and members granted earlier are still applied to
		// the result.
		final SubCubeProperties subCube = new SubCubeProperties(this.accessGranted);
		for (final String measure : this.grantedMeasures) {
			subCube.grantMeasure(measure);
		}
		for (final GrantedMember member : this.grantedMembers) {
			subCube.grantMembers(member.hierarchy(), member.path());
		}
		return subCube;
	}

	@Override
	public ParentT end() {
		return this.resultConsumer.apply(toSubCubeProperties());
	}

	@Override
	public ISubCubeProperties build() {
		return toSubCubeProperties();
	}

	@Override
	public ICanStartBuildingSubCubeProperties.IAccessDeniedSubCubePropertiesBuilder<ParentT> accessDenied() {
		// Denying access keeps what was granted so far and only changes the flag; any member grant
		// in progress is closed by clearing dimension and hierarchy.
		return new ResultConsumerSubCubePropertiesBuilder<>(
				this.resultConsumer, false, this.grantedMeasures, this.grantedMembers, null, null);
	}

	@Override
	public ICanStartBuildingSubCubeProperties.IGrantedAccessSubCubePropertiesBuilder<ParentT> grantMeasure(
			final String measureName) {
		// Granting a measure also ends a member grant in progress: dimension and hierarchy are
		// cleared.
		return new ResultConsumerSubCubePropertiesBuilder<>(
				this.resultConsumer, this.accessGranted, this.grantedMeasures.add(measureName), this.grantedMembers, null, null);
	}

	@Override
	public ICanStartBuildingSubCubeProperties.IGrantingMembers<ParentT> grantMembers() {
		// A member grant starts with neither dimension nor hierarchy chosen.
		return new ResultConsumerSubCubePropertiesBuilder<>(
				this.resultConsumer, this.accessGranted, this.grantedMeasures, this.grantedMembers, null, null);
	}

	@Override
	public ICanStartBuildingSubCubeProperties.IGrantingMembersOnDimension<ParentT> onDimension(
			final String dimensionName) {
		return new ResultConsumerSubCubePropertiesBuilder<>(
				this.resultConsumer, this.accessGranted, this.grantedMeasures, this.grantedMembers, dimensionName, null);
	}

	@Override
	public ICanStartBuildingSubCubeProperties.IGrantingMembersOnHierarchy<ParentT> onHierarchy(
			final String hierarchyName) {
		// The dimension chosen before is kept; without onDimension first it stays null and member
		// paths get a null dimension.
		return new ResultConsumerSubCubePropertiesBuilder<>(
				this.resultConsumer, this.accessGranted, this.grantedMeasures, this.grantedMembers, this.dimension, hierarchyName);
	}

	/**
	 * Grants a member of the hierarchy being defined. The path is a list or an array of the members
	 * from the first level of the hierarchy, or a single member of the first level.
	 */
	@Override
	public ICanStartBuildingSubCubeProperties.IGrantingMembersOnPath<ParentT> memberPath(final Object memberPath) {
		// A list is stored as it is and an array through Arrays.asList, which is backed by that
		// array, so later changes by the caller show in the path. A null memberPath makes List.of
		// throw NullPointerException.
		final List<?> path;
		if (memberPath instanceof List<?> list) {
			path = list;
		} else if (memberPath instanceof Object[] array) {
			path = Arrays.asList(array);
		} else {
			path = List.of(memberPath);
		}
		// Dimension and hierarchy stay set, so several memberPath calls in a row grant paths of
		// the same hierarchy.
		return new ResultConsumerSubCubePropertiesBuilder<>(
				this.resultConsumer,
				this.accessGranted,
				this.grantedMeasures,
				this.grantedMembers.add(new GrantedMember(new HierarchyIdentifier(this.dimension, this.hierarchy), path)),
				this.dimension,
				this.hierarchy);
	}
}
