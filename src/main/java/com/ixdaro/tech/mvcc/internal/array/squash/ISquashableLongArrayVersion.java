/*
 * Long array version that can be squashed and rewritten: it exposes the base it reads from and its
 * transition, a delta paired with a version, and its rewrite returns this same interface type.
 */
package com.ixdaro.tech.mvcc.internal.array.squash;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.ISquashableVersion;
import com.ixdaro.tech.mvcc.internal.array.ILongArray;
import com.ixdaro.tech.mvcc.internal.array.ILongArrayVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;

public interface ISquashableLongArrayVersion extends ILongArrayVersion, ISquashableVersion<ISquashableLongArrayVersion> {

	ILongArray getBase();

	ILongArrayTransition getTransition();
			
	void squashAllAfter();

	void markAsOldestVersion();

	@Override
	ISquashableLongArrayVersion rewrite(IEpoch targetEpoch, IVersionTreeRewriting.IVersionRewriteContext rewriteContext);

}
