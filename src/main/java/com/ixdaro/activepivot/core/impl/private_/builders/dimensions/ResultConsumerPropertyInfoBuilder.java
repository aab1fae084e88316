package com.ixdaro.activepivot.core.impl.private_.builders.dimensions;

import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IBuildablePropertyInfoBuilder;
import com.ixdaro.tech.core.api.property.IPropertyInfo;
import com.ixdaro.tech.core.api.property.impl.PropertyInfo;

import java.util.function.Function;

/**
 * Property Info Builder using a result consumer, instead of a parent.
 *
 * @param <ParentT> The type of the parent builder
 */
final class ResultConsumerPropertyInfoBuilder<ParentT>
		implements IBuildablePropertyInfoBuilder.IPropertyInfoBuilder<ParentT>,
		IBuildablePropertyInfoBuilder.INamedPropertyInfoBuilder<ParentT>,
		IBuildablePropertyInfoBuilder.IHasExpressionPropertyInfoBuilder<ParentT>,
		IBuildablePropertyInfoBuilder<ParentT> {

	/** The result consumer. */
	protected final Function<IPropertyInfo, ParentT> resultConsumer;
	/** The name of the property. */
	protected final String name;
	/** The expression used by the property. */
	protected final String expression;
	/** The key of the plugin used for the property. */
	protected final String pluginKey;

	/**
	 * Constructor.
	 *
	 * @param resultConsumer The result consumer.
	 */
	public ResultConsumerPropertyInfoBuilder(final Function<IPropertyInfo, ParentT> resultConsumer) {
		// Name, expression and plugin key all start as null and are filled by the chained calls.
		this(resultConsumer, null, null, null);
	}

	/**
	 * Constructor.
	 *
	 * @param resultConsumer The result consumer.
	 * @param name The name of the property.
	 * @param expression The expression used by the property.
	 * @param pluginKey The key of the plugin used for the property.
	 */
	public ResultConsumerPropertyInfoBuilder(
			final Function<IPropertyInfo, ParentT> resultConsumer,
			final String name,
			final String expression,
			final String pluginKey) {
		this.resultConsumer = resultConsumer;
		this.name = name;
		this.expression = expression;
		this.pluginKey = pluginKey;
	}

	@Override
	public ParentT end() {
		// Any field never set reaches PropertyInfo as null.
		return this.resultConsumer.apply(new PropertyInfo(this.name, this.expression, this.pluginKey));
	}

	@Override
	public INamedPropertyInfoBuilder<ParentT> withName(String name) {
		return new ResultConsumerPropertyInfoBuilder<>(this.resultConsumer, name, this.expression, this.pluginKey);
	}

	@Override
	public ResultConsumerPropertyInfoBuilder<ParentT> withExpression(String expression) {
		return new ResultConsumerPropertyInfoBuilder<>(this.resultConsumer, this.name, expression, this.pluginKey);
	}

	@Override
	public ParentT withPluginKey(String pluginKey) {
		// Setting the plugin key is the last step: it finishes the property at once and returns
		// the parent.
		return new ResultConsumerPropertyInfoBuilder<>(this.resultConsumer, this.name, this.expression, pluginKey).end();
	}

	@Override
	public IHasExpressionPropertyInfoBuilder<ParentT> withNameAsExpression() {
		// Uses the name of the property as its expression.
		return this.withExpression(this.name);
	}
}
