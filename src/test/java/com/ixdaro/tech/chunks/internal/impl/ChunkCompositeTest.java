package com.ixdaro.tech.chunks.internal.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.factory.ChunkFactories;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;

import org.junit.jupiter.api.Test;

/** Copies of aggregation buffers into the rows of a composite chunk. */
class ChunkCompositeTest {

	@Test
	void copyKeepsTheArraysOfTheBuffer() {
		final int[] bufferTypes = {Types.TYPE_STRING_ARRAY, Types.TYPE_INT};
		final IChunkFactory<?>[] factories = new IChunkFactory<?>[bufferTypes.length];
		for (int i = 0; i < bufferTypes.length; ++i) {
			factories[i] = ChunkFactories.createChunkFactory(bufferTypes[i], true, null, false);
		}
		final ChunkComposite chunk = new ChunkComposite(bufferTypes, factories, 4);
		final String[] names = {"a", "b"};
		final ChunkObject<Object> buffer = new ChunkObject<>(2);
		buffer.write(0, names);
		buffer.write(1, 3);

		chunk.copy(1, buffer);

		assertThat(chunk.readRow(1)).containsExactly(names, 3);
	}
}
