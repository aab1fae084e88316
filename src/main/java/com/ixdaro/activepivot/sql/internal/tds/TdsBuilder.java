package com.ixdaro.activepivot.sql.internal.tds;

import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.sql.internal.IAtotiSqlExecutor;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiSchema;
import com.ixdaro.tech.chunks.api.types.Types;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.RequiredArgsConstructor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A helper class to help in the creation of a TDS document returned to Tableau
 *
 * <p>TDS Documents are a proprietary Tableau format that does not follow an XSD. Thus,DOM objects
 * must be used to create an XML document to get the structure expected by Tableau.
 *
 */
@RequiredArgsConstructor
public class TdsBuilder {
	// properties to fit our expected data
	private final IMultiVersionActivePivot pivot;
	private final IAtotiSqlExecutor executor;
	// properties to access the PostgreSQL DB
	private final String serverAddress;
	private final String port;
	private final String dbName = AtotiSchema.ATOTI_SCHEMA_NAME;

	/**
	 * Construct the TDS Document.
	 *
	 * <p>Generic document structure of TDS Document :<br>
	 * {@code datasource > document-format-change-manifest} <br>
	 * {@code --datasource > connection} <br>
	 * {@code -- datasource > connection > named-connections} <br>
	 * {@code -- datasource > connection > relation} <br>
	 * {@code -- datasource > connection > metadata-records} <br>
	 * {@code datasource> drill-paths} <br>
	 * {@code datasource> object-graph}
	 *
	 * @return the generated TDS document converted into a string.
	 */
	public String buildXml() throws ParserConfigurationException, TransformerException {
		// Steps run in the order the document structure below lists, because DOM children keep
		// insertion order.
		final Document doc = createDocument();
		final TdsElementBuilder rootBuilder = initDocBuilder(doc);

		appendConnection(doc, rootBuilder);
		appendHierarchies(doc, rootBuilder);
		appendObjectGraph(doc, rootBuilder);

		// The root is attached only after all children are added, so the document has exactly one
		// root element.
		doc.appendChild(rootBuilder.build());

		return documentToString(doc);
	}

	private Document createDocument() throws ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	private TdsElementBuilder initDocBuilder(final Document doc) {
		final TdsElementBuilder rootBuilder =
				TdsElementBuilder.create(doc, "datasource")
						.addAttribute("version", "18.1")
						.addAttribute("inline", "true");

		final Element manifestFirstChild =
				TdsElementBuilder.create(doc, "ObjectModelEncapsulateLegacy").build();
		final Element manifestSecondChild =
				TdsElementBuilder.create(doc, "ObjectModelTableType").build();
		final Element manifestThirdChild =
				TdsElementBuilder.create(doc, "SchemaViewerObjectModel").build();
		final Element manifest =
				TdsElementBuilder.create(doc, "document-format-change-manifest")
						.addBuiltChild(manifestFirstChild)
						.addBuiltChild(manifestSecondChild)
						.addBuiltChild(manifestThirdChild)
						.build();
		return rootBuilder.addBuiltChild(manifest);
	}

	private void appendConnection(Document doc, TdsElementBuilder rootBuilder) {
		Element federatedConnection =
				ConnectionBuilder.build(doc, serverAddress, port, dbName, pivot.getId());
		// Metadata records are appended inside the federated connection, after its
		// named-connections and relation children.
		appendMetadataRecords(doc, federatedConnection);
		rootBuilder.addBuiltChild(federatedConnection);
	}

	private void appendMetadataRecords(Document doc, Element federatedConnection) {
		final TdsElementBuilder metadataRecordsBuilder =
				TdsElementBuilder.create(doc, "metadata-records");
		appendPivotFields(doc, metadataRecordsBuilder);
		federatedConnection.appendChild(metadataRecordsBuilder.build());
	}

	private void appendPivotFields(Document doc, TdsElementBuilder metadataRecordsBuilder) {
		final List<Element> metadataRecordsList = new ArrayList<>();

		// The columns of the cube's table, as the SQL executor exposes them.
		final Map<String, IMeasureMember> measureMapping = executor.getMeasures(pivot.getId());
		final Map<String, ILevelInfo> levelInfos = executor.getLevels(pivot.getId());
		for (Map.Entry<String, ILevelInfo> levelEntry : levelInfos.entrySet()) {
			metadataRecordsList.add(
					MetadataRecordBuilder.build(
							doc,
							levelEntry.getKey(),
							levelEntry.getValue().getDataType().getDataClass(),
							metadataRecordsList.size() + 1,
							pivot.getId()));
		}
		// Measures use the map key, so the column name matches the exposed key.
		for (final Map.Entry<String, IMeasureMember> measureEntry : measureMapping.entrySet()) {
			metadataRecordsList.add(
					MetadataRecordBuilder.build(
							doc,
							measureEntry.getKey(),
							Types.getTypeClass(measureEntry.getValue().getDataType()),
							metadataRecordsList.size() + 1,
							pivot.getId()));
		}
		metadataRecordsList.forEach(metadataRecordsBuilder::addBuiltChild);
	}

	private void appendHierarchies(Document doc, TdsElementBuilder rootBuilder) {
		Element drillPaths = HierarchyBuilder.build(doc, pivot);
		rootBuilder.addBuiltChild(drillPaths);
	}

	private void appendObjectGraph(Document doc, TdsElementBuilder rootBuilder) {
		Element objectGraph = ObjectGraphBuilder.build(doc, pivot, dbName);
		rootBuilder.addBuiltChild(objectGraph);
	}

	public static String documentToString(Document doc) throws TransformerException {
		final TransformerFactory transformerFactory = TransformerFactory.newInstance();
		// Secure processing is on and external DTD and stylesheet access is given an empty allowed
		// list, so the transformer fetches no external resources.
		transformerFactory.setFeature(
				javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
		transformerFactory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
		transformerFactory.setAttribute(
				javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");

		final Transformer transformer = transformerFactory.newTransformer();

		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// Output-property key read by the Xalan-based JDK transformer; it sets two-space
		// indentation.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		final StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}
}
