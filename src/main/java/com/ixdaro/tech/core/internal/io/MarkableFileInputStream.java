/*
 * Gives a file stream mark and reset by recording and later restoring the position of the file's
 * channel, which moves together with reads through the wrapped stream.
 */
package com.ixdaro.tech.core.internal.io;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * File input stream supporting mark and reset through the position of its file channel.
 */
public class MarkableFileInputStream extends FilterInputStream {

  protected FileChannel channel;
  protected long mark = -1;

  /**
   * @param fis the inner stream
   */
  public MarkableFileInputStream(FileInputStream fis) {
    super(fis);
    this.channel = fis.getChannel();
  }

  @Override
  public synchronized boolean markSupported() {
    return true;
  }

  @Override
  public synchronized void mark(int limit) {
    try {
      // The read limit is ignored, so a later reset can return here however far reading went.
      this.mark = this.channel.position();
    } catch (IOException e) {
      throw new IxdaRoRuntimeException(e);
    }
  }

  @Override
  public synchronized void reset() throws IOException {
    // Minus one means mark was never called.
    if (this.mark == -1) {
      throw new IOException("mark not set");
    }
    this.channel.position(this.mark);

  }

}
