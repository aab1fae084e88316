/*
 * Builds a query cluster definition in stages for a query cube builder. It keeps the id, messenger
 * definition and properties in a BaseClusterDescriptionBuilder and the applications in an
 * immutable list. Each step returns a new instance with one part replaced. end() converts the
 * collected state with toDescription and hands the result to the parent's withClusterDefinition.
 */
package com.ixdaro.activepivot.core.impl.private_.builders.distributed;

import com.ixdaro.activepivot.core.impl.api.description.impl.QueryClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IQueryClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.ICanBuildQueryCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.IClusterDefinitionBuilder;
import com.ixdaro.tech.core.internal.collections.ImmutableList;

final class DelegatingQueryClusterDescriptionBuilder
		implements IClusterDefinitionBuilder.IQueryClusterDescriptionBuilder,
		IClusterDefinitionBuilder.IQueryClusterDescriptionBuilderWithId,
		IClusterDefinitionBuilder.IQueryClusterDescriptionBuilderWithIdAndMessengerDefinition,
		IClusterDefinitionBuilder.IBuildableQueryClusterDescriptionBuilder {

	protected final DelegatingQueryCubeDescriptionBuilder parent;
	protected final BaseClusterDescriptionBuilder delegate;
	protected final ImmutableList<IQueryClusterDefinition.IDistributedApplicationDefinition> applications;

	public DelegatingQueryClusterDescriptionBuilder(
			final DelegatingQueryCubeDescriptionBuilder parent,
			final BaseClusterDescriptionBuilder delegate,
			final ImmutableList<IQueryClusterDefinition.IDistributedApplicationDefinition> applications
	) {
		this.parent = parent;
		this.delegate = delegate;
		this.applications = applications;
	}

	/**
	 * Copies the delegate's id, messenger definition and properties, and the application list,
	 * into a new QueryClusterDefinition, converting them with toProperties and toList.
	 */
	protected IQueryClusterDefinition toDescription() {
		IQueryClusterDefinition result = new QueryClusterDefinition();
		result.setId(delegate.clusterId);
		result.setMessengerDefinition(delegate.messengerDefinition);
		result.setProperties(delegate.properties.toProperties());
		result.setApplications(applications.toList());
		return result;
	}

	@Override
	public IClusterDefinitionBuilder.IQueryClusterDescriptionBuilderWithId withClusterId(final String newClusterId) {
		return new DelegatingQueryClusterDescriptionBuilder(parent, delegate.withClusterId(newClusterId), this.applications);
	}

	@Override
	public IClusterDefinitionBuilder.IMessengerDescriptionBuilder<IClusterDefinitionBuilder.IQueryClusterDescriptionBuilderWithIdAndMessengerDefinition> withMessengerDefinition() {
		// Same callback pattern as for data clusters: the messenger builder passes the finished
		// definition d in to build the next stage.
		return new ResultConsumerMessengerDefinitionBuilder<>(d -> new DelegatingQueryClusterDescriptionBuilder(parent, delegate.withMessengerDefinition(d), this.applications));
	}

	protected DelegatingQueryClusterDescriptionBuilder addApplication(final IQueryClusterDefinition.IDistributedApplicationDefinition application) {
		// Stores the list returned by ImmutableList.add in a new builder and keeps the delegate
		// and parent as they are.
		return new DelegatingQueryClusterDescriptionBuilder(parent, delegate, this.applications.add(application));
	}

	@Override
	public IClusterDefinitionBuilder.IApplicationDescriptionBuilderWithId withApplication(final String applicationId) {
		// The application builder keeps this builder as its parent reference.
		return new ParentReferenceApplicationDescriptionBuilder(this, applicationId);
	}

	@Override
	public IClusterDefinitionBuilder.IBuildableQueryClusterDescriptionBuilder withProperty(final String key, final String value) {
		return new DelegatingQueryClusterDescriptionBuilder(parent, delegate.withProperty(key, value), this.applications);
	}

	@Override
	public ICanBuildQueryCubeDescription end() {
		// The definition is built at the moment end() is called, so later steps on this builder do
		// not change what the parent received.
		return parent.withClusterDefinition(toDescription());
	}

}
