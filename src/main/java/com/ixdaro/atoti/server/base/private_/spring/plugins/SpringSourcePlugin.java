package com.ixdaro.atoti.server.base.private_.spring.plugins;

import com.ixdaro.atoti.application.internal.plugins.Plugin;
import com.ixdaro.atoti.server.base.private_.session.IApplicationSession;

import java.util.List;

/**
 * A plugin that adds Spring sources (configuration classes) to the application context of a
 * session.
 */
public interface SpringSourcePlugin extends Plugin {

  /**
   * @param session the session whose application context is built
   * @return the Spring sources this plugin adds to the application context of the session
   */
  List<Class<?>> getAdditionalSources(IApplicationSession session);
}
