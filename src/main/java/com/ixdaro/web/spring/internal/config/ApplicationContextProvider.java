package com.ixdaro.web.spring.internal.config;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Bean that holds the {@link ApplicationContext} it is created in, so that the services built before
 * the context is complete can look up its beans later.
 */
public class ApplicationContextProvider implements ApplicationContextAware {

  /** Set by Spring when the bean is created. */
  private ApplicationContext context;

  @Override
  public void setApplicationContext(final ApplicationContext applicationContext) {
    // Spring calls this once the bean is created; before that, getContext returns null.
    this.context = applicationContext;
  }

  /**
   * @return the application context of this bean
   */
  public ApplicationContext getContext() {
    return context;
  }
}
