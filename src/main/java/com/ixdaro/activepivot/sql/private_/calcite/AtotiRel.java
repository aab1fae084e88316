package com.ixdaro.activepivot.sql.private_.calcite;

import com.ixdaro.activepivot.sql.internal.AtotiSqlExecutor;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.rel.RelNode;
import org.jspecify.annotations.Nullable;

/**
 * Calcite relational expression specific to a query run in ActivePivot.
 */
public interface AtotiRel extends RelNode {

	/** Calling convention for Atoti relational expressions. */
	Convention CONVENTION = new Convention.Impl("Atoti", AtotiRel.class);

	/**
	 * Get the general metadata provider for the current query.
	 *
	 * @return metadata provider
	 */
	default AtotiSqlExecutor.AtotiMetadataProvider getMetadataProvider() {
		// The cast holds only when the cluster was built with an AtotiMetadataProvider; any other
		// provider makes this throw ClassCastException.
		return (AtotiSqlExecutor.AtotiMetadataProvider) getCluster().getMetadataProvider();
	}

	/**
	 * Get all dynamic parameter of the query.
	 *
	 * @return list of dynamic parameters
	 */
	default List<Object> getDynamicParameters() {
		return getMetadataProvider().getDynamicParameters();
	}

	/**
	 * Get a dynamic parameter of the query.
	 *
	 * @param ref parameter reference
	 * @return parameter value
	 */
	default @Nullable Object getDynamicParameterValue(String ref) {
		if (ref.startsWith("?")) {
			// A reference such as "?2" reads index 2 of the parameter list; a suffix that is not a
			// number throws NumberFormatException, and an index past the end throws
			// IndexOutOfBoundsException.
			final int idx = Integer.parseInt(ref.substring(1));
			return getDynamicParameters().get(idx);
		}
		// Any reference that does not start with '?' gives null instead of failing.
		return null;
	}

	/** Gets the SQL query corresponding to this relational expression. */
	default String getSqlQuery() {
		return getMetadataProvider().getOriginalSql();
	}

	/** Gets the ID of the query associated with this relational expression. */
	default String getQueryId() {
		return getMetadataProvider().getQueryId();
	}
}
