package com.ixdaro.database.internal.query;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.DatabaseUtils;
import com.ixdaro.database.internal.query.DatabaseQueryValidator.InvalidDatabaseQueryException;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Building queries checks them, and rejects what the database cannot run. */
class QueryValidationTest {

  /**
   * Both the alias and the path are "a".
   */
  private static final AliasedField A = AliasedField.fromFieldName("a");

  private static IAggregatedElement aggregation(String name) {
    final IAggregatedElement element = mock(IAggregatedElement.class);
    when(element.getName()).thenReturn(name);
    return element;
  }

  @Test
  void listAndGetByKeyQueriesRejectBadFields() {
    // Two fields share the alias "a", even though their paths differ.
    assertThatThrownBy(() -> ListQuery.builder().baseTable("t").fields(List.of(A, AliasedField.create("a", FieldPath.of("b")))).build())
        .isInstanceOf(InvalidDatabaseQueryException.class);
    // An empty field list is refused.
    assertThatThrownBy(() -> ListQuery.builder().baseTable("t").fields(List.of()).build())
        .isInstanceOf(InvalidDatabaseQueryException.class);
    // A get-by-key query refuses a path that goes through the join "j".
    assertThatThrownBy(() -> GetByKeyQuery.builder().baseTable("t").fields(List.of(AliasedField.create("x", FieldPath.of("j", "x")))).build())
        .isInstanceOf(InvalidDatabaseQueryException.class);
    // A list query built without a condition matches every row.
    assertThat(ListQuery.builder().baseTable("t").fields(List.of(A)).build().getCondition()).isEqualTo(BaseConditions.TRUE);
  }

  @Test
  void aggregateQueriesNeedTheCountAndUniqueNames() {
    // The builder is reused. Every build replaces the aggregations, and the last call also
    // replaces the group-by fields.
    final AggregateQuery.AggregateQueryBuilder builder = AggregateQuery.builder()
        .baseTable("t").condition(BaseConditions.TRUE).groupByFields(List.of(A));
    // Without "contributors.COUNT" the query is refused.
    assertThatThrownBy(() -> builder.aggregations(List.of(aggregation("x.SUM"))).build())
        .isInstanceOf(InvalidDatabaseQueryException.class);
    // The count is present, but "x.SUM" appears twice.
    assertThatThrownBy(() -> builder.aggregations(List.of(aggregation("contributors.COUNT"), aggregation("x.SUM"), aggregation("x.SUM"))).build())
        .isInstanceOf(InvalidDatabaseQueryException.class);
    // The group-by alias "a" appears twice.
    assertThatThrownBy(() -> builder.groupByFields(List.of(A, A)).aggregations(List.of(aggregation("contributors.COUNT"))).build())
        .isInstanceOf(InvalidDatabaseQueryException.class);
  }

  @Test
  void deduplicatedAliasesPassTheValidation() {
    // The second "a" gets a numbered suffix, "a1". The existing "a0" is left as it is, and every
    // path stays unchanged.
    final List<AliasedField> fields = QueryBuilderUtils.deduplicateAliases(List.of(A, A, AliasedField.fromFieldName("a0")));
    assertThat(fields).extracting(AliasedField::getAlias).containsExactly("a", "a1", "a0");
    assertThat(fields).extracting(AliasedField::getFieldPath).containsExactly(FieldPath.of("a"), FieldPath.of("a"), FieldPath.of("a0"));
    final AggregateQuery query = AggregateQuery.builder()
        .baseTable("t").condition(BaseConditions.TRUE).groupByFields(fields)
        .aggregations(List.of(aggregation("contributors.COUNT"))).build();
    // All three aliases are now distinct, so the build passes.
    assertThat(query.getGroupByFields()).hasSize(3);
  }

  @Test
  void distinctQueriesOnVectorFieldsAreRejected() {
    final IDatabaseSchema schema = mock(IDatabaseSchema.class);
    final IFieldType vectorType = mock(IFieldType.class);
    when(vectorType.isArray()).thenReturn(true);
    final IDataTableField vectorField = mock(IDataTableField.class);
    when(vectorField.getType()).thenReturn(vectorType);
    // Every field resolves to an array type, so A reads as a vector field.
    when(schema.getField(any(ReachableField.class))).thenReturn(vectorField);
    final DistinctQuery query = DistinctQuery.builder().baseTable("t").condition(BaseConditions.TRUE).fields(List.of(A)).build();
    // The build itself succeeds. Only checking the query against the schema refuses it, and with a
    // different exception type.
    assertThatThrownBy(() -> DatabaseUtils.checkQuery(query, schema)).isInstanceOf(IxdaRoRuntimeException.class);
  }
}
