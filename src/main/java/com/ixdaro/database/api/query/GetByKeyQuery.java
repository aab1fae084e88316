package com.ixdaro.database.api.query;

import com.ixdaro.database.internal.query.DatabaseQueryValidator;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * Holds a data structure required to run a GetByKey query. A GetByKey query takes a key and returns
 * a maximum of one line. A GetByKey query only accepts a defined set of {@link AliasedField
 * fields}.
 *
 *
 * @see IGetByKeyQueryBuilder
 */
@Value
@SuppressWarnings("UnusedReturnValue")
public class GetByKeyQuery {
	/**
	 * Name of the table we read from.
	 */
	@NonNull
	String baseTable;

	/**
	 * The set of fields whose value will be returned.
	 */
	@NonNull
	List<AliasedField> fields;

	/**
	 * Tags to attach to a query.
	 */
	@NonNull
	Map<String, String> queryTags;

	/**
	 * Shared immutable empty map, used as the tag default when none are given.
	 */
	private static final Map<String, String> DEFAULT_QUERY_TAGS = Map.of();

	/**
	 * The builder is placed on the constructor so that building and toBuilder both pass through
	 * the null default and the validation below.
	 */
	@Builder(toBuilder = true)
	private GetByKeyQuery(
			@NonNull String baseTable,
			@NonNull List<AliasedField> fields,
			Map<String, String> queryTags) {

		this.baseTable = baseTable;
		this.fields = fields;
		// Tags are optional for builder callers: null becomes the empty map, which keeps the
		// NonNull rule on the field.
		this.queryTags = queryTags == null ? DEFAULT_QUERY_TAGS : queryTags;

		// Validation runs last, once every field has been assigned, so the validator sees a
		// complete query.
		DatabaseQueryValidator.validateGetByKeyQuery(this);
	}

	/**
	 * A description of this query.
	 * <p>
	 * Shorthand for {@link #toString()}.
	 *
	 * @return Description.
	 */
	public String describe() {
		// The description is the Lombok-generated toString.
		return toString();
	}

}
