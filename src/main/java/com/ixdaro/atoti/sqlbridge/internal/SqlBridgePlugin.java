/*
 * Hooks the SQL bridge into the application: install registers the same instance with both the
 * Spring-source and core plugin registries, and uninstall clears it from both. Once registered, it
 * adds SqlBridgeConfig as an extra Spring source and rejects community-licensed sessions during
 * setup.
 */
package com.ixdaro.atoti.sqlbridge.internal;

import com.ixdaro.activepivot.server.sql.internal.SqlBridgeConfig;
import com.ixdaro.atoti.application.internal.ICoreSession;
import com.ixdaro.atoti.application.internal.impl.EnterpriseOnlyFeatureException;
import com.ixdaro.atoti.application.private_.plugins.CorePlugin;
import com.ixdaro.atoti.application.private_.plugins.CorePluginRegistry;
import com.ixdaro.atoti.server.base.private_.session.IApplicationSession;
import com.ixdaro.atoti.server.base.private_.spring.plugins.SpringSourcePlugin;
import com.ixdaro.atoti.server.base.private_.spring.plugins.SpringSourcePluginRegistry;

import java.util.List;

public class SqlBridgePlugin implements SpringSourcePlugin, CorePlugin {

  /** Key for SQL Bridge plugin. */
  public static final String SQL_BRIDGE_PLUGIN_KEY = "sql-bridge";

  /**
   * Immutable list returned unchanged for every session, since the session argument is ignored.
   */
  private static final List<Class<?>> SQL_BRIDGE_SOURCES = List.of(SqlBridgeConfig.class);

  @Override
  public String key() {
    return SQL_BRIDGE_PLUGIN_KEY;
  }

  @Override
  public String getName() {
    return SQL_BRIDGE_PLUGIN_KEY;
  }

  @Override
  public List<Class<?>> getAdditionalSources(IApplicationSession session) {
    return SQL_BRIDGE_SOURCES;
  }

  @Override
  public void install() {
    SpringSourcePluginRegistry.register(this);
    CorePluginRegistry.register(this);
  }

  @Override
  public void uninstall() {
    SpringSourcePluginRegistry.clear(this);
    CorePluginRegistry.clear(this);
  }

  @Override
  public void setup(ICoreSession session) {
    // Throwing here stops setup for any session under a community license, so the bridge runs only
    // under other licenses.
    if (session.isCommunityLicense()) {
      throw new EnterpriseOnlyFeatureException();
    }
  }
}
