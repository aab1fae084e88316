package com.ixdaro.atoti.server.base.private_.session;

import com.ixdaro.atoti.application.internal.impl.EnterpriseOnlyFeatureException;
import com.ixdaro.atoti.application.private_.plugins.CorePlugin;
import com.ixdaro.atoti.application.private_.plugins.CorePluginRegistry;
import com.ixdaro.lic.licensing.internal.Licensing;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The session of the server application. Its license is the one of the JVM, as the licensing
 * checks it.
 */
public final class ApplicationSession implements IApplicationSession {

  private static final Logger LOGGER = Logger.getLogger(ApplicationSession.class.getName());

  private ApplicationSession() {}

  /**
   * Opens a session: every installed core plugin is set up with it. A plugin that refuses the
   * session because its feature needs an enterprise license is uninstalled, so that none of its
   * parts runs in this session.
   *
   * @return the session
   */
  public static ApplicationSession open() {
    final ApplicationSession session = new ApplicationSession();
    // The loop runs over a copy of the registry, so an uninstall below that clears a plugin from
    // the registry does not disturb it.
    for (final CorePlugin plugin : CorePluginRegistry.getPlugins()) {
      try {
        // Only the enterprise-license refusal is caught. Any other exception from a plugin's setup
        // stops the opening of the session.
        plugin.setup(session);
      } catch (final EnterpriseOnlyFeatureException e) {
        LOGGER.log(Level.WARNING, "The plugin {0} is left out: {1}", new Object[] {plugin.getName(), e.getMessage()});
        plugin.uninstall();
      }
    }
    return session;
  }

  @Override
  public boolean isCommunityLicense() {
    // The license is checked on each call, not stored when the session opens.
    return !Licensing.checkLicense();
  }
}
