package com.ixdaro.database.api.schema;

/**
 * Holds basic information about a transaction. The transaction information is built as a snapshot
 * of the transaction, there is no guarantee that the transaction is still referenced or used. The
 * results returned by the methods of this interface may be outdated.
 *
 */
public interface ITransactionInformation {

	/**
	 * @return The transaction id.
	 */
	long getId();

	/**
	 * Returns the creation time of the transaction, expressed in milliseconds since the 1970 Epoch.
	 *
	 * @return The creation time of the transaction
	 */
	long getCreationTime();

	/**
	 * Get the branch associated with the transaction.
	 *
	 * @return The name of the branch associated with the transaction
	 */
	String getBranch();

	/**
	 * Indicates whether the information are shadow transaction information.
	 *
	 * @return {@code true} if the information are shadow transaction information, {@code false}
	 * otherwise
	 */
	boolean isShadow();
}
