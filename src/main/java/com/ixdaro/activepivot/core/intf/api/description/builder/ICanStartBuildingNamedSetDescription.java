package com.ixdaro.activepivot.core.intf.api.description.builder;

import com.ixdaro.activepivot.core.intf.api.description.INamedSetDescription;

/**
 * Builders to construct instances of {@link INamedSetDescription}.
 *
 * @param <ParentBuilderT> the type of the builder in charge of building {@link INamedSetDescription}
 */
public interface ICanStartBuildingNamedSetDescription<ParentBuilderT> {

	/**
	 * Starts building a {@link INamedSetDescription}.
	 *
	 * @return The builder to define a {@link INamedSetDescription} {@link ILevel named set}
	 */
	INamedSetDescriptionBuilder<ParentBuilderT> withNamedSet();

	/**
	 * Builder for {@link INamedSetDescription}.
	 *
	 * @param <ParentBuilderT> the type of the builder in charge of building {@link
	 * INamedSetDescription}
	 */
	interface INamedSetDescriptionBuilder<ParentBuilderT> {

		/**
		 * Set the name.
		 *
		 * <p>A {@link INamedSetDescription} is associated with a unique name at the scope of every
		 * {@link IActivePivotDescription}.
		 *
		 * @param namedSetName the name of the {@link INamedSetDescription}
		 * @return the builder for the definition
		 */
		IBuilderWithUniqueName<ParentBuilderT> withName(String namedSetName);
	}

	/**
	 * Builder for {@link INamedSetDescription}.
	 *
	 * @param <ParentBuilderT> the type of the builder in charge of building {@link
	 * INamedSetDescription}
	 */
	interface IBuilderWithUniqueName<ParentBuilderT>
			extends ICanHaveExpression<ICanBuild<ParentBuilderT>> {}

	/**
	 * Final {@link INamedSetDescription} builder.
	 *
	 * @param <ParentBuilderT> the type of the builder in charge of building {@link
	 * INamedSetDescription}
	 */
	interface ICanBuild<ParentBuilderT>
			extends ICanHaveFolder<ICanBuild<ParentBuilderT>>,
					ICanHaveCaption<ICanBuild<ParentBuilderT>> {

		/**
		 * Builds the {@link INamedSetDescription}.
		 *
		 * @return the built instance
		 */
		INamedSetDescription build();

		/**
		 * Sets a free-text description to explain the main properties of the {@link
		 * INamedSetDescription}.
		 *
		 * @param description Description of the {@link INamedSetDescription}.
		 * @return this builder
		 */
		ICanBuild<ParentBuilderT> withDescription(String description);

		/**
		 * Sets an additional property on the {@link INamedSetDescription}.
		 *
		 * @param propertyKey Key of the additional property
		 * @param propertyValue Value of the additional property
		 * @return this builder
		 */
		ICanBuild<ParentBuilderT> withAdditionalProperty(String propertyKey, String propertyValue);

		/**
		 * Builds the {@link INamedSetDescription} and eventually return the upstream builder.
		 *
		 * @return the upstream builder
		 */
		ParentBuilderT end();
	}
}
