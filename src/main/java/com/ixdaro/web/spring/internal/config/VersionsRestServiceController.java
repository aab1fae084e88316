/*
 * Serves the versions endpoint by delegating to the injected VersionsService, whose first call
 * scans the context for annotated controllers and registers their versions.
 */
package com.ixdaro.web.spring.internal.config;

import com.ixdaro.tech.core.internal.annotations.JsonRestController;
import com.ixdaro.web.spring.internal.dtos.ApisDto;
import com.ixdaro.web.spring.internal.dtos.VersionsService;

import org.springframework.web.bind.annotation.RestController;

/**
 * Spring controller implementation for {@link IVersionsRestService}.
 */
@RestController
@JsonRestController
public class VersionsRestServiceController implements IVersionsRestService {

  VersionsService versionsService;

  public VersionsRestServiceController(final VersionsService versionsService) {
    this.versionsService = versionsService;
  }

  @Override
  public ApisDto getAllVersions(final boolean includeRevision) {
    // The service returns its one shared ApisDto after setting this revision flag on it and on
    // every VersionDto.
    return versionsService.getVersionsByServices(includeRevision);
  }

}
