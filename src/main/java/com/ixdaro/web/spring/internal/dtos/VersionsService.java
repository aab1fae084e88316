package com.ixdaro.web.spring.internal.dtos;

import com.ixdaro.tech.core.api.annotations.AtotiRestController;
import com.ixdaro.web.core.internal.rest.UrlBuilder;
import com.ixdaro.web.spring.internal.config.ApplicationContextProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationContext;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Service to retrieve the versions supported by the REST services.
 */
@RequiredArgsConstructor
public class VersionsService {

  /** Registered APIs versions. */
  protected ApisDto versionsByServices = new ApisDto(new HashMap<>());

  /**
   * A centralized provider to retrieve the ApplicationContext
   * without hitting into the circular-references issue.
   */
  protected final ApplicationContextProvider applicationContextProvider;

  /**
   * Guards the controller scan so it runs only once; it is not synchronized, so two concurrent
   * first calls may both run it.
   */
  private boolean restControllerInitialized = false;
  
  /**
   * Registers a REST API. The revision of the API is left unchanged.
   *
   * @param apiName   The name of the API.
   * @param version   The version of the API.
   * @param endpoint  The path under which the service are available.
   */
  public void registerRestApi(final String apiName, final String version, final String endpoint) {
    final VersionDto dto = getVersion(apiName, version);
    dto.setRestPath(endpoint);
  }

  /**
   * Registers a REST API.
   *
   * @param apiName   The name of the API.
   * @param version   The version of the API.
   * @param revision  The revision of the API
   * @param endpoint  The path under which the service are available.
   *
   */
  public void registerRestApi(final String apiName, final String version, final int revision, final String endpoint) {
    final VersionDto dto = getVersion(apiName, version);
    dto.setRestPath(endpoint);
    // Keeps the highest revision seen, so a controller with a lower revision registering the same
    // version cannot lower it.
    dto.setRevision(Math.max(dto.getRevisionInternal(), revision));
  }
  /**
   * Registers a WebSocket API. If the REST API has been previously registered, this method simply
   * updates the WS path.
   *
   * @param apiName   The name of the API.
   * @param version   The version of the API.
   * @param endpoint  The path under which the service are available.
   */
  public void registerWsApi(final String apiName, final String version, final String endpoint) {
    // Strips one leading slash so that "/api" and "api" share a single entry with the REST
    // registration.
    final VersionDto dto = getVersion(apiName.startsWith("/") ? apiName.substring(1) : apiName, version);
    dto.setWsPath(endpoint);
  }

  public void registerRestController(final Class<?> controller) {
    final AtotiRestController annotation = controller.getAnnotation(AtotiRestController.class);
    if (annotation == null) {
      // Non-relevant controller, there is nothing to do here
      return;
    }

    // getting namespace
    final String namespace = annotation.namespace();

    // getting version(s)
    final List<String> versions = getDefinedVersions(annotation);
    if (versions.isEmpty()) {
      throw new IllegalArgumentException("The controller " + controller.getName()
          + " must define at least one version in its annotation " + AtotiRestController.class.getName());
    }

    final int revision = annotation.revision();

    // try to get the namespace and all the versions from annotations
    final RequestMapping requestMappingOnController = controller.getAnnotation(RequestMapping.class);
    // Falls back to the first implemented interface only; a controller that implements no
    // interface throws ArrayIndexOutOfBoundsException, and one whose first interface has no
    // RequestMapping throws NullPointerException below.
    final RequestMapping requestMappingOnService
        = requestMappingOnController != null
        ? requestMappingOnController
        : controller.getInterfaces()[0].getAnnotation(RequestMapping.class);
    
    final List<String> endpoints = Arrays.stream(requestMappingOnService.value()).toList();
  
    for (String version : versions) {
      // E.g. each version yields its own prefix, and at least one mapped endpoint must start with
      // it or startup fails.
      final String prefix = new UrlBuilder().forService(namespace).asRestUrl().withVersion(version).build();
      // we verify that our namespace prefix is also included in the defined endpoints
      if (endpoints.stream().noneMatch(endpoint -> endpoint.startsWith(prefix))) {
        throw new IllegalArgumentException(
            "The namespace prefix '" + prefix + "' should be included in the endpoints list '"
                + endpoints + "'.");
      }
      // Registered under the namespace without a leading slash, matching the key that
      // registerWsApi uses.
      registerRestApi(namespace.startsWith("/") ? namespace.substring(1) : namespace, version, revision, prefix);
    }
  }

  private static List<String> getDefinedVersions(final AtotiRestController annotation) {
    // Merges the versions array with the single version value, dropping nulls and the
    // "__undefined__" marker, which is kept as the annotation's unset value.
    return Stream
        .concat(
            Optional.ofNullable(annotation.versions())
                .map(Stream::of)
                .orElseGet(Stream::empty),
            Stream.of(annotation.version())
        )
        .filter(Objects::nonNull)
        .filter(Predicate.not("__undefined__"::equals))
        .toList();
  }

  /**
   * Sets the version of the server.
   *
   * @param serverVersion  version of the server.
   */
  public void setServerVersion(final String serverVersion) {
    versionsByServices.setServerVersion(serverVersion);
  }

  /**
   * @param apiName  name of the API
   * @param version  the version of the API
   * @return the API version given its name and version
   */
  protected VersionDto getVersion(final String apiName, final String version) {
    Map<String, ApiVersionDto> services = this.versionsByServices.getApis();
    // Creates the API entry with an empty mutable list on first use, so the lookup below never
    // sees a missing key.
    services.computeIfAbsent(apiName, __ -> new ApiVersionDto().setVersions(new ArrayList<>()));
    List<VersionDto> versions = services.get(apiName).getVersions();
    return versions.stream()
          .filter(versionDto -> Objects.equals(versionDto.getId(), version))
          .findFirst()
        .orElseGet(() -> {
          // An unknown version is appended with revision 0, so the first revision registered for
          // it wins through the max rule.
          final VersionDto dto = new VersionDto().setId(version);
          services.get(apiName).getVersions().add(dto);
          return dto;
        });

  }

  public ApisDto getVersionsByServices() {
    return getVersionsByServices(false);
  }

  public ApisDto getVersionsByServices(final boolean includeRevision) {

    // The controller scan is delayed until the first request, when every AtotiRestController bean
    // exists; scanning at construction would miss controllers created later.
    if (applicationContextProvider != null && !restControllerInitialized) {
      this.restControllerInitialized = true;
      final ApplicationContext context = this.applicationContextProvider.getContext();
      context.getBeansWithAnnotation(AtotiRestController.class)
          .values()
          .stream()
          .map(Object::getClass)
          .forEach(this::registerRestController);
      // The shared instance is returned and changed in place, so one request's includeRevision
      // setting affects what another concurrent request serializes.
      return applyIncludeRevisionFlag(versionsByServices, includeRevision);
    } else {
      return applyIncludeRevisionFlag(versionsByServices, includeRevision);
    }
  }

  /**
   * Propagates the includeRevision flag to the ApisDto and all VersionDto instances.
   * @param apisDto the ApisDto instance
   * @param includeRevision whether to include revision
   * @return the ApisDto instance for chaining
   */
  private ApisDto applyIncludeRevisionFlag(final ApisDto apisDto, final boolean includeRevision) {
    apisDto.setIncludeRevision(includeRevision);
    if (apisDto.getApis() != null) {
      apisDto.getApis().values().stream()
          .filter(apiVersionDto -> apiVersionDto.getVersions() != null)
          .flatMap(apiVersionDto -> apiVersionDto.getVersions().stream())
          .forEach(versionDto -> versionDto.setIncludeRevision(includeRevision));
    }
    return apisDto;
  }
}
