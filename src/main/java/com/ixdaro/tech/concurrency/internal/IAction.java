package com.ixdaro.tech.concurrency.internal;

/**
 * Represents an action, with no result.
 * 
 * @see ICallback
 * 
 * 
 */
public interface IAction {

	/** Executes the action. */
	public void execute();

}
