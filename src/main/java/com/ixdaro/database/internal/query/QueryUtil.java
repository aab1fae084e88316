package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.IDatabaseSettings;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.QueryTags;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.internal.condition.IBaseCondition;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.records.internal.IKeyRecordFormat;

import gnu.trove.list.TIntList;

import io.opentelemetry.api.trace.SpanBuilder;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

/** A utility class with some methods for query translations. */
public class QueryUtil {

	private QueryUtil() {}

	/**
	 * Returns true only when the "query.category" tag is one of the feeding categories; a null map
	 * or a missing tag counts as not feeding.
	 */
	public static boolean isFeedingQuery(@Nullable Map<String, String> queryTags) {
		if (queryTags == null) {
			return false;
		}

		final String category = queryTags.get("query.category");
		return category != null && QueryTags.FEEDING_CATEGORIES.contains(category);
	}

	/**
	 * Matches the aggregate-provider feeding category exactly, so other feeding categories return
	 * false here even though isFeedingQuery accepts them.
	 */
	public static boolean isAggregateProviderFeedingQuery(@Nullable Map<String, String> queryTags) {
		if (queryTags == null) {
			return false;
		}

		final String category = queryTags.get("query.category");
		return "feeding.aggregate_provider".equals(category);
	}

	/**
	 * Throws an {@link IllegalArgumentException} when the actual size is not equal to the expected size.
	 *
	 * @param actualSize the actual size
	 * @param expectedSize the expected size
	 */
	public static void ensureKeySize(int actualSize, int expectedSize) {
		if (actualSize != expectedSize) {
			throw new IllegalArgumentException(
					"The size of key provided to the query does not match the number of key fields in the queried table."
							+ " Expected " + expectedSize + ", was " + actualSize + ".");
		}
	}

	/**
	 * Throws an {@link IxdaRoRuntimeException} when there is more than one result.
	 *
	 * @param hasNext more than one result
	 */
	public static void ensureGetByKeyQueryHasNoMoreResult(boolean hasNext) {
		if (hasNext) {
			throw new IxdaRoRuntimeException("Get-by-key query has more than 1 result.");
		}
	}

	/**
	 * The size check always runs, but the per-field type check runs only with assertions enabled,
	 * because it sits inside an assert statement.
	 */
	public static void ensureKeyFormat(
			Object[] key, TIntList keyIdx, IKeyRecordFormat keyRecordFormat) {
		ensureKeySize(key.length, keyIdx.size());
		assert ensureKeyType(key, keyIdx, keyRecordFormat);
	}

	/**
	 * Returns true so it can be used inside an assert; a type mismatch is reported by the
	 * exception from validateValueType, never by a false result.
	 */
	private static boolean ensureKeyType(
			Object[] key, TIntList keyIdx, IKeyRecordFormat keyRecordFormat) {
		for (int i = 0; i < keyIdx.size(); i++) {
			// Key values are positional: key[i] is checked against the record-format field at
			// keyIdx.get(i), so the key must follow keyIdx order.
			final Object fieldValue = key[i];
			final int fieldPos = keyIdx.get(i);
			final int expectedType = keyRecordFormat.getType(fieldPos);
			Types.validateValueType(
					"Failed to compute query: field " + keyRecordFormat.getFieldName(fieldPos),
					"key[" + fieldPos + "]",
					fieldValue,
					expectedType);
		}
		return true;
	}

	/**
	 * Applies the configured behavior to a get-by-key query on the {@link DatabaseId database}: does
	 * nothing for {@link IDatabaseSettings.GetByKeyBehavior#ALLOW}, logs a warning for
	 * {@link IDatabaseSettings.GetByKeyBehavior#WARN} and throws an exception for
	 * {@link IDatabaseSettings.GetByKeyBehavior#DENY}.
	 *
	 * @param databaseId the queries target
	 * @param query the query
	 * @param behavior the configured behavior
	 */
	public static void behaviorOnGetByKeyQuery(
			DatabaseId databaseId, GetByKeyQuery query, IDatabaseSettings.GetByKeyBehavior behavior) {
		if (behavior == IDatabaseSettings.GetByKeyBehavior.ALLOW) {
			// Get-by-key queries are explicitly allowed.
			return;
		}

		// Built only after the ALLOW early return, so allowed queries never pay for formatting the
		// query and database into text.
		final String queryPerformedMessage =
				"A Get-by-key query is being performed on an external database."
						+ "\n\tQuery: "
						+ query
						+ "\n\tDatabase: "
						+ databaseId
						+ ".";

		switch (behavior) {
			case WARN -> {
				// Just log a warning.
				DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER.log(Level.WARNING, queryPerformedMessage);
			}
			case DENY ->
					throw new IxdaRoRuntimeException(
							queryPerformedMessage
									+ "\n\tGet-by-key queries are not allowed through DirectQuery. See "
									+ IDatabaseSettings.class.getSimpleName()
									+ "#"
									+ IDatabaseSettings.GetByKeyBehavior.class.getSimpleName()
									+ " for more details.");
			// Reached only by an enum constant added later; ALLOW has already returned above.
			default -> throw new IxdaRoRuntimeException("Illegal enum variant " + behavior + ".");
		}
	}

	/**
	 * Add custom tags to active span. Important data are query table, fields. Also adds all ad-hoc
	 * query tags with the "query.adhoc." prefix
	 *
	 * @param spanBuilder Span builder
	 * @param table Query target table
	 * @param fields Query fields
	 * @param queryTags Custom tags
	 */
	public static void contributeQueryTags(
			SpanBuilder spanBuilder,
			String table,
			List<AliasedField> fields,
			Map<String, String> queryTags) {
		spanBuilder.setAttribute("query.table", table);
		// Joins the fields as "[a, b]"; an empty field list gives "[]".
		final String fieldsAttribute = fields.stream()
				.map(AliasedField::toString)
				.collect(Collectors.joining(", ", "[", "]"));
		spanBuilder.setAttribute("query.fields", fieldsAttribute);
		// Each ad-hoc tag gets the "query.adhoc." prefix, so a tag named "table" becomes
		// "query.adhoc.table" and cannot overwrite "query.table".
		queryTags.forEach(
				(queryTag, value) ->
						spanBuilder.setAttribute("query.adhoc." + queryTag, value));
	}

	/**
	 * Add custom tags to active span. Important data are query target table, fields, ad-hoc query
	 * tags
	 *
	 * @param query Source query
	 * @param spanBuilder Span builder
	 */
	public static void contributeQueryTags(GetByKeyQuery query, SpanBuilder spanBuilder) {

		contributeQueryTags(spanBuilder, query.getBaseTable(), query.getFields(), query.getQueryTags());
	}

	/**
	 * Add custom tags to active span. Important data are query target table, fields, limit, condition,
	 * ad-hoc query tags
	 *
	 * @param query Source query
	 * @param spanBuilder Span builder
	 */
	public static void contributeQueryTags(DistinctQuery query, SpanBuilder spanBuilder) {

		contributeQueryTags(spanBuilder, query.getBaseTable(), query.getFields(), query.getQueryTags());
		spanBuilder.setAttribute("query.limit", query.getLimit());
		spanBuilder.setAttribute("query.condition", buildConditionTag(query.getCondition()));
	}

	/**
	 * Add custom tags to active span. Important data are query target table, group by fields,
	 * conditions
	 *
	 * @param query Source query
	 * @param spanBuilder Span builder
	 */
	public static void contributeQueryTags(AggregateQuery query, SpanBuilder spanBuilder) {

		contributeQueryTags(
				spanBuilder, query.getBaseTable(), query.getGroupByFields(), query.getQueryTags());
		spanBuilder.setAttribute("query.condition", buildConditionTag(query.getCondition()));
	}

	/**
	 * Add custom tags to active span. Important data are query target table, fields, limit,
	 * conditions, ad-hoc query tags
	 *
	 * @param query Source query
	 * @param spanBuilder Span builder
	 */
	public static void contributeQueryTags(InternalListQuery query, SpanBuilder spanBuilder) {

		contributeQueryTags(spanBuilder, query.getBaseTable(), query.getFields(), query.getQueryTags());
		spanBuilder.setAttribute("query.limit", query.getLimit());
		spanBuilder.setAttribute("query.condition", buildConditionTag(query.getCondition()));
	}

	/**
	 * Only TRUE and FALSE base conditions get a specific label; every other condition, including a
	 * null one, is reported as "Complex condition".
	 */
	public static String buildConditionTag(ICondition condition) {
		if (condition instanceof IBaseCondition baseCondition) {
			return switch (baseCondition.getImplementationCode()) {
				case FALSE -> "False condition";
				case TRUE -> "True condition";
				default -> "Complex condition";
			};
		}

		return "Complex condition";
	}
}
