package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Allows validation of the queries.
 */
public class DatabaseQueryValidator {

	private DatabaseQueryValidator() {
	}

	/**
	 * Check validation constraints on a list query.
	 *
	 * @param query The query to check.
	 * @throws InvalidDatabaseQueryException If the query is not well formed.
	 */
	public static void validateListQuery(final ListQuery query) throws InvalidDatabaseQueryException {
		// The empty-fields check runs first, so a query with no fields reports that and never
		// reaches the alias check.
		checkQueryHasSelectedFields(query.getFields(), query::toString);
		checkNoDuplicatedAliases(query.getFields());
	}

	/**
	 * Check validation constraints on a list query.
	 *
	 * @param query The query to check.
	 * @throws InvalidDatabaseQueryException If the query is not well formed.
	 */
	public static void validateInternalListQuery(final InternalListQuery query) throws InvalidDatabaseQueryException {
		checkQueryHasSelectedFields(query.getFields(), query::toString);
		checkNoDuplicatedAliases(query.getFields());
	}

	/**
	 * Check validation constraints on an aggregate query.
	 *
	 * @param query The query to check.
	 * @throws InvalidDatabaseQueryException If the query is not well formed.
	 */
	public static void validateAggregateQuery(final AggregateQuery query)
			throws InvalidDatabaseQueryException {
		// The count aggregation is mandatory and matched by its exact name; an aggregation under
		// any other name does not satisfy this check.
		if (query.getAggregations().stream()
				.noneMatch(agg -> agg.getName().equals("contributors.COUNT"))) {
			throw new InvalidDatabaseQueryException("Query must have a count aggregated element");
		}
		// Only group-by aliases are checked here; aggregation names are checked separately below
		// and may equal a group-by alias.
		final Set<String> duplicates = getDuplicateAliases(query.getGroupByFields());
		if (!duplicates.isEmpty()) {
			throw new InvalidDatabaseQueryException(
					"Query cannot group by 2 fields with the same alias. Duplicated aliases: " + duplicates);
		}
		// Duplicate names are gathered in one pass, so the message lists every repeated name
		// rather than only the first.
		final Set<String> duplicatedAggNames = query.getAggregations().stream()
				.map(IAggregatedElement::getName)
				.collect(StreamUtil.toDuplicatesCollector());
		if (!duplicatedAggNames.isEmpty()) {
			throw new InvalidDatabaseQueryException(
					"Query cannot have several aggregations with the same name. Duplicated names: "
							+ duplicatedAggNames);
		}
	}

	/**
	 * Check validation constraints on a distinct query.
	 *
	 * @param query The query to check.
	 * @throws InvalidDatabaseQueryException If the query is not well formed.
	 */
	public static void validateDistinctQuery(final DistinctQuery query)
			throws InvalidDatabaseQueryException {
		checkQueryHasSelectedFields(query.getFields(), query::toString);
		checkNoDuplicatedAliases(query.getFields());
	}

	/**
	 * Check validation constraints on a GetByKey query.
	 *
	 * @param query The query to check.
	 * @throws InvalidDatabaseQueryException If the query is not well formed.
	 */
	public static void validateGetByKeyQuery(final GetByKeyQuery query) throws InvalidDatabaseQueryException {
		checkQueryHasSelectedFields(query.getFields(), query::toString);
		checkNoDuplicatedAliases(query.getFields());

		// A field whose path is not empty is reached through a join, which get-by-key forbids;
		// only direct fields of the base table pass.
		final List<AliasedField> joinFields = query.getFields().stream()
				.filter(field -> !field.getFieldPath().getPath().isEmpty())
				.collect(Collectors.toList());
		if (!joinFields.isEmpty()) {
			throw new InvalidDatabaseQueryException(
					"Get-by-key cannot select fields that are not in the table. Fields: " + joinFields + " are not fields of table '" + query.getBaseTable() + "'.");
		}
	}

	private static Set<String> getDuplicateAliases(final List<AliasedField> fields) {
		// The result holds each repeated alias once, whatever its number of occurrences, and is
		// empty when all aliases are distinct.
		return fields.stream().map(AliasedField::getAlias).collect(StreamUtil.toDuplicatesCollector());
	}

	private static void checkNoDuplicatedAliases(final List<AliasedField> fields) {
		final Set<String> duplicates = getDuplicateAliases(fields);
		if (!duplicates.isEmpty()) {
			throw new InvalidDatabaseQueryException(
					"Query cannot select 2 fields with the same alias. Duplicated aliases: " + duplicates);
		}
	}

	private static void checkQueryHasSelectedFields(
			final List<AliasedField> queryFields, final Supplier<String> queryAsString) {
		if (queryFields.isEmpty()) {
			// The supplier defers building the query text until the error is actually raised.
			throw new InvalidDatabaseQueryException("No selected fields in " + queryAsString.get());
		}
	}

	/** Exception thrown when a query is invalid. */
	public static class InvalidDatabaseQueryException extends IllegalArgumentException {

		/**
		 * Constructor.
		 *
		 * @param message Description of the error.
		 */
		public InvalidDatabaseQueryException(final String message) {
			super(message);
		}
	}
}
