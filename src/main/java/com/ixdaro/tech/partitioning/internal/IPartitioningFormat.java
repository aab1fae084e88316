package com.ixdaro.tech.partitioning.internal;

import java.util.List;

/**
 * The fields a partitioning can be defined on, by name and by index.
 */
public interface IPartitioningFormat {

	/**
	 * @param fieldName the name of a field
	 * @return the index of the field in the records, or -1 if unknown
	 */
	int getRecordFieldIndex(String fieldName);

	/** @return the names of the fields a partitioning can use. */
	List<String> getAvailableFieldNames();

	/** @return the indexes of the fields a partitioning can use. */
	int[] getAvailableFields();

	/** @return the name of the format, to print in messages. */
	default String getName() {
		return getClass().getSimpleName();
	}

	/**
	 * @param fieldIndex the index of a field
	 * @return whether a partitioning can use the field
	 */
	default boolean isValidField(final int fieldIndex) {
		// This is a linear scan on each call. An index of -1 passes only if the available fields
		// contain -1.
		for (final int field : getAvailableFields()) {
			if (field == fieldIndex) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The format of the records of a store.
	 */
	interface IStorePartitioningFormat extends IPartitioningFormat {

		/** @return the name of the store. */
		String getStoreName();

		/**
		 * @param fieldName the name of a field
		 * @return the type of the field, as in {@code Types}
		 */
		int getFieldType(String fieldName);

		@Override
		default String getName() {
			// For example, a store named "trades" prints as "store trades".
			return "store " + getStoreName();
		}

	}

}
