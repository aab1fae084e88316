package com.ixdaro.tech.mvcc.api;

/**
 * Interface which should be implemented by classes whose instances have a (non necessarily unique) public identifier.
 *
 */
public interface IHasId {

	/** @return The ID. */
	public String getId();
}
