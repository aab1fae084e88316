package com.ixdaro.database.api.schema;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.condition.column.ColumnConditionToDatabaseCondition;
import com.ixdaro.database.internal.refresh.condition.EqualColumnConditionInternal;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;

import org.junit.jupiter.api.Test;

/** Paths to fields through joins: parsing, equality and prefixing. */
class FieldPathTest {

  @Test
  void ofSplitsJoinsAndField() {
    // The last argument is the field and all the ones before it are joins.
    final FieldPath path = FieldPath.of("j1", "j2", "f");
    assertThat(path.getPath()).isEqualTo(JoinPath.of("j1", "j2"));
    assertThat(path.getField()).isEqualTo("f");
    assertThat(path).isEqualTo(new FieldPath(JoinPath.of("j1", "j2"), "f")).hasSameHashCodeAs(new FieldPath(JoinPath.of("j1", "j2"), "f"));
    // A single argument gives a field of the table itself, with an empty join path.
    assertThat(FieldPath.of("f").getPath().isEmpty()).isTrue();
    assertThat(path).isNotEqualTo(FieldPath.of("j1", "f"));
    // With no argument there is no field, so the call throws.
    assertThatThrownBy(FieldPath::of).isInstanceOf(IllegalArgumentException.class);
  }

  @Test
  void expressionsRoundTrip() {
    // The expression form separates joins and field with '/'.
    final FieldPath path = DeprecatedDatabaseApi.toPath("j1/j2/f");
    assertThat(path).isEqualTo(FieldPath.of("j1", "j2", "f"));
    assertThat(DeprecatedDatabaseApi.getExpression(path)).isEqualTo("j1/j2/f");
    assertThat(new ReachableField("base", path).toFieldPath()).isEqualTo(path);
    assertThat(AliasedField.fromFieldName("f")).isEqualTo(AliasedField.create("f", FieldPath.of("f")));
  }

  @Test
  void prependAddsTheJoinsBeforeThePath() {
    // The given joins go in front: j0, j1 followed by j2, f gives j0/j1/j2/f. An empty prefix
    // leaves the path unchanged.
    assertThat(FieldPath.of("j2", "f").prepend(JoinPath.of("j0", "j1"))).isEqualTo(FieldPath.of("j0", "j1", "j2", "f"));
    assertThat(FieldPath.of("f").prepend(JoinPath.empty())).isEqualTo(FieldPath.of("f"));
    // A column condition of a joined table becomes a condition on the field through the join.
    final ICondition condition = new ColumnConditionToDatabaseCondition(JoinPath.of("j"))
        .toDatabaseCondition(new EqualColumnConditionInternal("c", 3));
    assertThat(condition).isEqualTo(BaseConditions.equal(FieldPath.of("j", "c"), 3));
  }
}
