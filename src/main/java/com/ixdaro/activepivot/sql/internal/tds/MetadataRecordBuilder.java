/*
 * Builds one Tableau metadata-record column element per field. The Java class of the field's cells
 * is mapped to a TableauType, which supplies the remote type code, the local type name and the
 * default aggregation. TableauType.fromClass looks the class up in a table filled once when the
 * enum is loaded; that table covers both wrapper and primitive classes, and any other class falls
 * back to UNKNOWN. String columns also get width, collation and attribute children.
 */
package com.ixdaro.activepivot.sql.internal.tds;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A helper class for creating the column information in the TDS format.
 *
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class MetadataRecordBuilder {
	@RequiredArgsConstructor
	public enum TableauType {
		/**
		 * Text, date, time, timestamp, array and unknown columns default to Count aggregation,
		 * while numeric and boolean columns default to Sum.
		 */
		STRING(String.class, "string", "129", COUNT_AGG),
		SHORT(Short.class, "short", "2", SUM_AGG),
		INT(Integer.class, "integer", "3", SUM_AGG),
		LONG(Long.class, "long", "20", SUM_AGG),
		FLOAT(Float.class, "real", "4", SUM_AGG),
		DOUBLE(Double.class, "double", "5", SUM_AGG),
		BOOLEAN(Boolean.class, "boolean", "11", SUM_AGG),
		DATE(LocalDate.class, "date", "133", COUNT_AGG),
		TIME(LocalTime.class, "time", "134", COUNT_AGG),
		TIMESTAMP(LocalDateTime.class, "timestamp", "135", COUNT_AGG),
		ARRAY(Object[].class, "array", "8192", COUNT_AGG),
		UNKNOWN(Object.class, "unknown", "13", COUNT_AGG);

		@Getter private final Class<?> javaClass;
		@Getter private final String localType;
		@Getter private final String remoteType;
		@Getter private final String defaultAgg;

		private static final Map<Class<?>, Class<?>> WRAPPER_TO_PRIMITIVE =
				Map.of(
						Short.class, short.class,
						Integer.class, int.class,
						Long.class, long.class,
						Float.class, float.class,
						Double.class, double.class,
						Boolean.class, boolean.class);

		/**
		 * Keyed by exact class, so a lookup only matches a class that was put here: Object[].class
		 * gives ARRAY, but String[].class gives UNKNOWN.
		 */
		private static final Map<Class<?>, TableauType> classToType = new HashMap<>();

		static {
			// Each constant registers its own class, plus the primitive class when it has one; for
			// INT, both Integer.class and int.class map to INT.
			for (var type : TableauType.values()) {
				classToType.put(type.javaClass, type);
				final var primitiveClass = WRAPPER_TO_PRIMITIVE.get(type.javaClass);
				if (primitiveClass != null) {
					classToType.put(primitiveClass, type);
				}
			}
		}

		/**
		 * Uses the HashMap's getOrDefault, so a null or unregistered class returns UNKNOWN rather
		 * than throwing.
		 */
		public static TableauType fromClass(final Class<?> clazz) {
			return classToType.getOrDefault(clazz, UNKNOWN);
		}
	}

	private static final String COUNT_AGG = "Count";
	private static final String SUM_AGG = "Sum";

	/**
	 * Create a {@code metadata-record} column element.
	 *
	 * @param doc the doc in which the column must be created.
	 * @param fieldName name of the new column to create.
	 * @param typeClass type of the cells of the column.
	 * @param rank the rank of the added column in the table.
	 * @param pivotName the name of the table to use.
	 */
	public static Element build(
			final Document doc,
			final String fieldName,
			final Class<?> typeClass,
			final int rank,
			final String pivotName) {
		final TableauType tableauType = TableauType.fromClass(typeClass);

		// Rank becomes the ordinal child as given, so the caller decides the numbering; pivotName
		// is used both for the parent-name and for the object-id.
		final TdsElementBuilder recordBuilder =
				TdsElementBuilder.create(doc, "metadata-record")
						.addAttribute("class", "column")
						.addChildWithText("remote-name", fieldName)
						.addChildWithText("remote-type", tableauType.getRemoteType())
						.addChildWithText("local-name", "[" + fieldName + "]")
						.addChildWithText("parent-name", "[" + pivotName + "]")
						.addChildWithText("remote-alias", fieldName)
						.addChildWithText("ordinal", String.valueOf(rank))
						.addChildWithText("local-type", tableauType.getLocalType())
						.addChildWithText("aggregation", tableauType.getDefaultAgg())
						.addChildWithText("object-id", "[" + pivotName + "]");

		// Only STRING columns get the extra children, and they are appended after object-id, so
		// they follow the common children.
		if (tableauType == TableauType.STRING) {
			appendStringSpecificAttributes(doc, recordBuilder);
		}

		return recordBuilder.build();
	}

	/**
	 * Appends, in this order, a width of Integer.MAX_VALUE, a collation element and an attributes
	 * element holding the TypeIsVarchar attribute.
	 */
	private static void appendStringSpecificAttributes(
			Document doc, TdsElementBuilder recordBuilder) {
		// set width
		Element width =
				TdsElementBuilder.create(doc, "width").withText(String.valueOf(Integer.MAX_VALUE)).build();
		recordBuilder.addBuiltChild(width);
		// set collation
		Element collation =
				TdsElementBuilder.create(doc, "collation")
						.addAttribute("flag", "0")
						.addAttribute("name", "LEN_RUS")
						.build();
		recordBuilder.addBuiltChild(collation);
		// set attributes
		Element attribute =
				TdsElementBuilder.create(doc, "attribute")
						.addAttribute("datatype", "string")
						.addAttribute("name", "TypeIsVarchar")
						.withText("\"true\"")
						.build();
		Element attributes =
				TdsElementBuilder.create(doc, "attributes").addBuiltChild(attribute).build();
		recordBuilder.addBuiltChild(attributes);
	}
}
