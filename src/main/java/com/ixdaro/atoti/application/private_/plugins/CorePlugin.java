package com.ixdaro.atoti.application.private_.plugins;

import com.ixdaro.atoti.application.internal.ICoreSession;
import com.ixdaro.atoti.application.internal.plugins.Plugin;

/**
 * A plugin that is set up with each session opened by the application.
 */
public interface CorePlugin extends Plugin {

  /**
   * @return the name of this plugin, under which it is registered in the {@link CorePluginRegistry}
   */
  String getName();

  /**
   * Sets this plugin up for a session that opens.
   *
   * @param session the session
   */
  void setup(ICoreSession session);
}
