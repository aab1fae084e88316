/*
 * Registers six chunk allocator factories, each pairing a string key, exposed through key(), with
 * a constructor reference; every create call builds a new allocator of the matching kind.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.internal.IChunkAllocator;
import com.ixdaro.tech.chunks.internal.IChunkAllocatorFactory;
import com.ixdaro.tech.chunks.internal.array.allocator.ArrayChunkAllocator;
import com.ixdaro.tech.chunks.internal.buffer.allocator.impl.DirectBufferChunkAllocator;
import com.ixdaro.tech.chunks.internal.buffer.allocator.impl.HeapBufferChunkAllocator;
import com.ixdaro.tech.chunks.internal.direct.allocator.impl.DirectChunkAllocator;
import com.ixdaro.tech.chunks.internal.direct.allocator.impl.MmapDirectChunkAllocator;
import com.ixdaro.tech.chunks.internal.direct.allocator.impl.SlabDirectChunkAllocator;
import com.ixdaro.tech.core.internal.registry.impl.Plugin;

import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

public class ChunkAllocatorFactoryPlugin extends Plugin<IChunkAllocatorFactory> {

  public ChunkAllocatorFactoryPlugin() {
    super();
    add(new Factory("direct", DirectChunkAllocator::new));
    add(new Factory("mmap", MmapDirectChunkAllocator::new));
    add(new Factory("slab", SlabDirectChunkAllocator::new));
    add(new Factory("direct_buffer", DirectBufferChunkAllocator::new));
    add(new Factory("heap_buffer", HeapBufferChunkAllocator::new));
    add(new Factory("array", ArrayChunkAllocator::new));
  }

  /**
   * Lombok generates a constructor taking the final fields in declaration order, key then
   * supplier, which is the order the registrations above use.
   */
  @RequiredArgsConstructor
  private static class Factory implements IChunkAllocatorFactory {

    private final String key;
    private final Supplier<? extends IChunkAllocator> supplier;

    @Override
    public IChunkAllocator create() {
      // Invokes the constructor reference on each call, so repeated calls never share an
      // allocator.
      return supplier.get();
    }

    @Override
    public String key() {
      return this.key;
    }

  }


}
