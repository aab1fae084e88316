package com.ixdaro.database.internal.schema;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.RelationshipOptionality;
import com.ixdaro.database.internal.schema.impl.DataTable;
import com.ixdaro.database.internal.schema.impl.DataTableField;
import com.ixdaro.database.internal.schema.impl.DatabaseSchema;
import com.ixdaro.tech.chunks.api.types.FieldType;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SchemaUtilTest {

	@Test
	void equivalentFieldsFollowTheJoinsOfTheTableOfTheField() {
		final DataTable trades = table("Trades", "TradeId", "Book");
		final DataTable books = table("Books", "Book", "Region");
		final DataTable regions = table("Regions", "Region", "Name");
		final DatabaseSchema schema = new DatabaseSchema(
				new DatabaseId("trades"),
				List.of(trades, books, regions),
				List.of(join("book", "Trades", "Books", "Book"), join("region", "Books", "Regions", "Region")));

		// Books.Region is also the key of Regions through "region", so both paths name the same
		// value.
		assertThat(SchemaUtil.findEquivalentFieldsInGraph(schema, new ReachableField("Trades", FieldPath.of("book", "Region"))))
				.containsExactlyInAnyOrder(FieldPath.of("book", "Region"), FieldPath.of("book", "region", "Region"));
	}

	/**
	 * The key comes first. Both fields are strings with default "N/A".
	 */
	private static DataTable table(final String name, final String key, final String other) {
		return new DataTable(
				name,
				List.of(key),
				List.of(new DataTableField(key, FieldType.ofString("N/A")), new DataTableField(other, FieldType.ofString("N/A"))));
	}

	private static TableJoin join(final String name, final String source, final String target, final String field) {
		// Each join maps a field to the same name in the target, and is optional.
		return new TableJoin(name, source, target, Set.of(new ITableJoin.FieldMapping(field, field)), RelationshipOptionality.OPTIONAL);
	}
}
