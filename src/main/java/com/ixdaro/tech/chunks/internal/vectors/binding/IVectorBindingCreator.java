package com.ixdaro.tech.chunks.internal.vectors.binding;

/**
 * Creates {@link IVectorBinding} given left hand side and right hand side vector types.
 *
 */
public interface IVectorBindingCreator {

  /**
   * Create a binding for vectors from given class type.
   *
   * @param leftType of a vector
   * @param rightType of another vector
   * @return a new binding for vector or null if it is not supported
   */
  public IVectorBinding createBinding(Class<?> leftType, Class<?> rightType);
}
