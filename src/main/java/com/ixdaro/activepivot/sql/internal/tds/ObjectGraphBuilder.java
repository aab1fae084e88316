package com.ixdaro.activepivot.sql.internal.tds;

import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A helper class for creating the object relations information in the TDS format.
 *
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ObjectGraphBuilder {

	/**
	 * The object graph in the TDS document describes how are related all the bridge objects existing between
	 * Tableau and ActivePivot (so tables and pivot). We want to give to Tableau the ability to introspect the tables associated to the pivot.
	 * Hence, it is important to give the object graph all the necessary information.
	 *
	 * @param doc {@link Document} om which the connection should be appended
	 * @param pivot the multi-version ActivePivot from which data is collected.
	 * @param dbName the name of the database in use by the Postgres database.
	 * @return the built object-graph element
	 */
	public static Element build(
			final Document doc, final IMultiVersionActivePivot pivot, String dbName) {
		// Must use the same connection name, table name and bracketed table form as the relation
		// built by ConnectionBuilder, or the object graph will not match the connection.
		Element relation =
				TdsElementBuilder.create(doc, "relation")
						.addAttribute("connection", "AtotiConnection")
						.addAttribute("name", pivot.getId())
						.addAttribute("table", "[" + dbName + "].[" + pivot.getId() + "]")
						.addAttribute("type", "table")
						.build();
		Element properties =
				TdsElementBuilder.create(doc, "properties")
						.addAttribute("context", "")
						.addBuiltChild(relation)
						.build();
		Element object =
				TdsElementBuilder.create(doc, "object")
						.addAttribute("caption", pivot.getId())
						.addAttribute("id", pivot.getId())
						.addBuiltChild(properties)
						.build();
		Element objects = TdsElementBuilder.create(doc, "objects").addBuiltChild(object).build();

		return TdsElementBuilder.create(doc, "object-graph").addBuiltChild(objects).build();
	}
}
