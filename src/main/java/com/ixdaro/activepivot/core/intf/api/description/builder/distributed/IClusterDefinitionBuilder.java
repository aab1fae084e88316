package com.ixdaro.activepivot.core.intf.api.description.builder.distributed;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanHaveProperty;
import com.ixdaro.activepivot.core.intf.api.description.builder.IPluginDescriptionBuilder;

import java.util.Arrays;
import java.util.Collection;

/**
 * Interface to a builder of different kind of {@link IClusterDefinition}.
 */
public interface IClusterDefinitionBuilder {

	/**
	 * Interface to a builder of the messenger description of a cluster.
	 *
	 * @param <RT> The type of the builder returned when the messenger description is finished.
	 */
	interface IMessengerDescriptionBuilder<RT>
			extends IPluginDescriptionBuilder<IBuildableMessengerDescriptionBuilder<RT>>,
			IBuildableMessengerDescriptionBuilder<RT> {

		/**
		 * Use the local messenger.
		 *
		 * @return The builder.
		 */
		IPluginDescriptionBuilder.PluginDescriptionBuilderWithKey<IBuildableMessengerDescriptionBuilder<RT>> withLocalMessenger();

		/**
		 * Use the Netty messenger.
		 *
		 * @return The builder.
		 */
		IPluginDescriptionBuilder.PluginDescriptionBuilderWithKey<IBuildableMessengerDescriptionBuilder<RT>> withNettyMessenger();

		/**
		 * Narrows the return type of the inherited withKey so that a key chosen here leads back to
		 * the buildable messenger builder, where the protocol path can be set and end() called.
		 */
		@Override
		IPluginDescriptionBuilder.PluginDescriptionBuilderWithKey<IBuildableMessengerDescriptionBuilder<RT>> withKey(String key);
	}

	/**
	 * Interface to a messenger description builder that can be finished.
	 *
	 * @param <RT> The type of the builder returned by {@link #end()}.
	 */
	interface IBuildableMessengerDescriptionBuilder<RT> {

		/**
		 * Set the protocol path of the messenger.
		 *
		 * @param protocolPath The protocol path.
		 * @return The builder.
		 */
		IBuildableMessengerDescriptionBuilder<RT> withProtocolPath(String protocolPath);

		/**
		 * Finish the messenger description.
		 *
		 * @return The enclosing builder.
		 */
		RT end();
	}

	/**
	 * Interface to a builder of {@link IClusterDefinition}.
	 */
	interface IDataClusterDescriptionBuilder {

		/**
		 * Set the cluster ID of the cluster description.
		 *
		 * @param clusterId The cluster ID.
		 * @return The builder, can not be null.
		 */
		IDataClusterDescriptionBuilderWithId withClusterId(String clusterId);

	}

	/**
	 * Interface to a builder of {@link IClusterDefinition} with ID set.
	 */
	interface IDataClusterDescriptionBuilderWithId {

		/**
		 * Start the definition of the {@link IMessengerDescription}.
		 *
		 * @return the MessengerDescription builder.
		 */
		IMessengerDescriptionBuilder<IDataClusterDescriptionBuilderWithRestInformation> withMessengerDefinition();

	}

	/**
	 * Interface to a builder of the remote access information of a {@link IClusterDefinition} as the cube identifier
	 * and the REST service settings.
	 */
	interface IDataClusterDescriptionBuilderWithRestInformation {

		/**
		 * Set the cube identifier used in the {@link IQueryCubeDescription} cluster.
		 *
		 * @param cubeIdentifierInCluster The cube identifier used in the cluster.
		 * @return The builder, can not be null.
		 */
		IDataClusterDescriptionBuilderWithRestInformation withCubeIdentifierInCluster(
				String cubeIdentifierInCluster);

		/**
		 * Set the port used by the REST service.
		 *
		 * @param port The port of the REST service.
		 * @return The builder, can not be null.
		 */
		IDataClusterDescriptionBuilderWithRestInformation withPort(int port);

		/**
		 * Set the endpoint suffix used by the REST service.
		 *
		 * @param endpointSuffix The suffix of the endpoint of the REST service.
		 * @return The builder, can not be null.
		 */
		IDataClusterDescriptionBuilderWithRestInformation withEndpointSuffix(String endpointSuffix);

		/**
		 * Set the protocol used by the REST service.
		 *
		 * @param protocol The protocol of the REST service.
		 * @return The builder, can not be null.
		 */
		IDataClusterDescriptionBuilderWithRestInformation withProtocol(String protocol);

		/**
		 * Set the address used by the REST service.
		 *
		 * @param address The address of the REST service.
		 * @return The builder, can not be null.
		 */
		IDataClusterDescriptionBuilderWithRestInformation withAddress(String address);

		/**
		 * Set the application id of which the data should be exposed.
		 *
		 * @param applicationId The id of the application.
		 * @return The builder, can not be null.
		 */
		ICanConcealDataNodeHierarchiesDataClusterDescriptionBuilder withApplicationId(String applicationId);

	}

	/**
	 * Build the configuration to hide hierarchies from the datanode interface.
	 */
	interface ICanConcealDataNodeHierarchiesDataClusterDescriptionBuilder {

		/**
		 * Do not hide any of the hierarchies.
		 *
		 * @return The builder
		 */
		ICanConcealMeasuresDataClusterDescriptionBuilder withAllHierarchies();

		/**
		 * Start listing the hierarchies to hide, using the
		 * {@link IHasConcealedDataNodeHierarchiesDataClusterDescriptionBuilder#withConcealedHierarchy(String, String)
		 * withConcealedHierarchy} method.
		 *
		 * @return The builder
		 */
		IHasConcealedDataNodeHierarchiesDataClusterDescriptionBuilder withConcealedHierarchies();

		/**
		 * Hide <b>all</b> of the given hierarchies from the datanode interface.
		 *
		 * @param hiddenHierarchies Hierarchies that should be hidden in the datanode interface
		 * @return The builder
		 */
		ICanConcealMeasuresDataClusterDescriptionBuilder withConcealedHierarchies(
				final Collection<HierarchyIdentifier> hiddenHierarchies);
	}

	/**
	 * Builder listing the hierarchies hidden from the datanode interface.
	 */
	interface IHasConcealedDataNodeHierarchiesDataClusterDescriptionBuilder {

		/**
		 * Convenience form that builds the HierarchyIdentifier from the dimension and hierarchy
		 * names, then delegates to the overload below.
		 */
		default IHasConcealedDataNodeHierarchiesDataClusterDescriptionBuilder
				withConcealedHierarchy(final String dimension, final String hierarchy) {
			return withConcealedHierarchy(new HierarchyIdentifier(dimension, hierarchy));
		}

		/**
		 * Adds one hierarchy to the concealed list and returns the same stage, so calls can be
		 * chained until endHierarchyListing is called.
		 */
		IHasConcealedDataNodeHierarchiesDataClusterDescriptionBuilder
				withConcealedHierarchy(final HierarchyIdentifier hierarchy);

		/**
		 * Closes the hierarchy listing and moves on to the measure concealment stage, which is the
		 * same stage reached through withAllHierarchies.
		 */
		ICanConcealMeasuresDataClusterDescriptionBuilder endHierarchyListing();
	}

	/**
	 * Measure concealment stage of the data cluster chain. Every method here leads on to the
	 * branch concealment stage.
	 */
	interface ICanConcealMeasuresDataClusterDescriptionBuilder {

		/**
		 * Do not hide any of the measures.
		 *
		 * @return The builder
		 */
		ICanConcealBranchesDataClusterDescriptionBuilder withAllMeasures();

		/**
		 * Hide <b>all</b> of the given measures from the datanode interface.
		 *
		 * @param hiddenMeasures Measures that should be hidden in the datanode interface
		 * @deprecated 6.1.3
		 */
		@Deprecated(forRemoval = true, since = "6.1.3")
		ICanConcealBranchesDataClusterDescriptionBuilder withConcealedMeasures(final Collection<String> hiddenMeasures);

		/**
		 * Hide <b>all</b> of the given measures from the datanode interface.
		 *
		 * @param hiddenMeasures Measures that should be hidden in the datanode interface
		 * @deprecated 6.1.3
		 */
		@Deprecated(forRemoval = true, since = "6.1.3")
		default ICanConcealBranchesDataClusterDescriptionBuilder withConcealedMeasures(String... hiddenMeasures) {
			// The varargs are wrapped as a fixed-size list view before being passed to the
			// collection overload.
			return withConcealedMeasures(Arrays.asList(hiddenMeasures));
		}
	}

	/**
	 * Conceal possibly hidden branches from the datanode interface.
	 */
	interface ICanConcealBranchesDataClusterDescriptionBuilder extends ICanBuildDataClusterDescriptionBuilder {

		/**
		 * Conceal all branches defined on the cube.
		 *
		 * @return The builder
		 */
		ICanBuildDataClusterDescriptionBuilder withConcealedBranches();

	}

	/**
	 * Terminal builder for a data cluster description.
	 */
	interface ICanBuildDataClusterDescriptionBuilder
			extends ICanHaveProperty<ICanBuildDataClusterDescriptionBuilder> {

		/**
		 * Generates a datanode description in order to expose the cube content to the Datanode REST interface.
		 *
		 * @return The final description of the cube that is produced.
		 */
		ICanBuildCubeDescription<IActivePivotInstanceDescription> end();
	}

	/**
	 * Interface to a builder of a query {@link IClusterDefinition}.
	 */
	interface IQueryClusterDescriptionBuilder {

		/**
		 * Set the cluster ID of the cluster description.
		 *
		 * @param clusterId The cluster ID.
		 * @return The builder, can not be null.
		 */
		IQueryClusterDescriptionBuilderWithId withClusterId(String clusterId);

	}

	/**
	 * Interface to a builder of {@link IClusterDefinition} with ID set.
	 */
	interface IQueryClusterDescriptionBuilderWithId {

		/**
		 * Start the definition of the {@link IMessengerDescription}.
		 *
		 * @return the messenger description builder.
		 */
		IMessengerDescriptionBuilder<IQueryClusterDescriptionBuilderWithIdAndMessengerDefinition> withMessengerDefinition();
	}

	/**
	 * Interface to a builder of {@link IQueryClusterDescriptionBuilder} with an {@link IMessengerDescription}.
	 */
	interface IQueryClusterDescriptionBuilderWithIdAndMessengerDefinition extends ICanStartBuildingApplication {
	}

	/**
	 * Interface to a builder of {@link IClusterDefinition} with ID and distributing levels set.
	 */
	interface IBuildableQueryClusterDescriptionBuilder
			extends ICanHaveProperty<IBuildableQueryClusterDescriptionBuilder>, ICanStartBuildingApplication {

		/**
		 * Build the final {@link ICanBuildQueryCubeDescription objects} based on the definition hierarchy of this
		 * {@link IBuildableQueryClusterDescriptionBuilder}.
		 *
		 * @return The final {@link ICanBuildQueryCubeDescription objects} definition.
		 */
		ICanBuildQueryCubeDescription end();

	}

	/**
	 * Interface to a builder that can start the definition of an application.
	 */
	interface ICanStartBuildingApplication {

		/**
		 * Start the definition of applications.
		 *
		 * @param applicationId The identifier of the application to define.
		 *
		 * @return The builder with the application ID filled.
		 */
		IApplicationDescriptionBuilderWithId withApplication(String applicationId);

	}

	/**
	 * Interface to an application definition builder with ID set.
	 */
	interface IApplicationDescriptionBuilderWithId {

		/**
		 * Add a list of application field informations to the enclosing {@link IApplicationDescription application}.
		 *
		 * @param fields The fields for distribution.
		 * @return The enclosing {@link IBuildableQueryClusterDescriptionBuilder}.
		 *
		 * @deprecated 6.1.3
		 * Use/Override withDistributingLevels instead.
		 */
		@Deprecated(forRemoval = true, since="6.1.3")
		IBuildableQueryClusterDescriptionBuilder withDistributingFields(String... fields);

		/**
		 * Do not define any field for application (private or distributing).
		 *
		 * @return The builder linked to the enclosing cube.
		 *
		 * @deprecated 6.1.3
		 * Use/Override withoutDistributingLevels instead.
		 */
		@Deprecated(forRemoval = true, since="6.1.3")
		IBuildableQueryClusterDescriptionBuilder withoutDistributingFields();

		/**
		 * Define the given levels as the distributing levels of the application.
		 * <p>
		 * Not supported unless overridden.
		 *
		 * @param fields the levels of the cube that will be used as partitioning fields
		 * @return The builder linked to the enclosing cube.
		 */
		default IBuildableQueryClusterDescriptionBuilder withDistributingLevels(LevelIdentifier... fields) {
			// Unlike the deprecated field-based methods, this has no fallback. Implementations
			// that do not override it reject level-based distribution at call time.
			throw new UnsupportedOperationException();
		}

		/**
		 * Define no distributing level for the application.
		 *
		 * @return The enclosing {@link IBuildableQueryClusterDescriptionBuilder}.
		 */
		default IBuildableQueryClusterDescriptionBuilder withoutDistributingLevels(){
			// Routes to the deprecated field-based form, so implementations that only provide
			// withoutDistributingFields still handle this call.
			return withoutDistributingFields();
		}
	}
}
