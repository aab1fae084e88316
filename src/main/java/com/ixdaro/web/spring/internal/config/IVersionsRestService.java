package com.ixdaro.web.spring.internal.config;

import com.ixdaro.web.spring.internal.dtos.ApisDto;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * REST service listing the APIs of the server with their versions and paths.
 */
@RequestMapping(VersionServicesConfig.REST_API_URL_PREFIX)
@Tag(name = "Versions API", description = "Versions of the APIs of the server.")
public interface IVersionsRestService {

  /**
   * Lists the APIs of the server.
   *
   * @param includeRevision whether the revision of each API version is given
   * @return the server version and, by namespace, the versions of each API with their REST and
   *     websocket paths
   */
  @Operation(summary = "Get the versions of the APIs of the server")
  @GetMapping
  ApisDto getAllVersions(
      @RequestParam(name = "includeRevision", defaultValue = "false") boolean includeRevision);
}
