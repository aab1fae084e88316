package com.ixdaro.database.api.schema;

import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;

import java.util.Set;

import lombok.Value;

/**
 * This interface represents a join between two tables. It holds all the information required for
 * creating a table join.
 *
 */
public interface ITableJoin {

	/**
	 * Returns the join's name.
	 *
	 * @return The join's name
	 */
	String getName();

	/**
	 * Returns the join's source table.
	 *
	 * @return The source table's name
	 */
	String getSourceTableName();

	/**
	 * Returns the join's target table.
	 *
	 * @return The target table's name
	 */
	String getTargetTableName();

	/**
	 * Returns the join's mapping fields. These fields are in pairs of column names, the first
	 * element is the source key column name, and the second element is the target key column name.
	 *
	 * @return A collection of pairs of column names that must be equal to join the source table with
	 * the target
	 */
	Set<FieldMapping> getFieldMappings();

	/**
	 * Represents a mapping between two fields.
	 *
	 */
	@Value
	class FieldMapping {

		/** The name of the field in the source table */
		String	sourceField;
		/** The name of the field in the target table */
		String	targetField;

		/**
		 * Creates a {@link FieldMapping} from a {@link IPair pair}.
		 *
		 * @param pair the pair with the source field in the left element and the target field in the
		 * right
		 *
		 * @return a field mapping
		 */
		public static FieldMapping fromPair(final IPair<String, String> pair) {
			// Left becomes the source field and right the target field; asPair keeps the same
			// orientation.
			return new FieldMapping(pair.getLeft(), pair.getRight());
		}

		/**
		 * Converts the current instance to a {@link IPair pair}.
		 *
		 * @return a pair with the source field as left element and the target field as right element
		 */
		public IPair<String, String> asPair() {
			return new Pair<>(sourceField, targetField);
		}
	}
}
