/*
 * Wraps a SimpleBuildableLevelBuilder so that level-building calls keep the from-store level
 * interface, rewrapping each result the delegate returns.
 */
package com.ixdaro.activepivot.core.impl.private_.builders.dimensions;

import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.ICanBeFactless;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.ICanStartBuildingLevel;
import com.ixdaro.database.api.schema.FieldPath;

final class DelegatingFromStoreLevelBuilder implements ICanBeFactless.FromStoreLevelBuilder {

	/** The delegate builder */
	protected final SimpleBuildableLevelBuilder delegate;

	public DelegatingFromStoreLevelBuilder(ICanStartBuildingLevel.ICanBuildLevelBuilder delegate) {
		// Only a SimpleBuildableLevelBuilder is accepted; when assertions are disabled, any other
		// type fails at the cast on the next line with a ClassCastException.
		assert (delegate instanceof SimpleBuildableLevelBuilder);
		this.delegate = (SimpleBuildableLevelBuilder) delegate;
	}

	@Override
	public ICanBeFactless.CanBuildFromStoreLevelBuilder withFieldName(String fieldName) {
		// Records the store field as the fieldPath level property, so "price" becomes
		// FieldPath.of("price"), and moves on to the builder type that can finish the level.
		return new DelegatingCanBuildFromStoreLevelBuilder(
				this.delegate.withLevelProperty("fieldPath", FieldPath.of(fieldName)));
	}

	@Override
	public ICanBeFactless.FromStoreLevelBuilder withLevelProperty(String property, Object value) {
		return new DelegatingFromStoreLevelBuilder(this.delegate.withLevelProperty(property, value));
	}

	@Override
	public ICanBeFactless.FromStoreLevelBuilder withFormatter(String formatter) {
		return new DelegatingFromStoreLevelBuilder(this.delegate.withFormatter(formatter));
	}
}
