package com.ixdaro.activepivot.server.sql.internal.rest;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.server.sql.internal.AtotiSqlPostgresService;
import com.ixdaro.activepivot.server.sql.internal.SqlBridgeConfig;
import com.ixdaro.activepivot.sql.internal.ISqlExecutorManager;
import com.ixdaro.activepivot.sql.internal.pbit.PbitBuilder;
import com.ixdaro.tech.core.api.annotations.AtotiRestController;
import com.ixdaro.tech.core.internal.annotations.JsonRestController;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.OptionalInt;

import lombok.AllArgsConstructor;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/** REST Controller service to create Power BI template files from SQL bridge cube metadata. */
@Tag(name = BiAdapterNamespace.TAG, description = BiAdapterNamespace.TAG_DESCRIPTION)
@RestController
@JsonRestController
@AtotiRestController(namespace = BiAdapterNamespace.NAMESPACE, versions = BiAdapterNamespace.VERSION)
@RequestMapping(
    BiAdapterNamespace.REST_API_URL_PREFIX + PbitRestServiceController.POWER_BI_PBIT_SERVICE_SUFFIX)
@AllArgsConstructor
public class PbitRestServiceController {

  /** URL suffix for the .pbit export endpoint. */
  public static final String POWER_BI_PBIT_SERVICE_SUFFIX = "/powerbi/pbit";

  /**
   * All four dependencies are injected through the Lombok constructor and never reassigned.
   */
  private final IActivePivotManager activePivotManager;
  private final AtotiSqlPostgresService postgresService;
  private final SqlBridgeConfig.SqlBridgeProperties sqlBridgeProperties;
  private final ISqlExecutorManager sqlExecutorManager;

  /**
   * Builds the Power BI template of a given cube, and send it as a downloadable file.
   *
   * <p>The exposed hostname is provided by the caller, whereas the port the SQL endpoint is
   * listening on is resolved at call time from the server running the REST request. How exposed
   * columns name the cube levels is driven by the {@code atoti.server.sql-bridge.levelNameMode}
   * property of the running server.
   *
   * @param cubeName cube id
   * @param pbitOptions options provided to build the .pbit file
   * @return the .pbit file content, a 404 if the cube does not exist, or a 503 if the SQL endpoint
   *     is not listening yet
   */
  @Operation(
      summary = "Download the Power BI template of a cube.",
      description =
          "Generates the Power BI template (.pbit) file of the given cube. "
              + "The file holds no data: it carries the connection information and "
              + "the field metadata Power BI needs to open the cube, "
              + "with hierarchies mirroring the cube's own hierarchies. "
              + "The SQL port embedded in the file is the one the SQL endpoint is listening on, "
              + "and the way the exposed columns name the cube levels "
              + "and the number of decimal places of the measures "
              + "are read from the "
              + "atoti.server.sql-bridge.levelNameMode and "
              + "atoti.server.sql-bridge.pbit.decimal-precision properties "
              + "of the application, not from this request.",
      parameters = @Parameter(name = "cubeName", description = "Id of the cube to export.", required = true),
      responses = {
        @ApiResponse(
            responseCode = "200",
            description = "The generated .pbit file, as an attachment named after the exported cube.",
            content =
                @Content(
                    mediaType = MediaType.APPLICATION_OCTET_STREAM_VALUE,
                    schema = @Schema(type = "string", format = "binary"))),
        @ApiResponse(responseCode = "404", description = "No cube exists with the requested id."),
        @ApiResponse(
            responseCode = "503",
            description =
                "The SQL endpoint is not listening yet, so there is no port to embed in the file.")
      })
  @PostMapping(
      value = "/{cubeName}",
      produces = MediaType.APPLICATION_OCTET_STREAM_VALUE
  )
  public ResponseEntity<StreamingResponseBody> buildPbit(
      @PathVariable("cubeName") final String cubeName,
      @RequestBody final PbitOptions pbitOptions) {

    // An unknown cube id yields null from the map, which is handled just below.
    final IMultiVersionActivePivot pivot =
        this.activePivotManager.getActivePivots().get(cubeName);

    // A missing cube is reported before the port is checked, so an unknown cube gives 404 even
    // while the SQL endpoint is still starting.
    if (pivot == null) {
      return ResponseEntity.notFound().build();
    }

    // Resolve the port from the running server: the client only provides the hostname.
    final OptionalInt listeningPort = this.postgresService.listeningPort();
    // The port comes from the live service and not from configuration, so the file points at the
    // port actually bound. An empty value means there is nothing valid to embed, which is reported
    // as 503, not as an error.
    if (listeningPort.isEmpty()) {
      // The endpoint is not listening (yet): there is no port to embed.
      return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
    }
    // The builder takes the port as text, for example 5432 becomes "5432".
    final var port = String.valueOf(listeningPort.getAsInt());

    // Number of decimal places of the measures, from the running server configuration.
    final int decimalPrecision = this.sqlBridgeProperties.getPbit().getDecimalPrecision();

    // Build into a temporary file inside this method, so the streaming lambda only reads the file.
    final Path tempFile;
    try {
      // The file is written to disk instead of memory, so a large template does not have to be
      // held as one byte array. The "atoti-" prefix and ".pbit" suffix only shape the temporary
      // name.
      tempFile = Files.createTempFile("atoti-", ".pbit");
      // The host is passed as given by the caller, while the port and decimal precision come from
      // the server, so two requests with the same host get the same connection target.
      PbitBuilder.buildPbit(
          tempFile,
          pivot,
          this.sqlExecutorManager.getSqlExecutor(),
          pbitOptions.host(),
          port,
          decimalPrecision);
    } catch (final IOException e) {
      // IOException is checked and cannot leave this method, so it is rethrown unchecked with the
      // cube name to identify which export failed.
      throw new IllegalStateException("Failed to build .pbit file for cube " + cubeName, e);
    }

    // The lambda runs after this method returns, once the response is written, so it may only read
    // the file built above. Deleting in the finally removes the temporary file even when copying
    // to the client fails partway.
    final StreamingResponseBody body =
        outputStream -> {
          try {
            Files.copy(tempFile, outputStream);
          } finally {
            Files.deleteIfExists(tempFile);
          }
        };

    final HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
    // The download is named after the cube id, for example cube "Sales" gives "Sales.pbit".
    headers.setContentDisposition(
        ContentDisposition.attachment().filename(cubeName + ".pbit").build());

    // The status and headers are sent before the body lambda runs, so a failure while streaming
    // cannot turn this into an error status.
    return ResponseEntity.ok().headers(headers).body(body);
  }

  /**
   * Options used to generate the Power BI template.
   *
   * <p>The port is not part of this request: it is resolved at call time from the port the SQL
   * endpoint is actually listening on. The way the exposed columns name the cube levels is not
   * either part of this request: it is driven by the {@code atoti.server.sql-bridge.levelNameMode}
   * property of the running server.
   *
   * @param host database hostname
   */
  @Schema(description = "Options used to generate the Power BI template.")
  public record PbitOptions(
      @Schema(
              description =
                  "Hostname or IP address Power BI uses to reach the SQL endpoint of Atoti Server. "
                      + "It is embedded in the generated file, so it must be reachable from wherever Power BI runs.",
              requiredMode = Schema.RequiredMode.REQUIRED)
          String host) {}
}
