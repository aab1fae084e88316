package com.ixdaro.atoti.server.base.private_.spring;

import com.ixdaro.atoti.application.internal.plugins.Plugin;
import com.ixdaro.atoti.server.base.private_.session.ApplicationSession;
import com.ixdaro.atoti.server.base.private_.spring.plugins.SpringSourcePluginRegistry;
import com.ixdaro.lic.licensing.internal.Licensing;
import com.ixdaro.tech.core.api.registry.IPlugin;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.web.spring.internal.config.JwtRestServiceConfig;
import com.ixdaro.web.spring.internal.config.ResourceMappingConfig;
import com.ixdaro.web.spring.internal.config.VersionServicesConfig;
import com.ixdaro.web.spring.internal.security.AuthenticationFlowConfig;

import java.util.logging.Logger;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;

/**
 * The server: installs the plugins contributed to the registry, opens the session (which sets up
 * the core plugins) and runs Spring with the web services, the cube and the sources the plugins
 * give.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@Import({
  VersionServicesConfig.class,
  JwtRestServiceConfig.class,
  ResourceMappingConfig.class,
  AuthenticationFlowConfig.class,
  ServerSecurityConfig.class
})
public class AtotiServerApplication {

  private static final Logger LOGGER = Logger.getLogger(AtotiServerApplication.class.getName());

  public static void main(final String[] args) {
    run(args);
  }

  /**
   * Starts the server.
   *
   * @param args the arguments of the command line, given to Spring
   * @return the application context of the server
   */
  public static ConfigurableApplicationContext run(final String... args) {
    // This only warns, and the server still starts. A part that needs a license refuses on its
    // own: a core plugin at setup, the cube at start.
    if (!Licensing.checkLicense()) {
      LOGGER.warning("Running without a valid license: the parts that need one do not run.");
    }
    // The order matters. Plugins are installed first, so the session can set up the core plugins
    // they register. The Spring sources are read after the session has uninstalled the refused
    // plugins, so their sources are left out.
    installPlugins();
    final ApplicationSession session = ApplicationSession.open();
    final SpringApplication application = new SpringApplication(AtotiServerApplication.class);
    application.addPrimarySources(SpringSourcePluginRegistry.getAdditionalSources(session));
    // Initializers run before the context is refreshed, so the cube beans exist before the other
    // beans are created.
    application.addInitializers(new CubeInitializer());
    return application.run(args);
  }

  /** Installs every plugin contributed to the registry. */
  static void installPlugins() {
    final IPlugin<Plugin> plugins = Registry.getPlugin(Plugin.class);
    for (final Plugin plugin : plugins.values()) {
      plugin.install();
    }
  }
}
