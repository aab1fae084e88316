/*
 * Builds a plugin definition, a plugin key plus optional properties, and passes the result to a
 * caller-supplied function. The function's return value is given back, so the caller's own fluent
 * chain resumes. withKey leads to a keyed stage, which either finishes at once (no properties or a
 * ready Properties object) or moves to a property stage. The property stage accumulates entries in
 * an immutable map, creating a new stage for each entry, and end() copies them into a Properties
 * object. All stages are immutable, so any intermediate stage can be reused or branched.
 */
package com.ixdaro.activepivot.core.impl.private_.builders;

import com.ixdaro.activepivot.core.impl.api.description.impl.PluginDefinition;
import com.ixdaro.activepivot.core.intf.api.description.builder.IPluginDescriptionBuilder;
import com.ixdaro.tech.core.internal.collections.ImmutableMap;
import com.ixdaro.tech.core.internal.collections.impl.Immutable;

import java.util.Properties;
import java.util.function.Function;

/**
 * Definition of a {@link IPluginDescriptionBuilder}.
 */
public final class ResultConsumerPluginDescriptionBuilder<RT> implements IPluginDescriptionBuilder<RT> {

	/**
	 * Applied once per finishing call (withNoProperty, withProperties or end); its result becomes
	 * the return value of that call.
	 */
	protected final Function<PluginDefinition, RT> resultConsumer;

	/**
	 * Constructor.
	 */
	public ResultConsumerPluginDescriptionBuilder(Function<PluginDefinition, RT> resultConsumer) {
		this.resultConsumer = resultConsumer;
	}

	/**
	 * @see IPluginDescriptionBuilder#withKey(String)
	 */
	@Override
	public IPluginDescriptionBuilder.PluginDescriptionBuilderWithKey<RT> withKey(String key) {
		// Returns a new stage and leaves this builder unchanged, so the same instance can start
		// several plugin definitions.
		return new ParentBuilderReferencePluginDescriptionBuilderWithKey<>(this.resultConsumer, key);
	}


	/**
	 * Implementation of {@link IPluginDescriptionBuilder.PluginDescriptionBuilderWithKey}.
	 */
	protected static class ParentBuilderReferencePluginDescriptionBuilderWithKey<RT> implements IPluginDescriptionBuilder.PluginDescriptionBuilderWithKey<RT> {

		protected final Function<PluginDefinition, RT> resultConsumer;

		protected final String pluginKey;

		/**
		 * Constructor.
		 */
		public ParentBuilderReferencePluginDescriptionBuilderWithKey(Function<PluginDefinition, RT> resultConsumer, String pluginKey) {
			this.resultConsumer = resultConsumer;
			this.pluginKey = pluginKey;
		}

		/**
		 * @see IPluginDescriptionBuilder.PluginDescriptionBuilderWithKey#withNoProperty()
		 */
		@Override
		public RT withNoProperty() {
			final PluginDefinition result = new PluginDefinition(this.pluginKey);
			// The consumer gets a definition made from the key alone; no Properties object is
			// created here.
			return this.resultConsumer.apply(result);
		}

		/**
		 * @see IPluginDescriptionBuilder.PluginDescriptionBuilderWithKey#withProperties(Properties)
		 */
		@Override
		public RT withProperties(Properties properties) {
			// The caller's Properties object is handed to PluginDefinition as given, without being
			// merged with anything.
			final PluginDefinition result = new PluginDefinition(this.pluginKey, properties);
			return this.resultConsumer.apply(result);
		}

		/**
		 * @see IPluginDescriptionBuilder.PluginDescriptionBuilderWithKey#withProperty(String, Object)
		 */
		@Override
		public IPluginDescriptionBuilder.PluginDescriptionBuilderWithProperty<RT> withProperty(String key, Object value) {
			// Starts the property map with its first entry; further entries go through the
			// property stage's withProperty.
			return new ParentBuilderReferencePluginDescriptionBuilderWithProperty<>(this.resultConsumer, this.pluginKey, Immutable.map(key, value));
		}

	}

	/**
	 * Implementation of {@link IPluginDescriptionBuilder.PluginDescriptionBuilderWithProperty}.
	 */
	protected static class ParentBuilderReferencePluginDescriptionBuilderWithProperty<RT>
			implements IPluginDescriptionBuilder.PluginDescriptionBuilderWithProperty<RT> {

		protected final Function<PluginDefinition, RT> resultConsumer;

		protected final String pluginKey;

		/**
		 * Immutable, so put returns a new map and earlier stages keep their own entries.
		 */
		protected final ImmutableMap<String, Object> properties;

		/**
		 * Constructor.
		 */
		public ParentBuilderReferencePluginDescriptionBuilderWithProperty(Function<PluginDefinition, RT> resultConsumer, String pluginKey, ImmutableMap<String, Object> properties) {
			this.resultConsumer = resultConsumer;
			this.pluginKey = pluginKey;
			this.properties = properties;
		}

		/**
		 * @see IPluginDescriptionBuilder.PluginDescriptionBuilderWithProperty#withProperty(String, Object)
		 */
		@Override
		public IPluginDescriptionBuilder.PluginDescriptionBuilderWithProperty<RT> withProperty(String key, Object value) {
			// Two chains branched from the same stage get separate maps; adding to one does not
			// affect the other.
			return new ParentBuilderReferencePluginDescriptionBuilderWithProperty<>(this.resultConsumer, this.pluginKey, this.properties.put(key, value));
		}

		/**
		 * @see IPluginDescriptionBuilder.PluginDescriptionBuilderWithProperty#end()
		 */
		@Override
		public RT end() {
			final Properties resultProperties = new Properties();
			// Properties extends Hashtable, whose put throws NullPointerException on a null key or
			// value. A null passed to withProperty therefore fails here, at end(), rather than
			// when it was added.
			this.properties.forEach(resultProperties::put);

			final PluginDefinition result = new PluginDefinition(this.pluginKey, resultProperties);
			// Finishing through the property stage always passes a non-null Properties object,
			// possibly empty, unlike withNoProperty.
			return this.resultConsumer.apply(result);
		}

	}

}
