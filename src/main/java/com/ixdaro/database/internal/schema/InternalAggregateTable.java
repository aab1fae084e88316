package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.condition.IConstantCondition;
import com.ixdaro.database.internal.condition.ImplementationCode;
import com.ixdaro.database.internal.schema.impl.InternalMeasureMapping;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.CollectionUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * An <i>aggregate table</i> is an aggregated view of a source base table.
 * <p>
 * An aggregate table is defined by:
 * <ul>
 * <li> the name of its source base table,</li>
 * <li> the fields it groups by,</li>
 * <li> its measure mappings, which must contain a count mapping and no duplicates,</li>
 * <li> an optional filter, made either of a single condition on at most one field (=, IN, &gt;, &gt;=, &lt;, &lt;=)
 * or of an AND of such conditions.</li>
 * </ul>
 */
@EqualsAndHashCode
public class InternalAggregateTable {

	/** Default name prefix. */
	public static final String DEFAULT_NAME_PREFIX = "AggregateTable-";

	/** Generator of unique ids for the default names. */
	private static final AtomicInteger ID_GENERATOR = new AtomicInteger(0);

	/**
	 * Only single-field comparisons and membership tests are accepted as filter leaves; anything
	 * else, such as a negation or an OR leaf, makes the filter invalid.
	 */
	private static final Set<ImplementationCode> ALLOWED_IMPLEMENTATION_CODES = Set.of(
			ImplementationCode.EQ,
			ImplementationCode.IN,
			ImplementationCode.G,
			ImplementationCode.GE,
			ImplementationCode.L,
			ImplementationCode.LE
	);


	/**
	 * The name of the aggregate table.
	 */
	@Getter
	private final @NonNull String name;

	/**
	 * The name of the source base table.
	 */
	@Getter
	private final @NonNull String originBaseTableName;

	/**
	 * The name of the current table.
	 */
	@Getter
	private final @NonNull String tableName;

	/**
	 * The group-by fields of the aggregate table.
	 */
	@Getter
	private final @NonNull Map<FieldPath, FieldPath> groupByFields;

	/**
	 * The mappings of the aggregate table.
	 */
	@Getter
	private final @NonNull List<InternalMeasureMapping> measureMappings;

	/**
	 * The filter condition that specializes this table.
	 * All conditions that are part of the filter are conjunctive.
	 */
	@Getter
	private final @NonNull IConstantCondition filter;

	/**
	 * Whether the aggregate table has additional group-by fields.
	 */
	private final boolean hasAdditionalGroupByFields;

	@Builder(toBuilder = true)
	private InternalAggregateTable(
			/* Name */
			String name,
			@NonNull String originBaseTableName,
			@NonNull String tableName,
			/* Column sets */
			@NonNull Map<FieldPath, FieldPath> groupByFields,
			/* Measure mappings */
			@NonNull List<InternalMeasureMapping> measureMappings,
			/* Filter */
			IConstantCondition filter,
			/* Field addition method */
			boolean hasAdditionalGroupByFields
	) {
		// Validation runs before any field is assigned, so an invalid description never yields a
		// partly built table.
		validateMeasureContainsCount(measureMappings);
		validateNoDuplicates(measureMappings);
		// A null filter passes validation and is replaced by TRUE below, so the stored filter is
		// never null.
		validateFilter(filter);

		// Each unnamed table consumes a new id, e.g. AggregateTable-0 then AggregateTable-1,
		// shared across all instances in the JVM.
		this.name = name == null ? getDefaultName() : name;
		this.originBaseTableName = originBaseTableName;
		this.tableName = tableName;
		// Inputs are copied so later changes to the caller's map or list do not alter this table.
		this.groupByFields = CollectionUtil.copyMapWithOrder(groupByFields);
		this.measureMappings = List.copyOf(measureMappings);
		this.filter = Objects.requireNonNullElse(filter, (IConstantCondition) BaseConditions.TRUE);
		this.hasAdditionalGroupByFields = hasAdditionalGroupByFields;
	}

	/**
	 * @return whether the aggregate table has additional group-by fields
	 */
	public boolean hasAdditionalGroupByFields() {
		return this.hasAdditionalGroupByFields;
	}


	private static void validateMeasureContainsCount(List<InternalMeasureMapping> measureMappings) {
		// The match is on the exact string COUNT and is case-sensitive; a lowercase key fails this
		// check.
		if (measureMappings.stream().noneMatch((measureMapping)-> measureMapping.getAggregationKey().equals("COUNT"))
		) {
			throw new IxdaRoRuntimeException("An Aggregate Table should contain a column for the count measure.");
		}
	}

	private static void validateFilter(IConstantCondition filter) {
		if (filter != null) {
			if (BaseConditions.isTrueCondition(filter)) {
				return;
			}

			final boolean isValidFilter;
			// A condition with no sub-conditions is treated as one leaf; only an AND may hold
			// sub-conditions, and each of them must itself be a valid leaf.
			if (filter.getSubConditions().isEmpty()) {
				isValidFilter = isValidFilterOnSingleField(filter);
			} else if (filter.getImplementationCode() == ImplementationCode.AND) {
				// An AND with no sub-conditions never reaches here, because an empty sub-condition
				// list goes down the leaf branch above.
				isValidFilter =
						filter.getSubConditions().stream()
								.allMatch(c ->
										c instanceof IConstantCondition cc && isValidFilterOnSingleField(cc)
								);
			} else {
				isValidFilter = false;
			}
			if (!isValidFilter) {
				throw new IxdaRoRuntimeException("The filter is invalid : " + filter + ".");
			}
		}
	}

	private static void validateNoDuplicates(List<InternalMeasureMapping> measureMappings) {
		// Two mappings are duplicates when both aggregation key and origin fields match,
		// regardless of any other property of the mapping.
		record AggAndOriginField(String aggregationKey, List<FieldPath> originFields) {}
		var elements = new HashSet<AggAndOriginField>();
		var duplicates = measureMappings.stream()
				.map(internalMeasureMapping ->
						new AggAndOriginField(internalMeasureMapping.getAggregationKey(), internalMeasureMapping.getOriginFields()))
				.filter(n -> !elements.add(n))
				.toList();
		if (!duplicates.isEmpty()) {
			throw new IxdaRoRuntimeException("There are duplicates in the given mappings list: " + duplicates);
		}
	}

	private static boolean isValidFilterOnSingleField(IConstantCondition filter) {
		// A filter with sub-conditions or on more than one field cannot be applied on a single column of the source store.
		if (filter.getFieldPaths().size() > 1 || !filter.getSubConditions().isEmpty()) {
			return false;
		}
		if (!ALLOWED_IMPLEMENTATION_CODES.contains(filter.getImplementationCode())) {
			return false;
		}
		return true;
	}

	/**
	 * Creates a deep copy of this table description.
	 *
	 * @return The deep copy.
	 */
	public InternalAggregateTable deepCopy() {
		// Runs through the constructor again, so the copy is revalidated and receives freshly
		// copied collections; the name is kept and no new id is drawn.
		return new InternalAggregateTable(
				this.name,
				this.originBaseTableName,
				this.tableName,
				this.groupByFields,
				this.measureMappings,
				this.filter,
				this.hasAdditionalGroupByFields);
	}

	private static String getDefaultName() {
		return DEFAULT_NAME_PREFIX + ID_GENERATOR.getAndIncrement();
	}
}
