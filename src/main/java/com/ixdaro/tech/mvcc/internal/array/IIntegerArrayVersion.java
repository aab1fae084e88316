package com.ixdaro.tech.mvcc.internal.array;

import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * The content of an integer array at one epoch: it keeps reading the values of its epoch when
 * later versions change them.
 */
public interface IIntegerArrayVersion
		extends IIntegerArray, IVersionTreeRewriting, IInternalMemoryMonitored {

}
