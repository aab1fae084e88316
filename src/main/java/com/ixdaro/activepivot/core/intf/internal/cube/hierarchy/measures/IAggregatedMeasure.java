package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IAsOfEpoch;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IBranch;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IQueryExecution;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.IQueryBasedCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ISecurityCubeRestriction;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.internal.element.ITypedAggregatedElement;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.HashSet;
import java.util.Set;

/**
 * Extension of {@link IMeasureMember} that is actually computed and stored by
 * {@link IAggregateProviderBase}.
 *
 */
public interface IAggregatedMeasure extends IMeasureMember, ITypedAggregatedElement {

	/**
	 * Deprecated for removal; new code should use the field accessors of the aggregated element
	 * instead.
	 */
	@Deprecated(forRemoval = true)
	String getAggregationOnField();

	/**
	 * Method to create an {@link IAggregatedMeasure} from registry.
	 * 
	 * @param fieldName
	 *            the name of the underlying field.
	 * @param fieldType
	 *            the type of the underlying field.
	 * @param name
	 *            the measure name.
	 * @param dataType
	 *            the type of the measure.
	 * @param function
	 *            the {@link IAggregationFunction} to use.
	 * @param folder
	 *            the measure folder.
	 * @param formatter
	 *            the measure formatter.
	 * @param measureGroup
	 *            the measure group.
	 * @param visible
	 *            the measure visibility
	 * @return the created {@link IAggregatedMeasure}.
	 */
	public static IAggregatedMeasure create(
			String fieldName,
			int[] fieldType,
			String name,
			int dataType,
			IAggregationFunction function,
			String folder,
			String formatter,
			String measureGroup,
			boolean visible) {
		// Arguments go to the registry positionally; reordering them or changing their types
		// breaks the match with the implementation constructor.
		return Registry.create(
				IAggregatedMeasure.class,
				fieldName,
				fieldType,
				name,
				dataType,
				function,
				folder,
				formatter,
				measureGroup,
				visible);
	}

	/**
	 * Context values that can change this measure's aggregated result, so a cached value is only
	 * reused when all of them are equal.
	 */
	@Override
	default Set<Class<? extends IContextValue>> getContextDependencies() {
		// Initial capacity 6 is below the seven entries added, so the set may resize once; this
		// has no effect on the result.
		final Set<Class<? extends IContextValue>> contextDependencies = new HashSet<>(6);
		// Sub-cube, filter and both restriction kinds change which facts are aggregated; epoch and
		// branch choose the data version.
		contextDependencies.add(ISubCubeProperties.class);
		contextDependencies.add(ICubeFilter.class);
		contextDependencies.add(IQueryBasedCubeRestriction.class);
		contextDependencies.add(ISecurityCubeRestriction.class);
		contextDependencies.add(IAsOfEpoch.class);
		contextDependencies.add(IBranch.class);
		contextDependencies.add(IQueryExecution.class);
		// A new mutable set is returned on every call, so callers may add to it without touching
		// other measures.
		return contextDependencies;
	}
}
