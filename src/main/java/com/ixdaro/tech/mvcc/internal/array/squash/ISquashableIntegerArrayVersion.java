/*
 * Integer array version that can be squashed and rewritten: it exposes the base it reads from and
 * its transition, a delta paired with a version, and its rewrite returns this same interface type
 * for the target epoch.
 */
package com.ixdaro.tech.mvcc.internal.array.squash;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.ISquashableVersion;
import com.ixdaro.tech.mvcc.internal.array.IIntegerArray;
import com.ixdaro.tech.mvcc.internal.array.IIntegerArrayVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;

public interface ISquashableIntegerArrayVersion
    extends IIntegerArrayVersion, ISquashableVersion<ISquashableIntegerArrayVersion> {

	IIntegerArray getBase();

	IIntegerArrayTransition getTransition();
		
	void squashAllAfter();

	void markAsOldestVersion();

	@Override
	ISquashableIntegerArrayVersion rewrite(IEpoch targetEpoch, IVersionTreeRewriting.IVersionRewriteContext rewriteContext);
	
}
