package com.ixdaro.database.internal;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.lic.licensing.api.LicenseRuntimeException;
import com.ixdaro.lic.licensing.internal.IxdaRoLicense;
import com.ixdaro.lic.licensing.internal.Licensing;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.List;

/**
 * Utility class to perform common operations on the database.
 */
public final class DatabaseUtils {

	/**
	 * Prevents to instantiate the class.
	 */
	private DatabaseUtils() {
		super();
	}

	/**
	 * Checks whether a valid active viam license is installed, and if it allows to use the direct query feature.
	 */
	public static void checkDirectQueryLicense() {
		// Licence validity is checked before its flags are read.
		final IxdaRoLicense license = Licensing.getLicense();
		if (!Licensing.checkLicense()) {
			throw new LicenseRuntimeException(
					"Check that your license is correctly installed."
			);
		}
		// A DEV environment licence passes even without DirectQuery enabled.
		if (!license.getDirectQueryEnabled() && !("DEV".equals(license.getEnv()))) {
			throw new LicenseRuntimeException(
					"Your license does not allow DirectQuery features. Check that your license "
					+ "is correctly installed and that it enables the 'DirectQuery' component."
			);
		}
	}

	/**
	 * Checks that the given {@link DistinctQuery} is valid, by verifying that the fields in the
	 * {@code SELECT} clause are not vector fields.
	 *
	 * @param query The query to check.
	 * @param databaseSchema the database schema to check the query against
	 * @throws IxdaRoRuntimeException if a field in the {@code SELECT} clause of the given
	 * {@code query} is a vector field.
	 */
	public static void checkQuery(final DistinctQuery query, final IDatabaseSchema databaseSchema) {
		checkFields(query.getFields(), databaseSchema, query.getBaseTable());
	}

	/**
	 * Checks that the given aliased fields are valid, by verifying that the fields are not vector fields.
	 *
	 * @param fields The fields to check.
	 * @param databaseSchema the database schema to check the fields against
	 * @param baseTableName the table from which the fields are reached
	 * @throws IxdaRoRuntimeException if a field in the fields to check is a vector field.
	 */
	private static void checkFields(
			final List<AliasedField> fields,
			final IDatabaseSchema databaseSchema,
			final String baseTableName) {
		// Each field path is resolved from the base table, which can cross references. All
		// array-typed fields are collected so the error lists every offender at once.
		final List<IDataTableField> fieldDescs = fields
				.stream()
				.map(f -> databaseSchema.getField(new ReachableField(baseTableName, f.getFieldPath())))
				.filter(f -> f.getType().isArray())
				.toList();

		if (!fieldDescs.isEmpty()) {
			throw new IxdaRoRuntimeException("Cannot perform a distinct query on vector fields : " + fieldDescs);
		}
	}
}
