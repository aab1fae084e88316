package com.ixdaro.tech.mvcc.api;

/**
 * Finite procedure to be executed on versions of an {@link IVersionHistory}, used to apply operations on versions being
 * iterated.
 *
 */
public interface IVersionProcedure<V extends IVersion> {

	/**
	 * Executes the procedure on a version.
	 *
	 * @param version
	 *            The current version.
	 * @return <code>true</code> if the iteration over the versions must be pursued, <code>false</code> if it should
	 *         stop.
	 */
	boolean execute(V version);
}
