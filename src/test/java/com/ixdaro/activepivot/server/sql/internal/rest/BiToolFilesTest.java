package com.ixdaro.activepivot.server.sql.internal.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ixdaro.activepivot.core.impl.internal.impl.SmallCube;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.server.sql.internal.AtotiSqlPostgresService;
import com.ixdaro.activepivot.server.sql.internal.SqlBridgeConfig;
import com.ixdaro.activepivot.sql.internal.ISqlExecutorManager;
import com.ixdaro.activepivot.sql.internal.SqlBridgeBelowLicence;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The Tableau {@code .tds} and Power BI {@code .pbit} files of a {@link SmallCube}, downloaded from
 * their REST controllers, with the columns that the SQL bridge exposes (below the licence checks, see
 * {@link SqlBridgeBelowLicence}) and the port the bridge listens on.
 */
class BiToolFilesTest {

	private static final AtotiSqlPostgresService LISTENING = mock(AtotiSqlPostgresService.class);

	private static IActivePivotManager manager;
	private static ISqlExecutorManager executorManager;

	@BeforeAll
	static void start() throws Exception {
		manager = SqlBridgeBelowLicence.manager(
				SmallCube.start(SmallCube.class.getResource("/data/trades.csv"), UnaryOperator.identity()));
		executorManager = SqlBridgeBelowLicence.executorManager(manager);
		when(LISTENING.listeningPort()).thenReturn(OptionalInt.of(15432));
	}

	@Test
	void aTdsDescribesTheCubeAsATableOfTheBridge() throws Exception {
		final Document tds = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body(
				new TdsRestServiceController(manager, LISTENING, executorManager)
						.buildTds(SmallCube.CUBE, new TdsRestServiceController.TdsOptions("bi.example")))));

		assertThat(texts(tds, "//named-connection/connection/@server | //named-connection/connection/@port"))
				.containsExactlyInAnyOrder("bi.example", "15432");
		assertThat(texts(tds, "//relation/@table")).containsOnly("[atoti].[Trades]");
		assertThat(texts(tds, "//metadata-record/remote-name"))
				.containsExactly("Desk", "Book", "Currency", "contributors.COUNT", "Price.SUM", "Quantity.SUM");
		assertThat(texts(tds, "//drill-path[@name='Desk']/field")).containsExactly("[Desk]", "[Book]");
	}

	@Test
	void aPbitHoldsTheDirectQueryModelOfTheCube() throws Exception {
		final Map<String, String> parts = new HashMap<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body(
				new PbitRestServiceController(manager, LISTENING, new SqlBridgeConfig.SqlBridgeProperties(), executorManager)
						.buildPbit(SmallCube.CUBE, new PbitRestServiceController.PbitOptions("bi.example")))))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				parts.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_16LE));
			}
		}

		final JsonNode table = new ObjectMapper().readTree(parts.get("DataModelSchema")).at("/model/tables/0");
		assertThat(table.at("/name").asText()).isEqualTo("Trades");
		assertThat(table.at("/columns").findValuesAsText("sourceColumn"))
				.containsExactly("Desk", "Book", "Currency", "contributors.COUNT", "Price.SUM", "Quantity.SUM");
		// The bridge answers a distinct count with the value scaled by 10^3 (default decimal precision).
		assertThat(table.at("/measures/2/expression").asText())
				.isEqualTo("DISTINCTCOUNT('Trades'[Quantity.SUM (value)]) / 1000");
		assertThat(table.at("/hierarchies/0/levels").findValuesAsText("column")).containsExactly("Desk", "Book");
		assertThat(table.at("/partitions/0/source/expression").asText())
				.contains("PostgreSQL.Database(\"bi.example:15432\", \"atoti\")", "Item=\"Trades\"");
	}

	@Test
	void refusesAnUnknownCubeABlankHostAndABridgeNotListening() {
		final AtotiSqlPostgresService notListening = mock(AtotiSqlPostgresService.class);
		when(notListening.listeningPort()).thenReturn(OptionalInt.empty());
		final TdsRestServiceController tds = new TdsRestServiceController(manager, LISTENING, executorManager);

		assertThat(tds.buildTds("Nowhere", new TdsRestServiceController.TdsOptions("bi.example")).getStatusCode())
				.isEqualTo(HttpStatus.NOT_FOUND);
		assertThat(tds.buildTds(SmallCube.CUBE, new TdsRestServiceController.TdsOptions(" ")).getStatusCode())
				.isEqualTo(HttpStatus.BAD_REQUEST);
		assertThat(new PbitRestServiceController(manager, notListening, new SqlBridgeConfig.SqlBridgeProperties(), executorManager)
				.buildPbit(SmallCube.CUBE, new PbitRestServiceController.PbitOptions("bi.example")).getStatusCode())
				.isEqualTo(HttpStatus.SERVICE_UNAVAILABLE);
	}

	private static byte[] body(final ResponseEntity<StreamingResponseBody> response) throws Exception {
		assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		response.getBody().writeTo(out);
		return out.toByteArray();
	}

	private static List<String> texts(final Document document, final String xpath) throws Exception {
		final XPath path = XPathFactory.newInstance().newXPath();
		final NodeList nodes = (NodeList) path.evaluate(xpath, document, XPathConstants.NODESET);
		final List<String> texts = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			texts.add(nodes.item(i).getTextContent());
		}
		return texts;
	}
}
