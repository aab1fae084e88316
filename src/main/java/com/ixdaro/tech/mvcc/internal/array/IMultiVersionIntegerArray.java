package com.ixdaro.tech.mvcc.internal.array;

import com.ixdaro.tech.mvcc.internal.ITransactionalMultiVersion;

import gnu.trove.procedure.TIntProcedure;

/**
 * A multi-version array of integers: each commit makes a new version, and the older versions keep
 * their values.
 */
public interface IMultiVersionIntegerArray extends ITransactionalMultiVersion {

	/**
	 * Sets the procedure called with each value that no version holds anymore.
	 *
	 * @param procedure the procedure
	 */
	void setDiscardProcedure(IDiscardProcedure procedure);

	/** Drops the versions and the transaction of this array. */
	void drop();

	/** @return whether the array holds only transient data. */
	boolean isTransient();

	/** @return the action freeing the memory of the array. */
	Runnable destroy();

	/**
	 * Procedure called with each value that no version holds anymore.
	 */
	interface IDiscardProcedure extends TIntProcedure {

	}

}
