package com.ixdaro.activepivot.core.intf.avinternal.procedure;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.FieldPath;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A query that an {@link IAnalysisAggregationProcedure} sends to the database: the distinct values
 * of some fields of a table, and the aggregates of some join measures, on the records matching a
 * condition.
 */
public class DatabasePrefetchRequest {

	/** The table queried. */
	public final String baseStore;

	/** The fields whose distinct values are returned. */
	public final Set<FieldPath> fields;

	/** The condition on the records; {@code null} matches every record. */
	public final ICondition condition;

	/** The join measures aggregated; more may be added while the query is planned. */
	public final Set<IJoinMeasure> measures;

	/** Adds the levels on which the query may be partitioned, {@code null} if it is not. */
	public final Consumer<Collection<ILevelInfo>> partitioner;

	/** The fields of the table that give the members of each level, {@code null} if none. */
	public final Map<ILevelInfo, Set<FieldPath>> mapping;

	/**
	 * A request with no measure and no partitioning.
	 *
	 * @param baseStore the table queried
	 * @param fields the fields whose distinct values are returned
	 * @param condition the condition on the records
	 */
	public DatabasePrefetchRequest(final String baseStore, final Set<FieldPath> fields, final ICondition condition) {
		// Passing null for both the partitioner and the mapping means the request is not
		// partitioned.
		this(baseStore, fields, condition, null, null);
	}

	/**
	 * A request with no measure.
	 *
	 * @param baseStore the table queried
	 * @param fields the fields whose distinct values are returned
	 * @param condition the condition on the records
	 * @param partitioner adds the levels on which the query may be partitioned
	 * @param mapping the fields of the table giving the members of each level
	 */
	public DatabasePrefetchRequest(
			final String baseStore,
			final Set<FieldPath> fields,
			final ICondition condition,
			final Consumer<Collection<ILevelInfo>> partitioner,
			final Map<ILevelInfo, Set<FieldPath>> mapping) {
		// The measure set starts empty but must stay mutable, because join measures may be added
		// while the query is planned. Insertion order is kept, so iteration and toString are
		// stable.
		this(baseStore, fields, condition, partitioner, mapping, new LinkedHashSet<>());
	}

	/**
	 * This constructor is private, so only this class and its Builder choose the measure set.
	 */
	private DatabasePrefetchRequest(
			final String baseStore,
			final Set<FieldPath> fields,
			final ICondition condition,
			final Consumer<Collection<ILevelInfo>> partitioner,
			final Map<ILevelInfo, Set<FieldPath>> mapping,
			final Set<IJoinMeasure> measures) {
		this.baseStore = baseStore;
		this.fields = fields;
		this.condition = condition;
		this.partitioner = partitioner;
		this.mapping = mapping;
		// The measure set is stored by reference, not copied, so the request shares the set it was
		// given.
		this.measures = measures;
	}

	/** @return a builder starting from the values of this request */
	public Builder toBuilder() {
		return new Builder(this);
	}

	@Override
	public String toString() {
		// The partitioner and the mapping are left out of this text.
		return getClass().getSimpleName()
				+ "{baseStore=" + this.baseStore
				+ ", fields=" + this.fields
				+ ", condition=" + this.condition
				+ ", measures=" + this.measures
				+ "}";
	}

	/** Builds a {@link DatabasePrefetchRequest} from another one. */
	public static final class Builder {

		private final DatabasePrefetchRequest source;

		private final Set<IJoinMeasure> measures;

		private Builder(final DatabasePrefetchRequest source) {
			this.source = source;
			// The copy keeps addMeasures from changing the source request. The fields, condition,
			// partitioner and mapping stay shared by reference.
			this.measures = new LinkedHashSet<>(source.measures);
		}

		/**
		 * @param joinMeasures measures to aggregate too
		 * @return this builder
		 */
		public Builder addMeasures(final Collection<? extends IJoinMeasure> joinMeasures) {
			// Measures already present are not added again. A null collection throws
			// NullPointerException.
			this.measures.addAll(joinMeasures);
			return this;
		}

		/** @return the new request; the source is left unchanged */
		public DatabasePrefetchRequest build() {
			// The built request keeps this builder's set. Calling addMeasures after build
			// therefore also changes the measures of the built request.
			return new DatabasePrefetchRequest(
					this.source.baseStore,
					this.source.fields,
					this.source.condition,
					this.source.partitioner,
					this.source.mapping,
					this.measures);
		}
	}

}
