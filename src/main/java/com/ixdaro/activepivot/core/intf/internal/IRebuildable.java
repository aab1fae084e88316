package com.ixdaro.activepivot.core.intf.internal;

import java.util.concurrent.CountedCompleter;

/**
 * A multi-version component that can rebuild its content from scratch into a new version.
 *
 * @param <V> the type of its versions
 */
public interface IRebuildable<V> {

	/**
	 * @param completer the task the rebuild runs under
	 * @return the rebuilt version
	 */
	V rebuild(CountedCompleter<?> completer);

}
