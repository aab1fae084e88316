package com.ixdaro.tech.serialization.jackson.internal;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Listen to chunks of bytes being flushed to an {@link java.io.OutputStream}.
 */
public interface ChunkListener {
	
	/**
	 * Called each time a chunk of bytes is ready to be flushed.
	 * 
	 * @param chunk         a buffer of bytes.
	 * @param isLastChunk   a boolean indicating if this chunk of bytes is the last one.
	 * @throws IOException  may be thrown if an I/O error occurs.
	 */
	public void onChunkFlush(final ByteBuffer chunk, boolean isLastChunk) throws IOException;
	
}
