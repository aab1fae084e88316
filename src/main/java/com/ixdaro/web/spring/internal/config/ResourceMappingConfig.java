package com.ixdaro.web.spring.internal.config;

import com.ixdaro.web.spring.internal.DynamicUrlHandlerMapping;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration for resource mapping.
 *
 */
@Configuration
public class ResourceMappingConfig {

  /** Bean name of the resource mapping. */
  public static final String RESOURCE_MAPPING_BEAN = "resourceMapping";

  /**
   * Explicitly insert the
   * {@link DynamicUrlHandlerMapping}
   * into the mapping order.
   *
   * @return A new {@link DynamicUrlHandlerMapping}
   */
  @Bean(name = RESOURCE_MAPPING_BEAN)
  public DynamicUrlHandlerMapping resourcesMapping() {
    final DynamicUrlHandlerMapping mapping = new DynamicUrlHandlerMapping();
    // Order 1 places this mapping after handler mappings with a lower order value, which are
    // consulted first.
    mapping.setOrder(1);
    // With trailing-slash matching, "/x/" is matched by a pattern "/x" as well.
    mapping.setUseTrailingSlashMatch(true);
    return mapping;
  }
}
