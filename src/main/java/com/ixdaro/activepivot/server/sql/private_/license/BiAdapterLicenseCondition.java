/*
 * Spring condition that lets the annotated configuration or bean register only when the installed
 * license enables the BI Adapter, and logs at debug level when it does not.
 */
package com.ixdaro.activepivot.server.sql.private_.license;

import com.ixdaro.lic.licensing.internal.Licensing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/** Ensures that the license permits the BI Adapter. */
public class BiAdapterLicenseCondition implements Condition {

	private static final Logger LOGGER = LoggerFactory.getLogger(BiAdapterLicenseCondition.class);

	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		final boolean enabled = Licensing.getLicense().getBiAdapterEnabled();
		if (!enabled) {
			// The second text is passed as the placeholder argument, so once formatted the message
			// reads as one sentence.
			LOGGER.debug(
					"Your license does not allow BI Adapter features. "
							+ "{} and that it enables the 'bi-adapter' component.",
					"Check that your license is correctly installed");
		}
		return enabled;
	}
}
