package com.ixdaro.tech.chunks.internal.vectors;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.ICanCollectVectors;
import com.ixdaro.tech.chunks.internal.IVectorArrayWriter;

/**
 * Writes/reads chunks of data.
 * <p>
 * Implementation is free to choose its underlying type.
 * <p>
 *
 * Implementation must be thread safe, as it is used in multi-thread engines.
 * To read or write safely, implementation must either write before the chunks
 * can be opened, or ensure that they are not modifying the already open
 * chunks.
 *
 */
public interface IVectorChunk extends IVectorArrayWriter, ICanCollectVectors<IVector> {

  /**
   * Writes the whole vector.
   *
   * @param i
   *     index of the array
   * @param vector
   *     the data
   */
  void writeVector(int i, IVector vector);

  /**
   * Returns the binding type of vector chunks.
   */
  @Override
  default public int getBindingType() {
    // Binding type code reported for vector chunks; implementations that need another binding must
    // override this.
    return 128;
  }

  @Override
  default boolean canCollectVectors() {
    // Vector chunks always allow their vectors to be collected unless an implementation overrides
    // this.
    return true;
  }

}
