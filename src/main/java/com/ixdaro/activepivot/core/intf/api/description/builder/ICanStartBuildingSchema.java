package com.ixdaro.activepivot.core.intf.api.description.builder;

/**
 * Builders to construct instances of {@link IDatabaseSchemaDescription}.
 */
public interface ICanStartBuildingSchema {

	/**
	 * Starts building an {@link IDatabaseSchemaDescription}.
	 *
	 * @param id identifier
	 * @return builder
	 */
	IActivePivotManagerDescriptionBuilder.ActivePivotSchemaDescriptionBuilder withSchema(String id);

	/**
	 * Starts building an {@link IDatabaseSchemaDescription} with a generated identifier.
	 *
	 * @return builder
	 */
	default IActivePivotManagerDescriptionBuilder.ActivePivotSchemaDescriptionBuilder withSchema() {
		// Every call without an identifier uses the same fixed literal, so two schemas built this
		// way share one identifier.
		return withSchema("$$generated$$");
	}

}
