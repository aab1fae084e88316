package com.ixdaro.tech.mvcc.internal.array;

import com.ixdaro.tech.mvcc.internal.ITransaction;

import gnu.trove.map.TIntLongMap;

/**
 * A transaction on a long array: it reads its own writes, and keeps the values it replaces
 * for the version it makes obsolete.
 */
public interface ILongArrayTransaction extends ILongArray, ITransaction {

	/**
	 * Writes a value.
	 *
	 * @param index the index to write
	 * @param value the value
	 */
	void set(int index, long value);

	/** @return for each index changed by the transaction, its value before the transaction. */
	TIntLongMap getDelta();

	/** @return for each index changed by the transaction, its value in the transaction. */
	TIntLongMap getNewDelta();

	/** Empties the array in this transaction. */
	void reset();

}
