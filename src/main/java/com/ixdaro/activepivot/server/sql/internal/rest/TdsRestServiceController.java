package com.ixdaro.activepivot.server.sql.internal.rest;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.server.sql.internal.AtotiSqlPostgresService;
import com.ixdaro.activepivot.sql.internal.ISqlExecutorManager;
import com.ixdaro.activepivot.sql.internal.tds.TdsBuilder;
import com.ixdaro.tech.core.api.annotations.AtotiRestController;
import com.ixdaro.tech.core.internal.annotations.JsonRestController;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.nio.charset.StandardCharsets;
import java.util.OptionalInt;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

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

/**
 * REST Controller service to create Tableau data source files from SQL bridge cube metadata.
 *
 * <p>Mirrors {@code PbitRestServiceController}: it exposes the {@code .tds} export as an HTTP
 * download.
 */
@Tag(name = BiAdapterNamespace.TAG, description = BiAdapterNamespace.TAG_DESCRIPTION)
@RestController
@JsonRestController
@AtotiRestController(
    namespace = BiAdapterNamespace.NAMESPACE,
    versions = BiAdapterNamespace.VERSION
)
@RequestMapping(
    BiAdapterNamespace.REST_API_URL_PREFIX + TdsRestServiceController.TABLEAU_TDS_SERVICE_SUFFIX)
@AllArgsConstructor
public class TdsRestServiceController {

  /** URL suffix for the .tds export endpoint. */
  public static final String TABLEAU_TDS_SERVICE_SUFFIX = "/tableau/tds";

  private final IActivePivotManager activePivotManager;
  private final AtotiSqlPostgresService postgresService;
  private final ISqlExecutorManager sqlExecutorManager;

  /**
   * Builds the Tableau data source file of a given cube, and sends it as a downloadable file.
   *
   * <p>The exposed hostname is provided by the caller, whereas the port the SQL endpoint is
   * listening on is resolved at call time from the server running the REST request.
   *
   * @param cubeName cube id
   * @param tdsOptions options used to build the {@code .tds} file
   * @return the {@code .tds} file content, a 404 if the cube does not exist, a 400 if the host is
   *     missing or blank, or a 503 if the SQL endpoint is not listening yet
   */
  @Operation(
      summary = "Download the Tableau data source file of a cube.",
      description =
          "Generates the Tableau data source (.tds) file of the given cube. "
              + "The file holds no data: it only carries the connection information "
              + "and the field metadata Tableau needs to open the cube as a data source. "
              + "It declares Tableau multilevel hierarchies mirroring the cube's own multilevel "
              + "hierarchies, so opening it reproduces the structure of the cube in Tableau. "
              + "The SQL port embedded in the file is the one the SQL endpoint is listening on, "
              + "and the way the exposed columns name the cube levels "
              + "is read from the atoti.server.sql-bridge.levelNameMode property "
              + "of the application, not from this request.",
      parameters =
          @Parameter(name = "cubeName", description = "Id of the cube to export.", required = true),
      responses = {
        @ApiResponse(
            responseCode = "200",
            description = "The generated .tds file, as an attachment named after the exported cube.",
            content =
                @Content(
                    mediaType = MediaType.APPLICATION_OCTET_STREAM_VALUE,
                    schema = @Schema(type = "string", format = "binary"))),
        @ApiResponse(responseCode = "400", description = "The requested host is missing or blank."),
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
  public ResponseEntity<StreamingResponseBody> buildTds(
      @PathVariable("cubeName") final String cubeName,
      @RequestBody final TdsOptions tdsOptions) {

    // An unknown cube id yields null from the map.
    final IMultiVersionActivePivot pivot =
        this.activePivotManager.getActivePivots().get(cubeName);

    // Checks run in the order cube, host, port. An unknown cube therefore gives 404 even when the
    // host is also blank or the endpoint is not listening.
    if (pivot == null) {
      return ResponseEntity.notFound().build();
    }

    final String host = tdsOptions.host();
    // A null host comes from a body without the field, and a blank one such as "  " is rejected
    // too, because the file would otherwise carry an unusable server name.
    if (host == null || host.isBlank()) {
      return ResponseEntity.badRequest().build();
    }

    // Resolve the port from the running server: the client only provides the hostname.
    final OptionalInt listeningPort = this.postgresService.listeningPort();
    // The port comes from the live service, so the file points at the port actually bound. An
    // empty value means the endpoint is not listening yet, reported as 503.
    if (listeningPort.isEmpty()) {
      // The endpoint is not listening (yet): there is no port to embed.
      return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
    }
    // The builder takes the port as text, for example 5432 becomes "5432".
    final var port = String.valueOf(listeningPort.getAsInt());

    // Build the file now, so the streaming lambda below only references the generated bytes.
    final String content;
    try {
      // The XML is built fully in memory before any response is returned, so a build failure still
      // surfaces as an exception instead of a truncated download.
      content =
          new TdsBuilder(pivot, this.sqlExecutorManager.getSqlExecutor(), host, port).buildXml();
    } catch (final TransformerException | ParserConfigurationException e) {
      // Both checked XML exceptions are rethrown unchecked with the cube name, since the handler
      // cannot declare them.
      throw new IllegalStateException("Failed to build .tds file for cube " + cubeName, e);
    }
    // The encoding is fixed to UTF-8 so the bytes sent match the XML regardless of the platform
    // default charset.
    final byte[] bytes = content.getBytes(StandardCharsets.UTF_8);

    // The lambda captures only the finished byte array, so writing the response does not touch the
    // cube or the executor again.
    final StreamingResponseBody body = outputStream -> outputStream.write(bytes);

    final HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
    headers.setContentDisposition(
        ContentDisposition.attachment().filename(cubeName + ".tds").build());

    return ResponseEntity.ok().headers(headers).body(body);
  }

  /**
   * Options used to generate the Tableau data source file.
   *
   * <p>The port is not part of this request: it is resolved at call time from the port the SQL
   * endpoint is actually listening on. The way the exposed columns name the cube levels is not
   * either part of this request: it is driven by the {@code atoti.server.sql-bridge.levelNameMode}
   * property of the running server.
   *
   * @param host database hostname
   */
  @Schema(description = "Options used to generate the Tableau data source file.")
  public record TdsOptions(
      @Schema(
              description =
                  "Hostname or IP address Tableau uses to reach the SQL endpoint of Atoti Server. "
                      + "It is embedded in the generated file, so it must be reachable from wherever Tableau runs.",
              requiredMode = Schema.RequiredMode.REQUIRED)
          String host) {}
}
