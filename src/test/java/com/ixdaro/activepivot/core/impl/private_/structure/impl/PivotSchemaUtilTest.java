package com.ixdaro.activepivot.core.impl.private_.structure.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.activepivot.core.impl.internal.builders.SimpleSelectionDescriptionBuilder;
import com.ixdaro.activepivot.core.impl.internal.builders.manager.SimpleManagerDescriptionBuilder;
import com.ixdaro.activepivot.core.impl.internal.impl.SmallCube;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotManagerDescription;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.internal.schema.impl.DatabaseSchema;
import com.ixdaro.tech.core.internal.collections.impl.Empty;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class PivotSchemaUtilTest {

	@Test
	void aGlobalBitmapCountsOnlyTheFieldsOfItsLevels() {
		final DatabaseSchema schema = new DatabaseSchema(new DatabaseId("trades"), List.of(SmallCube.TRADES));
		final IActivePivotManagerDescription description =
				new SimpleManagerDescriptionBuilder("manager", Empty.list(), Empty.list())
						.withSchema("schema")
						.withSelection(new SimpleSelectionDescriptionBuilder(schema)
								.fromBaseStore("Trades")
								.withAllFields()
								.build())
						.withCube("Trades", cube -> cube
								.withAggregatedMeasure().sum("Quantity")
								.withDimension("Desk").withHierarchyOfSameName().withLevelOfSameName().withLevel("Book")
								.withAggregateProvider().bitmap())
						.build();
		final TObjectIntMap<String> counts = new TObjectIntHashMap<>();
		PivotSchemaUtil.countBitmap(description.getSchemas().get(0).getActivePivotSchemaDescription(), counts);
		// Desk and Book are levels of the cube; the other fields are used by no level.
		assertThat(Map.of("TradeId", counts.get("TradeId"), "Desk", counts.get("Desk"), "Book", counts.get("Book"),
				"Currency", counts.get("Currency"), "Quantity", counts.get("Quantity"), "Price", counts.get("Price")))
				.containsExactlyInAnyOrderEntriesOf(Map.of("TradeId", 0, "Desk", 1, "Book", 1, "Currency", 0,
						"Quantity", 0, "Price", 0));
	}
}
