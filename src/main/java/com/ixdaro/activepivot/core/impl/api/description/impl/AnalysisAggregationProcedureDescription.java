package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IJoinMeasureDescription;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Properties;

/**
 * Description of an analysis aggregation procedure: the plugin key of its factory, the analysis
 * hierarchies it handles, the levels it reads them from, the join measures it brings and its
 * properties (which may hold objects, such as a level-to-field mapping).
 */
public final class AnalysisAggregationProcedureDescription implements IAnalysisAggregationProcedureDescription {

	private static final long serialVersionUID = 60100L;

	private String pluginKey;

	private Collection<HierarchyIdentifier> handledHierarchies;

	private Collection<LevelIdentifier> underlyingLevels;

	private Collection<IJoinMeasureDescription> joinMeasures;

	/** Never null. */
	private Properties properties;

	/**
	 * The level and join-measure lists start empty, but the key and hierarchies are null, so
	 * validate fails until both are set. The properties become an empty set.
	 */
	public AnalysisAggregationProcedureDescription() {
		this(null, null, new ArrayList<>(), new ArrayList<>(), null);
	}

	/**
	 * @param pluginKey plugin key of the procedure factory
	 * @param handledHierarchies the handled analysis hierarchies
	 * @param underlyingLevels the levels the handled hierarchies are computed from
	 * @param joinMeasures the join measures of the procedure
	 * @param properties the properties of the procedure, may be null
	 */
	public AnalysisAggregationProcedureDescription(
			final String pluginKey,
			final Collection<HierarchyIdentifier> handledHierarchies,
			final Collection<LevelIdentifier> underlyingLevels,
			final Collection<? extends IJoinMeasureDescription> joinMeasures,
			final Properties properties) {
		// Collections are copied into new lists, so later changes by the caller do not reach this
		// description. The properties object is kept as given, or replaced by an empty one when
		// null, so getProperties never returns null.
		this.pluginKey = pluginKey;
		this.handledHierarchies = handledHierarchies == null ? null : new ArrayList<>(handledHierarchies);
		this.underlyingLevels = underlyingLevels == null ? null : new ArrayList<>(underlyingLevels);
		this.joinMeasures = joinMeasures == null ? null : new ArrayList<>(joinMeasures);
		this.properties = properties == null ? new Properties() : properties;
	}

	@Override
	public String getPluginKey() {
		return this.pluginKey;
	}

	public AnalysisAggregationProcedureDescription setPluginKey(final String pluginKey) {
		this.pluginKey = pluginKey;
		return this;
	}

	@Override
	public Collection<HierarchyIdentifier> getHandledHierarchies() {
		return this.handledHierarchies;
	}

	/**
	 * Stores the given collection itself, without the copy the constructor makes. The other
	 * setters here do the same.
	 */
	public AnalysisAggregationProcedureDescription withHandledHierarchies(final Collection<HierarchyIdentifier> hierarchies) {
		this.handledHierarchies = hierarchies;
		return this;
	}

	@Override
	public Collection<LevelIdentifier> getUnderlyingLevels() {
		return this.underlyingLevels;
	}

	public AnalysisAggregationProcedureDescription withUnderlyingLevels(final Collection<LevelIdentifier> levels) {
		this.underlyingLevels = levels;
		return this;
	}

	@Override
	public Collection<IJoinMeasureDescription> getJoinMeasures() {
		return this.joinMeasures;
	}

	public AnalysisAggregationProcedureDescription setJoinMeasures(final Collection<IJoinMeasureDescription> joinMeasures) {
		this.joinMeasures = joinMeasures;
		return this;
	}

	@Override
	public Properties getProperties() {
		return this.properties;
	}

	/**
	 * Checks the plugin key, the handled hierarchies and levels, and validates the join measures.
	 */
	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		if (this.pluginKey == null) {
			throw new DescriptionException("The plugin key of an aggregation procedure must not be null.");
		}
		if (this.handledHierarchies == null) {
			throw new DescriptionException("The aggregation procedure " + this.pluginKey + " must list the hierarchies it handles.");
		}
		if (this.underlyingLevels == null) {
			throw new DescriptionException("The aggregation procedure " + this.pluginKey + " must list its underlying levels.");
		}
		// A null join-measure list is skipped. Otherwise each measure is validated with the same
		// parameters, and a null entry throws NullPointerException.
		if (this.joinMeasures != null) {
			for (final IJoinMeasureDescription measure : this.joinMeasures) {
				measure.validate(parameters);
			}
		}
	}

	/** A copy whose collections and properties are not shared with this description. */
	@Override
	public AnalysisAggregationProcedureDescription clone() {
		try {
			final AnalysisAggregationProcedureDescription clone = (AnalysisAggregationProcedureDescription) super.clone();
			// The hierarchies go into a LinkedHashSet, which keeps their order but drops
			// duplicates. Since equals compares them as sets, the clone stays equal to its source.
			clone.handledHierarchies = this.handledHierarchies == null ? null : new LinkedHashSet<>(this.handledHierarchies);
			clone.underlyingLevels = this.underlyingLevels == null ? null : new ArrayList<>(this.underlyingLevels);
			// Only the list is new. The join measures themselves are shared with the source.
			clone.joinMeasures = this.joinMeasures == null ? null : new ArrayList<>(this.joinMeasures);
			// Properties are never null here, because the constructor replaces null with an empty
			// set.
			clone.properties = (Properties) this.properties.clone();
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
		if (!(o instanceof AnalysisAggregationProcedureDescription that)) {
			return false;
		}
		// Hierarchies are compared as sets, ignoring order and duplicates. Levels and join
		// measures are compared as lists, in order.
		return Objects.equals(this.pluginKey, that.pluginKey)
				&& Objects.equals(this.handledHierarchies == null ? null : new LinkedHashSet<>(this.handledHierarchies),
						that.handledHierarchies == null ? null : new LinkedHashSet<>(that.handledHierarchies))
				&& Objects.equals(this.underlyingLevels, that.underlyingLevels)
				&& Objects.equals(this.joinMeasures, that.joinMeasures)
				&& Objects.equals(this.properties, that.properties);
	}

	/**
	 * Leaves out the hierarchies and join measures. Every hashed field is also compared in equals,
	 * so equal descriptions still hash alike, and hierarchy order cannot change the hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(this.pluginKey, this.underlyingLevels, this.properties);
	}

	@Override
	public String toString() {
		return ToStringBuilder.describe(this)
				.append("pluginKey", this.pluginKey)
				.append("handledHierarchies", this.handledHierarchies)
				.append("underlyingLevels", this.underlyingLevels)
				.toString();
	}
}
