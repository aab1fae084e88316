/*
 * Wraps a DataClusterDefinitionBuilder behind the staged data cluster interfaces, so the return
 * type of each step decides which methods a caller can use next. Each step asks the wrapped
 * builder for an updated value and wraps it, with the same parent cube builder, in a new instance.
 * end() builds the data cluster definition. It then registers a result consumer on the parent cube
 * builder that puts that definition on a clone of each instance description it produces.
 * Collections passed in are copied into new lists before they reach the wrapped builder.
 */
package com.ixdaro.activepivot.core.impl.private_.builders.distributed;

import com.ixdaro.activepivot.core.impl.api.description.impl.DataClusterDefinition;
import com.ixdaro.activepivot.core.impl.internal.builders.SimpleCubeDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDataClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.IClusterDefinitionBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * One class implements every stage interface, so each step returns this same type seen through a
 * narrower interface.
 */
final class DelegatingDataClusterDefinitionBuilder
		implements IClusterDefinitionBuilder.IDataClusterDescriptionBuilder,
		IClusterDefinitionBuilder.IDataClusterDescriptionBuilderWithId,
		IClusterDefinitionBuilder.IDataClusterDescriptionBuilderWithRestInformation,
		IClusterDefinitionBuilder.ICanBuildDataClusterDescriptionBuilder,
		IClusterDefinitionBuilder.IHasConcealedDataNodeHierarchiesDataClusterDescriptionBuilder,
		IClusterDefinitionBuilder.ICanConcealDataNodeHierarchiesDataClusterDescriptionBuilder,
		IClusterDefinitionBuilder.ICanConcealMeasuresDataClusterDescriptionBuilder,
		IClusterDefinitionBuilder.ICanConcealBranchesDataClusterDescriptionBuilder {

	/**
	 * Cube description builder kept unchanged through every step and used by end() to register the
	 * result consumer.
	 */
	private final SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> parent;
	/**
	 * Wrapped definition builder; each step replaces it with the value returned by the matching
	 * with method.
	 */
	private final DataClusterDefinition.DataClusterDefinitionBuilder builder;

	/**
	 * Constructor.
	 */
	public DelegatingDataClusterDefinitionBuilder(SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> parent,
			DataClusterDefinition.DataClusterDefinitionBuilder builder) {
		this.builder = builder;
		this.parent = parent;
	}

	@Override
	public IClusterDefinitionBuilder.IDataClusterDescriptionBuilderWithId withClusterId(String newClusterId) {
		return new DelegatingDataClusterDefinitionBuilder(parent, builder.withClusterId(newClusterId));
	}

	@Override
	public IClusterDefinitionBuilder.IMessengerDescriptionBuilder<IClusterDefinitionBuilder.IDataClusterDescriptionBuilderWithRestInformation> withMessengerDefinition() {
		// The messenger builder gets a callback that takes the finished messenger definition d and
		// returns a new data cluster builder holding it, which continues at the REST information
		// stage.
		return new ResultConsumerMessengerDefinitionBuilder<>(d -> new DelegatingDataClusterDefinitionBuilder(
				parent, builder.withMessengerDefinition(d)));
	}

	@Override
	public IClusterDefinitionBuilder.ICanConcealDataNodeHierarchiesDataClusterDescriptionBuilder withApplicationId(String newApplicationId) {
		return new DelegatingDataClusterDefinitionBuilder(parent, builder.withApplicationId(newApplicationId));
	}

	@Override
	public IClusterDefinitionBuilder.IDataClusterDescriptionBuilderWithRestInformation withCubeIdentifierInCluster(String cubeIdentifierInCluster) {
		return new DelegatingDataClusterDefinitionBuilder(parent, builder.withCubeIdentifierInCluster(cubeIdentifierInCluster));
	}

	@Override
	public IClusterDefinitionBuilder.IDataClusterDescriptionBuilderWithRestInformation withPort(int portNumber) {
		return new DelegatingDataClusterDefinitionBuilder(parent, builder.withPortNumber(portNumber));
	}

	@Override
	public IClusterDefinitionBuilder.IDataClusterDescriptionBuilderWithRestInformation withEndpointSuffix(String endpointSuffix) {
		return new DelegatingDataClusterDefinitionBuilder(parent, builder.withEndpointSuffix(endpointSuffix));
	}

	@Override
	public IClusterDefinitionBuilder.IDataClusterDescriptionBuilderWithRestInformation withAddress(String address) {
		return new DelegatingDataClusterDefinitionBuilder(parent, builder.withAddress(address));
	}

	@Override
	public IClusterDefinitionBuilder.IDataClusterDescriptionBuilderWithRestInformation withProtocol(String protocol) {
		return new DelegatingDataClusterDefinitionBuilder(parent, builder.withProtocol(protocol));
	}

	@Override
	public IClusterDefinitionBuilder.ICanBuildDataClusterDescriptionBuilder withProperty(String key, String value) {
		return new DelegatingDataClusterDefinitionBuilder(parent, builder.withProperty(key, value));
	}

	@Override
	public IClusterDefinitionBuilder.ICanConcealMeasuresDataClusterDescriptionBuilder withAllHierarchies() {
		// Passes Collections.emptyList(), which is unmodifiable, unlike the ArrayList started by
		// the no-argument withConcealedHierarchies.
		return new DelegatingDataClusterDefinitionBuilder(parent, builder.withConcealedHierarchies(Collections.emptyList()));
	}

	@Override
	public IClusterDefinitionBuilder.ICanConcealMeasuresDataClusterDescriptionBuilder withConcealedHierarchies(Collection<HierarchyIdentifier> concealedHierarchies) {
		// Copies the caller's collection so later changes to it do not reach the definition; a
		// null collection throws NullPointerException here.
		List<HierarchyIdentifier> newConcealedHierarchies = new ArrayList<>(concealedHierarchies);
		return new DelegatingDataClusterDefinitionBuilder(parent, builder.withConcealedHierarchies(newConcealedHierarchies));
	}

	@Override
	public IClusterDefinitionBuilder.IHasConcealedDataNodeHierarchiesDataClusterDescriptionBuilder withConcealedHierarchies() {
		// Opens a listing with an empty modifiable list, to be followed by withConcealedHierarchy
		// steps and then endHierarchyListing.
		return new DelegatingDataClusterDefinitionBuilder(parent, builder.withConcealedHierarchies(new ArrayList<>()));
	}

	@Override
	public IClusterDefinitionBuilder.IHasConcealedDataNodeHierarchiesDataClusterDescriptionBuilder withConcealedHierarchy(HierarchyIdentifier hierarchy) {
		return new DelegatingDataClusterDefinitionBuilder(parent, builder.withConcealedHierarchy(hierarchy));
	}

	@Override
	public IClusterDefinitionBuilder.ICanConcealMeasuresDataClusterDescriptionBuilder endHierarchyListing() {
		// Leaves the wrapped builder as it is; the new wrapper only exposes the next stage's
		// interface.
		return new DelegatingDataClusterDefinitionBuilder(parent, builder);
	}

	@Override
	public IClusterDefinitionBuilder.ICanConcealBranchesDataClusterDescriptionBuilder withAllMeasures() {
		// Uses the same unmodifiable empty list as withAllHierarchies, here for measures.
		return new DelegatingDataClusterDefinitionBuilder(parent, builder.withConcealedMeasures(Collections.emptyList()));
	}

	@Override
	public IClusterDefinitionBuilder.ICanConcealBranchesDataClusterDescriptionBuilder withConcealedMeasures(Collection<String> concealedMeasures) {
		// Copied for the same reason as the concealed hierarchies.
		List<String> newConcealedMeasures = new ArrayList<>(concealedMeasures);
		return new DelegatingDataClusterDefinitionBuilder(parent, builder.withConcealedMeasures(newConcealedMeasures));
	}

	@Override
	public IClusterDefinitionBuilder.ICanBuildDataClusterDescriptionBuilder withConcealedBranches() {
		return new DelegatingDataClusterDefinitionBuilder(parent, builder.withConcealBranches(true));
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> end() {
		// The definition is built once, when end() runs, so the same instance is set on every
		// description the consumer handles later.
		IDataClusterDefinition newDefinition = builder.build();
		return parent.withResultConsumer((d) -> {
			try {
				// The definition is set on the clone rather than on d itself.
				IActivePivotInstanceDescription result = d.clone();
				result.setClusterDefinition(newDefinition);
				return result;
			} catch (Throwable thrown) {
				// Any failure, checked or not, is passed on unchanged through rethrowUnchecked
				// rather than wrapped.
				throw rethrowUnchecked(thrown);
			}
		});
	}

	/** Rethrows the given throwable without requiring it to be declared. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is erased and never checked, and callers let T be inferred as an unchecked
		// type, so a checked throwable escapes without a throws clause. The RuntimeException
		// return type only lets callers write throw.
		throw (T) thrown;
	}
}
