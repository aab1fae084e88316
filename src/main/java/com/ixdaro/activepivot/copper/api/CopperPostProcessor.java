package com.ixdaro.activepivot.copper.api;

/**
 * A measure computed by a post-processor plugin, configured through its properties.
 */
public interface CopperPostProcessor extends CopperTypableMeasure {

  /**
   * The return type is narrowed so that typing can be chained with withProperty and the other
   * post-processor options.
   */
  @Override
  CopperPostProcessor withType(int type);

  /**
   * Narrowed like the int variant, so a literal type keeps the chain on CopperPostProcessor
   * instead of falling back to CopperMeasure.
   */
  @Override
  CopperPostProcessor withType(String literalType);

  /**
   * @param key the property key
   * @param value the property value
   * @return the post-processor with that property
   */
  CopperPostProcessor withProperty(String key, Object value);

  /**
   * @param measures the measures the post-processor reads
   * @return the post-processor with those underlying measures
   */
  CopperPostProcessor withUnderlyingMeasures(CopperMeasure... measures);

  /**
   * @param measureNames the names of the measures the post-processor reads
   * @return the post-processor with those underlying measures
   */
  CopperPostProcessor withUnderlyingMeasures(String... measureNames);

  /**
   * Replaces the inherited continuous query handlers by the given ones.
   *
   * @param handlers the handler keys
   * @return the post-processor with those handlers
   */
  CopperPostProcessor withContinuousQueryHandlers(String... handlers);

  /**
   * Keeps the continuous query handlers inherited from the underlying measures.
   *
   * @return the post-processor inheriting the handlers
   */
  CopperPostProcessor withInheritedContinuousQueryHandlers();
}
