package com.ixdaro.atoti.server.base.private_.spring;

import com.ixdaro.activepivot.core.impl.internal.security.impl.ContextValueManager;
import com.ixdaro.activepivot.core.intf.api.InvalidLicenseException;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.atoti.server.base.private_.cube.TradesCube;
import com.ixdaro.lic.licensing.api.LicenseRuntimeException;
import com.ixdaro.tech.core.api.agent.AgentException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;

/**
 * Starts the cube before the application context is refreshed and makes its manager, and the
 * manager of the context values of its users, beans of the context, stopped when it closes. When
 * the license refuses the cube, the server says so and runs without it.
 */
public class CubeInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

  /** The name of the bean of the manager of the cube. */
  public static final String MANAGER_BEAN = "activePivotManager";

  /** The name of the bean of the manager of the context values of the users of the cube. */
  public static final String CONTEXT_VALUE_MANAGER_BEAN = "contextValueManager";

  private static final Logger LOGGER = Logger.getLogger(CubeInitializer.class.getName());

  @Override
  public void initialize(final ConfigurableApplicationContext context) {
    final IActivePivotManager manager;
    try {
      manager = TradesCube.start();
    } catch (final LicenseRuntimeException | InvalidLicenseException e) {
      LOGGER.log(Level.WARNING, "The cube does not run: {0}", e.getMessage());
      // With no manager bean, no context value manager bean and no close listener, the context
      // starts without the cube.
      return;
    } catch (final AgentException e) {
      // Any other start failure aborts the startup of the server.
      throw new IllegalStateException("The cube could not start", e);
    }
    final ContextValueManager contextValueManager = new ContextValueManager();
    // These are registered as ready objects before the refresh. Stopping them is left to the close
    // listener below.
    context.getBeanFactory().registerSingleton(MANAGER_BEAN, manager);
    context.getBeanFactory().registerSingleton(CONTEXT_VALUE_MANAGER_BEAN, contextValueManager);
    context.addApplicationListener(
        (ApplicationListener<ContextClosedEvent>)
            event -> {
              // Context values are shut down before the cube stops. A failure to stop the cube is
              // only logged, so the close of the context goes on.
              contextValueManager.shutdown();
              try {
                manager.stop();
              } catch (final AgentException e) {
                LOGGER.log(Level.WARNING, "The cube did not stop", e);
              }
            });
  }
}
