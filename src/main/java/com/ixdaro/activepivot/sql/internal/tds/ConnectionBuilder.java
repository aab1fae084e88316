package com.ixdaro.activepivot.sql.internal.tds;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A helper class for creating the connection information in the TDS format.
 *
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ConnectionBuilder {

	/**
	 * Created the connection element.
	 *
	 * @param doc {@link org.w3c.dom.Document} om which the connection should be appended
	 * @param server server URL
	 * @param port server port
	 * @param pivotName the pivot name meant to be use as a relation in tableau.
	 */
	public static Element build(
			final Document doc, final String server, final String port, String dbname, String pivotName) {
		// Inner connection describes the Postgres endpoint that Tableau connects to.
		Element postgresConnection =
				TdsElementBuilder.create(doc, "connection")
						.addAttribute("authentication", "username-password")
						.addAttribute("class", "postgres")
						.addAttribute("dbname", dbname)
						.addAttribute("port", port)
						.addAttribute("server", server)
						.build();
		// The name given here must equal the connection attribute of the relation below, or
		// Tableau cannot link them.
		Element namedConnection =
				TdsElementBuilder.create(doc, "named-connection")
						.addAttribute("caption", "Atoti")
						.addAttribute("name", "AtotiConnection")
						.addBuiltChild(postgresConnection)
						.build();
		Element namedConnections =
				TdsElementBuilder.create(doc, "named-connections").addBuiltChild(namedConnection).build();
		Element relation =
				TdsElementBuilder.create(doc, "relation")
						.addAttribute("connection", "AtotiConnection")
						.addAttribute("name", pivotName)
						.addAttribute("table", "[" + dbname + "].[" + pivotName + "]")
						.addAttribute("type", "table")
						.build();
		// The outer federated connection wraps the named connections and the relation; TdsBuilder
		// later appends metadata-records to it.
		return TdsElementBuilder.create(doc, "connection")
				.addAttribute("class", "federated")
				.addBuiltChild(namedConnections)
				.addBuiltChild(relation)
				.build();
	}
}
