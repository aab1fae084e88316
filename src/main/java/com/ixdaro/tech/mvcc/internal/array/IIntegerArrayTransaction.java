package com.ixdaro.tech.mvcc.internal.array;

import com.ixdaro.tech.mvcc.internal.ITransaction;

import gnu.trove.map.TIntIntMap;

/**
 * A transaction on an integer array: it reads its own writes, and keeps the values it replaces
 * for the version it makes obsolete.
 */
public interface IIntegerArrayTransaction extends IWritableIntegerArray, ITransaction {

	/** @return for each index changed by the transaction, its value before the transaction. */
	TIntIntMap getDelta();

	/** @return for each index changed by the transaction, its value in the transaction. */
	TIntIntMap getNewDelta();

	/** Empties the array in this transaction. */
	void reset();

}
