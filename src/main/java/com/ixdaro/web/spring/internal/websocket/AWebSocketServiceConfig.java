package com.ixdaro.web.spring.internal.websocket;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.web.core.api.IUrlBuilder;
import com.ixdaro.web.core.internal.rest.UrlBuilder;
import com.ixdaro.web.spring.api.config.ICorsConfig;
import com.ixdaro.web.spring.api.config.IWebSocketEngineConfig;
import com.ixdaro.web.spring.internal.dtos.VersionsService;

import jakarta.annotation.Nullable;
import jakarta.servlet.ServletContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistration;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.server.standard.ServletServerContainerFactoryBean;

/**
 * Define a web-socket service configuration.
 */
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AWebSocketServiceConfig implements WebSocketConfigurer {
  /** Logger. */
  protected static final Logger LOGGER = Logger.getLogger(AWebSocketServiceConfig.class.getName());

  /** The properties prefix. */
  public static final String WEB_SOCKET_ENGINE_PROPERTIES_PREFIX =
      "atoti.server.endpoint.ws.engine";

  /** The {@link ApplicationContext} of the current application. */
  protected final ApplicationContext applicationContext;

  /** The {@link ServletContext} of the current application. */
  private final ServletContext servletContext;

  /** The service to register APIs to. */
  @Nullable protected final VersionsService versionsService;

  /**
   * Returns the namespace of the API, i.e. the first fragment of the API URL (e.g. {@code
   * /activeui/ws/v1}).
   *
   * @return the namespace of the API
   */
  public abstract String getNamespace();

  /**
   * Returns the API version concerned, e.g. "v1", "v2", ...
   *
   * @return the API version
   */
  public abstract String getVersion();

  /**
   * Registers web-socket handlers for this endpoint.
   *
   * @param registry Registry to be filled
   */
  protected abstract void registerWebSocketHandlers(WebSocketHandlerRegistryConfigurer registry);

  /**
   * Collects the subclass's handlers into a local configurer, then hands them all to Spring under
   * one registration chain, so the handshake handler and allowed origins set at the end apply to
   * every handler.
   */
  @Override
  public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
    final WebSocketHandlerRegistryConfigurer registryConfigurer =
        new WebSocketHandlerRegistryConfigurer();
    registerWebSocketHandlers(registryConfigurer);
    // Registering nothing is treated as a configuration error, so a subclass whose
    // registerWebSocketHandlers adds no handler fails at startup.
    if (registryConfigurer.registrations.isEmpty()) {
      throw new IxdaRoRuntimeException(
          "No WebSocket handlers found in the registry of " + getClass());
    }

    // registers the handlers for their paths
    WebSocketHandlerRegistration reg = null;
    // The map is a HashMap, so handlers are chained in no fixed order; a handler added twice keeps
    // only its last set of paths.
    for (Map.Entry<WebSocketHandler, String[]> entry : registryConfigurer.registrations.entrySet()) {
      // Each relative path is placed under the namespace and version prefix, so every registered
      // path shares the same base as getServerUrl().
      final String[] paths =
          Stream.of(entry.getValue())
              .map(it -> getServerUrl().addPath(it).build())
              .toArray(String[]::new);
      // The first handler starts the chain on the Spring registry; later ones are added to that
      // chain so they share its settings.
      if (null == reg) {
        reg = registry.addHandler(entry.getKey(), paths);
      } else {
        reg = reg.addHandler(entry.getKey(), paths);
      }
    }

    // After the empty check above, reg stays null only when every handler's entry was skipped,
    // which the loop never does; this branch only logs.
    if (null == reg) {
      LOGGER.finer(() -> "No handler registered by " + getClass().getName());
    } else {
      // The handshake handler comes from the plugin registry under IHandshakeHandlerFactory.TYPE,
      // so another plugin value of that type swaps the handshake logic for all handlers.
      final IFactoryValue<IHandshakeHandlerFactory> handlerFactory =
          Registry.getExtendedPluginValue(IHandshakeHandlerFactory.class, IHandshakeHandlerFactory.TYPE);
      final IWebSocketEngineConfig webSocketEngineProperties =
          applicationContext.getBean(IWebSocketEngineConfig.class);
      reg.setHandshakeHandler(handlerFactory.create().create(servletContext, webSocketEngineProperties))
          .setAllowedOrigins(getAllowedOrigins());
    }

    // The API is advertised by its base URL only, without the handler paths, and only when a
    // versions service was given.
    if (versionsService != null) {
      versionsService.registerWsApi(getNamespace(), getVersion(), getServerUrl().build());
    }
  }

  /**
   * Returns the WebSocket URL builder from the {@link #getNamespace() namespace} and the {@link
   * #getVersion() version} of this service configuration.
   */
  protected IUrlBuilder.IBuildableWithVersion getServerUrl() {
    final IUrlBuilder.IBuilder urlBuilder = new UrlBuilder();
    return urlBuilder.withPrefix(getNamespace()).asWsUrl().withVersion(getVersion());
  }

  /**
   * Returns the CORS allowed origins.
   *
   * @return the CORS allowed origins (see {@link ICorsConfig#getAllowedOrigins()}), {@code null}
   *     if they are {@code null}, or {@code ["*"]} if they are empty
   */
  @Nullable
  protected String[] getAllowedOrigins() {
    // Read on each call, so the CORS bean must be in the context when handlers are registered.
    final ICorsConfig corsConfig = applicationContext.getBean(ICorsConfig.class);
    final Collection<String> allowedOrigins = corsConfig.getAllowedOrigins();
    String[] origins = null;
    if (allowedOrigins != null) {
      if (allowedOrigins.isEmpty()) {
        // an empty collection allows every origin
        origins = new String[] {"*"};
      } else {
        origins = allowedOrigins.toArray(new String[0]);
      }
    }
    return origins;
  }

  /**
   * Returns the WebSocket container factory bean.
   *
   * @return WebSocket container factory bean
   */
  @Bean
  public ServletServerContainerFactoryBean createWebSocketContainer(IWebSocketEngineConfig webSocketEngineConfig) {
    ServletServerContainerFactoryBean container = new ServletServerContainerFactoryBean();
    // Non-positive values leave the container's own default in place; for example a binary buffer
    // size of 0, the default, is never passed on.
    if (webSocketEngineConfig.getMaxIdleTimeout() > 0) {
      container.setMaxSessionIdleTimeout(webSocketEngineConfig.getMaxIdleTimeout());
    }
    if (webSocketEngineConfig.getMaxBinaryMessageBufferSize() > 0) {
      container.setMaxBinaryMessageBufferSize(webSocketEngineConfig.getMaxBinaryMessageBufferSize());
    }
    if (webSocketEngineConfig.getMaxTextMessageBufferSize() > 0) {
      container.setMaxTextMessageBufferSize(webSocketEngineConfig.getMaxTextMessageBufferSize());
    }
    LOGGER.info(ServletServerContainerFactoryBean.class.getSimpleName() + " created.");
    return container;
  }

  /**
   * Values under atoti.server.endpoint.ws.engine override the defaults set in
   * WebSocketEngineProperties.
   */
  @Bean
  @ConfigurationProperties(prefix = WEB_SOCKET_ENGINE_PROPERTIES_PREFIX)
  public IWebSocketEngineConfig webSocketEngineProperties() {
    return new WebSocketEngineProperties();
  }

  /**
   * Collects the web-socket handlers to register, with their paths under the URL prefix of this
   * configuration.
   */
  public static class WebSocketHandlerRegistryConfigurer {
    /** The registration path by web-socket handlers. */
    protected final Map<WebSocketHandler, String[]> registrations = new HashMap<>();

    protected WebSocketHandlerRegistryConfigurer() {
      super();
    }

    /**
     * Register the given WebSocketHandler for specific paths under the URL prefix of this
     * configuration, e.g. {@code address/contract/v1/WebsocketHandlerPath} {@code
     * address/contract/v2/WebSocketHandlerPath}we can register the same {@link WebSocketHandler} to
     * several paths.
     */
    public WebSocketHandlerRegistryConfigurer addHandler(
        WebSocketHandler handler, String... paths) {
      // Keyed by handler identity, so calling addHandler again for the same handler replaces its
      // paths instead of adding to them.
      registrations.put(handler, paths);
      return this;
    }
  }
}
