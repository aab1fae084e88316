/*
 * Collects written bytes in a fixed-size ByteBuffer and hands each batch to the registered
 * ChunkListener as a fresh copy. A chunk is sent when a write finds the buffer already full, and
 * once more, marked last, on the first close. Register the listener before writing, because chunks
 * flushed while none is set are emptied and lost.
 */
package com.ixdaro.tech.serialization.jackson.internal;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * An {@link OutputStream} subclass that receive every chunk of bytes that should be
 * written as they are flushed (when the buffer is full or {@link #close()} is called).
 */
public class ChunkedOutputStream extends OutputStream {
	
	private final ByteBuffer buffer;
	
	private boolean closed = false;
	private ChunkListener chunkListener;
	
	public ChunkedOutputStream(final int bufferSize) {
		this.buffer = ByteBuffer.allocate(bufferSize);
	}

	@Override
	public void write(int b) throws IOException {
		if (this.closed) {
			throw new IOException("Stream is already closed.");
		}
		
		// Flushing waits until the next byte arrives. A buffer filled exactly stays put, so close
		// sends it as the last chunk: with bufferSize 4, writing 4 bytes then closing gives one
		// 4-byte chunk marked last.
		if (!buffer.hasRemaining()) {
			flushChunk(false);
		}
		
		buffer.put((byte) b);
	}
	
	@Override
    public void write(byte[] b, int off, int len) throws IOException {
		if (this.closed) {
			throw new IOException("Stream is already closed.");
		}
		
        for (int remaining = len; remaining > 0;) {
            if (!buffer.hasRemaining()) {
                flushChunk(false);
            }
            
            int toWrite = Math.min(remaining, buffer.remaining());
            // The source offset is off plus the bytes already copied, which is len - remaining.
            buffer.put(b, off + (len - remaining), toWrite);
            remaining -= toWrite;
        }
    }
	
	@Override
	public void close() throws IOException {
		// The closed flag stops a second close from sending another last chunk.
		if (!closed) {
			flushChunk(true);
			closed = true;
		}
		super.close();
	}
	
	public void setChunkListener(final ChunkListener listener) {
		this.chunkListener = listener;
	}
	
	private void flushChunk(final boolean isLastChunk) throws IOException {
		buffer.flip();
	    if (this.chunkListener != null) {    	
		    byte[] chunk = new byte[buffer.remaining()];
		    buffer.get(chunk);
		    chunkListener.onChunkFlush(ByteBuffer.wrap(chunk), isLastChunk);			    
	    }
	    buffer.clear();
	}
	
}
