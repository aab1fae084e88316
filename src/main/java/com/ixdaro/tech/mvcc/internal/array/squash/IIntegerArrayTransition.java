/*
 * Pairs the integer delta recorded by a version with that version.
 */
package com.ixdaro.tech.mvcc.internal.array.squash;

import gnu.trove.map.TIntIntMap;

public interface IIntegerArrayTransition {
	
	TIntIntMap getDelta();

	ISquashableIntegerArrayVersion getVersion();

}
