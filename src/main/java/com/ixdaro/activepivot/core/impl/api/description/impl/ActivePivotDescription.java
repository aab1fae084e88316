package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.copper.ICopperContext;
import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IAggregatesCacheDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionsDescription;
import com.ixdaro.activepivot.core.intf.api.description.IContextValuesDescription;
import com.ixdaro.activepivot.core.intf.api.description.IEpochDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasuresDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPluginDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Description of a cube: its axis dimensions, its measures, its aggregate provider and
 * aggregation procedures, the plugins that execute its queries, drillthroughs and continuous
 * queries, its aggregates cache, its epoch dimension and its shared context values.
 * <p>
 * A new description holds no dimension and no measure, and the default plugins: the
 * {@value IActivePivotDescription#DEFAULT_AGGREGATE_PROVIDER} aggregate provider, the
 * {@value #DEFAULT_EXECUTOR} query and drillthrough executors and the
 * {@value #DEFAULT_CONTINUOUS_QUERY_ENGINE} continuous query engine.
 */
public class ActivePivotDescription implements IActivePivotDescription {

	private static final long serialVersionUID = 60100L;

	/** Plugin key of the default query and drillthrough executors. */
	public static final String DEFAULT_EXECUTOR = "BASE";

	/** Plugin key of the default aggregates continuous query engine. */
	public static final String DEFAULT_CONTINUOUS_QUERY_ENGINE = "SYNC";

	private IAxisDimensionsDescription axisDimensions = new AxisDimensionsDescription();

	/**
	 * Boxed so it can stay unset. The getter returns null until a value is given.
	 */
	private Boolean autoFactlessHierarchies;

	private IEpochDimensionDescription epochDimensionDescription = new EpochDimensionDescription(false, true);

	private IMeasuresDescription measuresDescription = new MeasuresDescription();

	private IAggregateProviderDefinition aggregateProvider = new AggregateProviderDefinition(DEFAULT_AGGREGATE_PROVIDER);

	private IPluginDefinition aggregatesContinuousQueryEngine = new PluginDefinition(DEFAULT_CONTINUOUS_QUERY_ENGINE);

	private IContextValuesDescription sharedContexts = new ContextValuesDescription();

	private IAggregatesCacheDescription aggregatesCacheDescription = new AggregatesCacheDescription();

	private IPluginDefinition queryExecutor = new PluginDefinition(DEFAULT_EXECUTOR);

	private IPluginDefinition drillthroughExecutor = new PluginDefinition(DEFAULT_EXECUTOR);

	private Collection<IAnalysisAggregationProcedureDescription> aggregationProcedures = new ArrayList<>();

	/** Copper calculations not yet turned into measures and hierarchies; null once processed. */
	private transient Consumer<ICopperContext> copperCalculations;

	@Override
	public IAxisDimensionsDescription getAxisDimensions() {
		return this.axisDimensions;
	}

	@Override
	public void setAxisDimensions(final IAxisDimensionsDescription axisDimensions) throws DescriptionException {
		this.axisDimensions = axisDimensions;
	}

	@Override
	public Boolean isAutoFactlessHierarchies() {
		return this.autoFactlessHierarchies;
	}

	@Override
	public void setAutoFactlessHierarchies(final Boolean enable) {
		this.autoFactlessHierarchies = enable;
	}

	@Override
	public IEpochDimensionDescription getEpochDimensionDescription() {
		return this.epochDimensionDescription;
	}

	@Override
	public void setEpochDimensionDescription(final IEpochDimensionDescription epochDimensionDescription) {
		this.epochDimensionDescription = epochDimensionDescription;
	}

	@Override
	public IMeasuresDescription getMeasuresDescription() {
		return this.measuresDescription;
	}

	@Override
	public void setMeasuresDescription(final IMeasuresDescription measuresDescription) {
		this.measuresDescription = measuresDescription;
	}

	@Override
	public void setAggregateProvider(final IAggregateProviderDefinition aggregateProviderDefinition) throws DescriptionException {
		this.aggregateProvider = aggregateProviderDefinition;
	}

	@Override
	public IAggregateProviderDefinition getAggregateProvider() {
		return this.aggregateProvider;
	}

	@Override
	public void setAggregatesContinuousQueryEngine(final IPluginDefinition engineDef) {
		this.aggregatesContinuousQueryEngine = engineDef;
	}

	@Override
	public IPluginDefinition getAggregatesContinuousQueryEngine() {
		return this.aggregatesContinuousQueryEngine;
	}

	@Override
	public void setSharedContexts(final IContextValuesDescription sharedContexts) throws DescriptionException {
		this.sharedContexts = sharedContexts;
	}

	@Override
	public IContextValuesDescription getSharedContexts() {
		return this.sharedContexts;
	}

	@Override
	public void setAggregatesCacheDescription(final IAggregatesCacheDescription aggregatesCacheDescription) {
		this.aggregatesCacheDescription = aggregatesCacheDescription;
	}

	@Override
	public IAggregatesCacheDescription getAggregatesCacheDescription() {
		return this.aggregatesCacheDescription;
	}

	@Override
	public IPluginDefinition getQueryExecutor() {
		return this.queryExecutor;
	}

	@Override
	public void setQueryExecutor(final IPluginDefinition queryExecutor) {
		this.queryExecutor = queryExecutor;
	}

	@Override
	public IPluginDefinition getDrillthroughExecutor() {
		return this.drillthroughExecutor;
	}

	@Override
	public void setDrillthroughExecutor(final IPluginDefinition drillthroughExecutor) {
		this.drillthroughExecutor = drillthroughExecutor;
	}

	@Override
	public void addPostProcessorDescription(final IPostProcessorDescription postProcessorDescription) {
		// The post-processor goes into the current measures description. A later
		// setMeasuresDescription drops it with the old one, and a null measures description throws
		// NullPointerException here.
		this.measuresDescription.getPostProcessorsDescription().add(postProcessorDescription);
	}

	@Override
	public Collection<IAnalysisAggregationProcedureDescription> getAggregationProcedures() {
		return this.aggregationProcedures;
	}

	@Override
	public IActivePivotDescription setAggregationProcedures(
			final Collection<IAnalysisAggregationProcedureDescription> aggregationProcedureDescriptions) {
		// Copied so later changes to the caller's collection do not reach the cube. Null becomes
		// an empty list, so validate and clone iterate without a null check.
		this.aggregationProcedures = aggregationProcedureDescriptions == null
				? new ArrayList<>()
				: new ArrayList<>(aggregationProcedureDescriptions);
		return this;
	}

	@Override
	public Consumer<ICopperContext> getCopperCalculations() {
		return this.copperCalculations;
	}

	@Override
	public void setCopperCalculations(final Consumer<ICopperContext> copperCalculations) {
		this.copperCalculations = copperCalculations;
	}

	/**
	 * Validates each part of the cube. The aggregate provider receives the database schema (the
	 * first parameter) and the list of all the measures of the cube, against which its partial
	 * providers check their measures.
	 */
	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		// Only the aggregate provider receives the schema alone. Every other part receives the
		// whole parameter array.
		final Object databaseSchema = getValidationParameter(parameters, 0);
		// Checked first because the measure validation and the provider's measure list both
		// dereference it.
		if (this.measuresDescription == null) {
			throw new DescriptionException("A cube must have a measures description.");
		}
		if (this.axisDimensions != null) {
			this.axisDimensions.validate(parameters);
		}
		this.measuresDescription.validate(parameters);
		for (final IAnalysisAggregationProcedureDescription procedure : this.aggregationProcedures) {
			procedure.validate(parameters);
		}
		if (this.aggregateProvider != null) {
			// A copy, so join measures are added for the check without changing the measures
			// description. Example: 3 measures plus a procedure with 2 join measures give the
			// provider 5 to check against.
			final List<IMeasureMemberDescription> measures = new ArrayList<>(this.measuresDescription.getValues());
			this.aggregationProcedures.forEach(p -> {
				if (p.getJoinMeasures() != null) {
					measures.addAll(p.getJoinMeasures());
				}
			});
			this.aggregateProvider.validate(databaseSchema, measures);
		}
		if (this.epochDimensionDescription != null) {
			this.epochDimensionDescription.validate(parameters);
		}
		if (this.aggregatesCacheDescription != null) {
			this.aggregatesCacheDescription.validate(parameters);
		}
		if (this.sharedContexts != null) {
			this.sharedContexts.validate(parameters);
		}
		// The executors are checked after every part, so a faulty part is reported before a
		// missing executor. A plugin with a null key counts as missing.
		if (this.queryExecutor == null || this.queryExecutor.getPluginKey() == null) {
			throw new DescriptionException("A cube must have a query executor.");
		}
		if (this.drillthroughExecutor == null || this.drillthroughExecutor.getPluginKey() == null) {
			throw new DescriptionException("A cube must have a drillthrough executor.");
		}
	}

	/** A deep copy: the parts of the description are cloned too. */
	@Override
	public ActivePivotDescription clone() {
		try {
			// super.clone copies the remaining fields by reference: both executors and the Copper
			// calculations are shared with the original.
			final ActivePivotDescription clone = (ActivePivotDescription) super.clone();
			if (this.axisDimensions != null) {
				// Rebuilt as an AxisDimensionsDescription whatever the source's implementation,
				// holding a clone of each dimension.
				final AxisDimensionsDescription dimensions = new AxisDimensionsDescription();
				this.axisDimensions.getValues().forEach(d -> dimensions.getValues().add(d.clone()));
				clone.axisDimensions = dimensions;
			}
			if (this.epochDimensionDescription != null) {
				clone.epochDimensionDescription = this.epochDimensionDescription.clone();
			}
			if (this.measuresDescription != null) {
				clone.measuresDescription = this.measuresDescription.clone();
			}
			if (this.aggregateProvider != null) {
				clone.aggregateProvider = this.aggregateProvider.clone();
			}
			if (this.aggregatesContinuousQueryEngine != null) {
				// The engine must be a PluginDefinition. Any other implementation throws
				// ClassCastException here.
				clone.aggregatesContinuousQueryEngine = ((PluginDefinition) this.aggregatesContinuousQueryEngine).clone();
			}
			if (this.aggregatesCacheDescription != null) {
				clone.aggregatesCacheDescription = this.aggregatesCacheDescription.clone();
			}
			if (this.sharedContexts != null) {
				// A new list, but it holds the same context value objects as the original.
				clone.sharedContexts = new ContextValuesDescription(new ArrayList<>(this.sharedContexts.getValues()));
			}
			// Never null, because the field starts as a list and the setter turns null into an
			// empty list. Each procedure is cloned.
			final List<IAnalysisAggregationProcedureDescription> procedures = new ArrayList<>(this.aggregationProcedures.size());
			this.aggregationProcedures.forEach(p -> procedures.add(p.clone()));
			clone.aggregationProcedures = procedures;
			return clone;
		} catch (final CloneNotSupportedException e) {
			throw new IxdaRoRuntimeException("Cannot clone " + this, e);
		}
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final ActivePivotDescription that = (ActivePivotDescription) o;
		// The Copper calculations are not compared, so two cubes differing only there are equal.
		return Objects.equals(this.axisDimensions, that.axisDimensions)
				&& Objects.equals(this.autoFactlessHierarchies, that.autoFactlessHierarchies)
				&& Objects.equals(this.epochDimensionDescription, that.epochDimensionDescription)
				&& Objects.equals(this.measuresDescription, that.measuresDescription)
				&& Objects.equals(this.aggregateProvider, that.aggregateProvider)
				&& Objects.equals(this.aggregatesContinuousQueryEngine, that.aggregatesContinuousQueryEngine)
				&& Objects.equals(this.sharedContexts, that.sharedContexts)
				&& Objects.equals(this.aggregatesCacheDescription, that.aggregatesCacheDescription)
				&& Objects.equals(this.queryExecutor, that.queryExecutor)
				&& Objects.equals(this.drillthroughExecutor, that.drillthroughExecutor)
				&& Objects.equals(this.aggregationProcedures, that.aggregationProcedures);
	}

	@Override
	public int hashCode() {
		// Only a subset of the compared fields is hashed. Equal cubes still hash alike, and
		// changing one of these three parts changes the hash.
		return Objects.hash(this.axisDimensions, this.measuresDescription, this.aggregateProvider);
	}

	@Override
	public String toString() {
		// Only the dimensions, measures and aggregate provider are printed.
		return ToStringBuilder.describe(this)
				.append("axisDimensions", this.axisDimensions)
				.append("measures", this.measuresDescription)
				.append("aggregateProvider", this.aggregateProvider)
				.toString();
	}
}
