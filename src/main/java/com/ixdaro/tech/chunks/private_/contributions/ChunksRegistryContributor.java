/*
 * Supplies the core registry with this module's implementations in three groups. The first is an
 * extended value contribution binding IFormatter to ArrayFormatter. The second is a pair of plugin
 * contributions for the pool and chunk allocator factories, and the third is a type contribution
 * for the vector binding creator. Each group comes from its own getter, so a new implementation
 * goes under the getter that matches its contribution kind.
 */
package com.ixdaro.tech.chunks.private_.contributions;

import com.ixdaro.tech.chunks.internal.IChunkAllocatorFactory;
import com.ixdaro.tech.chunks.internal.impl.ChunkAllocatorFactoryPlugin;
import com.ixdaro.tech.chunks.internal.pool.IPoolFactory;
import com.ixdaro.tech.chunks.internal.pool.impl.PoolFactoryPlugin;
import com.ixdaro.tech.chunks.internal.vectors.binding.IVectorBindingCreator;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindingCreator;
import com.ixdaro.tech.chunks.internal.vectors.util.ArrayFormatter;
import com.ixdaro.tech.core.api.format.IFormatter;
import com.ixdaro.tech.core.internal.contributions.IExtendedPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.IPluginContribution;
import com.ixdaro.tech.core.internal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.ITypeContribution;
import com.ixdaro.tech.core.internal.contributions.impl.ExtendedPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.impl.PluginContribution;
import com.ixdaro.tech.core.internal.contributions.impl.TypeContribution;

import java.util.Set;

/**
 * The {@link ChunksRegistryContributor} is responsible for declaring all plugin factories,
 * extended plugin value contributions and utility classes
 *
 */
public class ChunksRegistryContributor implements IRegistryContributor {

  @Override
  public Set<IExtendedPluginValueContribution> getExtendedPluginValueContributions() {
    // Set.of yields an immutable set; unlike the plain contributions below, this one carries a
    // fourth argument, "ARRAY", next to the "Default" key.
    return Set.of(
        new ExtendedPluginValueContribution(
            IFormatter.class, ArrayFormatter.class, "Default", "ARRAY")
    );
  }

  @Override
  public Set<IPluginContribution> getPluginContributions() {
    // Both factories use the same "Default" key but register against different interfaces, each
    // interface paired with its own plugin class.
    return Set.of(
        new PluginContribution(IPoolFactory.class, PoolFactoryPlugin.class, "Default"),
        new PluginContribution(IChunkAllocatorFactory.class, ChunkAllocatorFactoryPlugin.class, "Default")
    );
  }

  @Override
  public Set<ITypeContribution> getTypeContributions() {
    return Set.of(
        new TypeContribution(
            IVectorBindingCreator.class,
            VectorBindingCreator.class,
            "Default")
    );
  }

}
