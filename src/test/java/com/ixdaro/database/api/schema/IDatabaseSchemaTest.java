package com.ixdaro.database.api.schema;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ixdaro.database.internal.schema.TableJoin;
import com.ixdaro.database.internal.schema.impl.DataTable;
import com.ixdaro.database.internal.schema.impl.DataTableField;
import com.ixdaro.database.internal.schema.impl.DatabaseSchema;
import com.ixdaro.tech.chunks.api.types.FieldType;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Reachable fields of a schema whose join graph has a cycle.
 */
class IDatabaseSchemaTest {

	@Test
	void reachableFieldsOfATableJoinedToItselfEnd() {
		final DataTable nodes = new DataTable(
				"Nodes",
				List.of("Id"),
				List.of(new DataTableField("Id", FieldType.ofInt(0)), new DataTableField("Parent", FieldType.ofInt(0))));
		// The join goes from Nodes back to Nodes (Parent to Id), so following joins never ends by
		// itself.
		final TableJoin parent = new TableJoin(
				"parent", "Nodes", "Nodes", Set.of(new ITableJoin.FieldMapping("Parent", "Id")), RelationshipOptionality.OPTIONAL);
		final IDatabaseSchema schema = new DatabaseSchema(new DatabaseId("nodes"), List.of(nodes), List.of(parent));

		// The preemptive timeout turns an endless walk of the cycle into a failure after 10
		// seconds instead of a hung build. Only the table's own two fields are expected.
		assertThat(assertTimeoutPreemptively(
				Duration.ofSeconds(10), () -> schema.getAllReachableFields("Nodes", JoinPath.empty())))
				.containsExactly(FieldPath.of("Id"), FieldPath.of("Parent"));
	}
}
