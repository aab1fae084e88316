package com.ixdaro.tech.concurrency.internal;

/**
 * Simple interface that enables to perform a callback on Task completion
 */
public interface ICompletion {

	/** Function called on completion of the task */
	void onCompletion();
}
