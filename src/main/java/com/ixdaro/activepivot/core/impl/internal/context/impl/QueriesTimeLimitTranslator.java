/*
 * Maps the queriesTimeLimit context value to one integer count of seconds. The inherited integer
 * translator reads the entry and calls createInstance to build a QueriesTimeLimit in seconds, and
 * getContent to write the limit back as seconds. The single property is exposed under the key
 * together with its description text.
 */
package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.impl.api.context.impl.IntegerContextValueTranslator;
import com.ixdaro.activepivot.core.impl.api.contextvalues.QueriesTimeLimit;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IQueriesTimeLimit;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Time limit for queries. */
public class QueriesTimeLimitTranslator
		extends IntegerContextValueTranslator<IQueriesTimeLimit> {

	/** The key of the context value. */
	public static final String KEY = "queriesTimeLimit";

	/** The description of the context value. */
	public static final String DESCRIPTION =
			"The amount of time (in seconds) after which a running query is cancelled and its"
					+ " resources reclaimed.";

	@Override
	public String key() {
		return KEY;
	}

	@Override
	public Class<IQueriesTimeLimit> getContextInterface() {
		return IQueriesTimeLimit.class;
	}

	@Override
	protected IQueriesTimeLimit createInstance(Integer value) {
		// The unit is fixed to seconds, so a stored 30 yields a limit of 30 seconds.
		return QueriesTimeLimit.of(value.intValue(), TimeUnit.SECONDS);
	}

	@Override
	protected Integer getContent(IQueriesTimeLimit instance) {
		// Reading back in seconds keeps the round trip symmetric with createInstance.
		return instance.getTimeLimitInSeconds();
	}

	@Override
	public Map<String, String> getAvailablePropertiesDescription() {
		return Collections.singletonMap(this.key(), DESCRIPTION);
	}

}
