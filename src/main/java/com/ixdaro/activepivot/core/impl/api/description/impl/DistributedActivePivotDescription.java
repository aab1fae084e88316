package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionsDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotDescription;

import java.util.Collection;

/**
 * Description of a query cube: a cube description without axis dimensions, aggregate provider
 * or aggregation procedures of its own (they come from its data cubes).
 */
public final class DistributedActivePivotDescription extends ActivePivotDescription
		implements IDistributedActivePivotDescription {

	private static final long serialVersionUID = 60100L;

	/**
	 * The setters are called on the parent directly because the overrides below forward to the
	 * interface defaults instead. The parent's fields for both end up null, whatever its
	 * constructor set.
	 */
	public DistributedActivePivotDescription() {
		super();
		super.setAxisDimensions(null);
		super.setAggregateProvider(null);
	}

	@Override
	public DistributedActivePivotDescription clone() {
		return (DistributedActivePivotDescription) super.clone();
	}

	/**
	 * This and each override below forward to the IDistributedActivePivotDescription default
	 * rather than the inherited ActivePivotDescription code, so the interface decides what a query
	 * cube reports or accepts here.
	 */
	@Override
	public IAxisDimensionsDescription getAxisDimensions() {
		return IDistributedActivePivotDescription.super.getAxisDimensions();
	}

	@Override
	public void setAxisDimensions(final IAxisDimensionsDescription axisDimensions) {
		IDistributedActivePivotDescription.super.setAxisDimensions(axisDimensions);
	}

	@Override
	public Boolean isAutoFactlessHierarchies() {
		return IDistributedActivePivotDescription.super.isAutoFactlessHierarchies();
	}

	@Override
	public void setAutoFactlessHierarchies(final Boolean enable) {
		IDistributedActivePivotDescription.super.setAutoFactlessHierarchies(enable);
	}

	@Override
	public IAggregateProviderDefinition getAggregateProvider() {
		return IDistributedActivePivotDescription.super.getAggregateProvider();
	}

	@Override
	public void setAggregateProvider(final IAggregateProviderDefinition aggregatorStorageDefinition) {
		IDistributedActivePivotDescription.super.setAggregateProvider(aggregatorStorageDefinition);
	}

	@Override
	public Collection<IAnalysisAggregationProcedureDescription> getAggregationProcedures() {
		return IDistributedActivePivotDescription.super.getAggregationProcedures();
	}

	@Override
	public IActivePivotDescription setAggregationProcedures(
			final Collection<IAnalysisAggregationProcedureDescription> aggregationProcedures) {
		return IDistributedActivePivotDescription.super.setAggregationProcedures(aggregationProcedures);
	}
}
