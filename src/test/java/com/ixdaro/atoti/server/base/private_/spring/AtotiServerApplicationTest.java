package com.ixdaro.atoti.server.base.private_.spring;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.server.sql.internal.AtotiSqlPostgresService;
import com.ixdaro.activepivot.server.sql.internal.SqlBridgeConfig;
import com.ixdaro.atoti.application.internal.impl.EnterpriseOnlyFeatureException;
import com.ixdaro.atoti.application.private_.plugins.CorePluginRegistry;
import com.ixdaro.atoti.server.base.private_.session.ApplicationSession;
import com.ixdaro.atoti.server.base.private_.spring.plugins.SpringSourcePluginRegistry;
import com.ixdaro.atoti.sqlbridge.internal.SqlBridgePlugin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.web.server.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The start of the server, as its command runs it (no license can be had here): the web services
 * answer over HTTP, while the cube and the SQL bridge, which need a license, do not run.
 */
class AtotiServerApplicationTest {

  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  private static ConfigurableApplicationContext server;

  private static String base;

  @BeforeAll
  static void start() {
    // Port 0 lets the system pick a free port. The real port is read back from the web server to
    // build the base URL.
    server = AtotiServerApplication.run("--server.port=0");
    base = "http://localhost:" + ((WebServerApplicationContext) server).getWebServer().getPort();
  }

  @AfterAll
  static void stop() {
    server.close();
  }

  private static HttpResponse<String> get(final String path, final String authorization) throws Exception {
    final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
    if (authorization != null) {
      request.header("Authorization", authorization);
    }
    return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static String basic(final String user, final String password) {
    // HTTP Basic credentials: "user:password" encoded as UTF-8, then as Base64.
    return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void theVersionsServiceAnswersAUserOfTheProperties() throws Exception {
    final HttpResponse<String> versions = get("/versions/rest", basic("admin", "admin"));
    assertThat(versions.statusCode()).isEqualTo(200);
    // The body must also advertise the JWT service path that the token tests call.
    assertThat(versions.body()).contains("\"serverVersion\":\"6.1.16\"").contains("/ixdaro/jwt/rest/v3");

    // A missing header and a wrong password are both refused with 401.
    assertThat(get("/versions/rest", null).statusCode()).isEqualTo(401);
    assertThat(get("/versions/rest", basic("admin", "wrong")).statusCode()).isEqualTo(401);
  }

  @Test
  void aRequestWithoutIncludeRevisionAfterOneWithItShowsNoRevision() throws Exception {
    // The revision appears only when asked for. The next request, made without the flag and by
    // another user, must not carry it over.
    assertThat(get("/versions/rest?includeRevision=true", basic("admin", "admin")).body()).contains("\"revision\":1");
    assertThat(get("/versions/rest", basic("user", "user")).body()).doesNotContain("revision");
  }

  @Test
  void theJwtOfAUserAuthenticatesItsRequests() throws Exception {
    final HttpResponse<String> token = get("/ixdaro/jwt/rest/v3/token", basic("user", "user"));
    assertThat(token.statusCode()).isEqualTo(200);
    // Extracts the value of the "token" field from the JSON body. This assumes a single "token"
    // entry whose value has no quote in it.
    final String jwt = token.body().replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");

    assertThat(get("/versions/rest", "Bearer " + jwt).statusCode()).isEqualTo(200);
    // The signature is the part after the last dot of the JWT.
    final int signature = jwt.lastIndexOf('.') + 1;
    // Replaces the first signature character with a different letter, A or B, so that the token
    // always changes. The forged token must then be refused.
    final String forged = jwt.substring(0, signature) + (jwt.charAt(signature) == 'A' ? 'B' : 'A') + jwt.substring(signature + 1);
    assertThat(get("/versions/rest", "Bearer " + forged).statusCode()).isEqualTo(401);
  }

  @Test
  void aUserAskingForATokenWithItsJwtGetsThatSameJwtBack() throws Exception {
    final String token = get("/ixdaro/jwt/rest/v3/token", basic("user", "user")).body();
    final String jwt = token.replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");

    // The whole response body must be identical, not only the token inside it.
    assertThat(get("/ixdaro/jwt/rest/v3/token", "Bearer " + jwt).body()).isEqualTo(token);
  }

  @Test
  void withoutALicenseTheCubeAndTheSqlBridgeDoNotRun() {
    // The database refuses the schema of the cube: the server runs without it.
    assertThat(server.getBeanNamesForType(IActivePivotManager.class)).isEmpty();
    // The plugin refuses a session without an enterprise license ...
    assertThatThrownBy(() -> new SqlBridgePlugin().setup(ApplicationSession.open()))
        .isInstanceOf(EnterpriseOnlyFeatureException.class);
    // ... so the start uninstalled it: its Spring source did not join the context.
    assertThat(CorePluginRegistry.getPlugins()).noneMatch(SqlBridgePlugin.class::isInstance);
    // Checked against a fresh session, so that the SQL bridge configuration stays out for any
    // session opened after the start.
    assertThat(SpringSourcePluginRegistry.getAdditionalSources(ApplicationSession.open()))
        .doesNotContain(SqlBridgeConfig.class);
    assertThat(server.getBeanNamesForType(AtotiSqlPostgresService.class)).isEmpty();
  }
}
