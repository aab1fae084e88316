package com.ixdaro.activepivot.core.intf.internal.structure.action.listener;

import java.util.Collection;

/**
 * Interface to listen to structural transactions impacting the cube structure.
 *
 */
public interface IStructuralTransactionListener {

	/**
	 * Callback invoked after a successful structural transaction.
	 *
	 * <p>Note that if a rollback happens instead, this method will never be called.
	 *
	 * @param info Information about the committed structural transaction details
	 */
	void onStructuralTransaction(StructuralTransactionInfo info);

	/**
	 * Records information about a structural transaction impacting one or multiple cubes.
	 *
	 * @param modifiedCubes All cube names that are modified by the structural transaction. By
	 *     "modified" we mean that some existing structures of the cube are updated.
	 * @param addedCubes All cube names that are added by the structural transaction. By "added" we
	 *     mean that cube didn't exist before the creation.
	 * @param removedCubes All cube names that are removed by the structural transaction.
	 */
	record StructuralTransactionInfo(
			Collection<String> modifiedCubes,
			Collection<String> addedCubes,
			Collection<String> removedCubes) {
		/**
		 * Indicates whether associated collections of cubes are all empty.
		 *
		 * @return true if all associated collections are empty, and false otherwise
		 */
		public boolean isEmpty() {
			// Empty means no cube was modified, added or removed; a null collection here throws a
			// NullPointerException rather than counting as empty.
			return this.modifiedCubes.isEmpty()
					&& this.addedCubes.isEmpty()
					&& this.removedCubes.isEmpty();
		}
	}
}
