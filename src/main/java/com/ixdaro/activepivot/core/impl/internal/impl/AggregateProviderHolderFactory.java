/*
 * Builds a multi-version aggregate provider holder for a list of hierarchies, using a pivot id,
 * dictionary provider, context, provider definition, selection session and partitioning manager
 * fixed at construction. Each call derives a hierarchical mapping from the hierarchies, session
 * and dictionaries. It bundles that mapping, the hierarchies, the definition and a coordinate made
 * of the pivot id and definition name into creation parts. It pairs those parts with a creation
 * context made of the session and partitioning manager, and passes both to a new holder along with
 * the context.
 */
package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.HierarchicalMapping;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.MultiVersionAggregateProviderHolder;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionAggregateProviderHolder;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IPartitioningManager;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

@AllArgsConstructor
@Getter
public class AggregateProviderHolderFactory implements IAggregateProviderHolderFactory {

	private final String pivotId;
	private final IDomainDictionaryProvider dictionaryProvider;
	@NonNull
	private final IActivePivotContext context;
	private final IAggregateProviderDefinition definition;
	private final IPivotSelectionSession session;
	private final IPartitioningManager partitioningManager;

	@Override
	public IMultiVersionAggregateProviderHolder createAggregateProviderHolder(final List<IMultiVersionHierarchy> hierarchies) {
		IInternalHierarchicalMapping hierarchicalMapping =
			HierarchicalMapping.fromSession(hierarchies, this.session, this.dictionaryProvider);
		// Each call builds a new holder; the factory itself keeps no state between calls.
		return new MultiVersionAggregateProviderHolder(new AggregateProviderCreationParts(
			ProviderCoordinate.at(this.pivotId, this.definition.getName()),
			this.definition,
			hierarchicalMapping,
			hierarchies
		),
			new AggregateProviderCreationContext(this.session, this.partitioningManager),
			this.context
		);
	}
}
