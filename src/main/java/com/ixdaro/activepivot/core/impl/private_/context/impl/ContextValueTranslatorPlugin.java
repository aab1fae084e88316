/*
 * Collects the context-value translators into one plugin. The no-argument constructor registers
 * ten translators through add. Each is a new instance, except the drillthrough-properties
 * translator, which is its shared static INSTANCE.
 */
package com.ixdaro.activepivot.core.impl.private_.context.impl;

import com.ixdaro.activepivot.core.impl.internal.context.impl.DrillthroughPropertiesTranslator;
import com.ixdaro.activepivot.core.impl.internal.context.impl.NoAccessCubeFilterTranslator;
import com.ixdaro.activepivot.core.impl.internal.context.impl.QueriesResultLimitTranslator;
import com.ixdaro.activepivot.core.impl.internal.context.impl.QueriesTimeLimitTranslator;
import com.ixdaro.activepivot.core.impl.internal.context.impl.QueryExecutionTranslator;
import com.ixdaro.activepivot.core.impl.internal.context.impl.SubCubePropertiesTranslator;
import com.ixdaro.activepivot.core.impl.internal.context.impl.UserAuthenticationTranslator;
import com.ixdaro.activepivot.core.impl.internal.query.impl.QueryMonitoringTranslator;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueTranslator;
import com.ixdaro.tech.core.internal.registry.impl.Plugin;

/**
 * Translator plugin.
 *
 */
public class ContextValueTranslatorPlugin extends Plugin<IContextValueTranslator<?>> {

	public ContextValueTranslatorPlugin() {
		add(new QueriesTimeLimitTranslator());
		// The shared INSTANCE is registered, so this plugin holds the same object as every other
		// user of that field.
		add(DrillthroughPropertiesTranslator.INSTANCE);
		add(new QueryExecutionTranslator());
		// This translator reads and writes the keys "epoch.id" and "epoch.strict". It yields no
		// value when the id is absent.
		add(new AsOfEpochTranslator());
		add(new QueryMonitoringTranslator());
		add(new SubCubePropertiesTranslator());
		// Cube filters travel as Base64 Java serialization. On decoding, only array classes and
		// class names under the java and project packages are accepted.
		add(new CubeFilterTranslator());
		add(new UserAuthenticationTranslator());
		add(new QueriesResultLimitTranslator());
		add(new NoAccessCubeFilterTranslator());
	}
}
