/*
 * Pairs the long delta recorded by a version with that version.
 */
package com.ixdaro.tech.mvcc.internal.array.squash;

import gnu.trove.map.TIntLongMap;

public interface ILongArrayTransition {
	
	TIntLongMap getDelta();

	ISquashableLongArrayVersion getVersion();

}
