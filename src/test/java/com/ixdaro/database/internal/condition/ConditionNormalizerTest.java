package com.ixdaro.database.internal.condition;

import static com.ixdaro.database.api.conditions.BaseConditions.and;
import static com.ixdaro.database.api.conditions.BaseConditions.equal;
import static com.ixdaro.database.api.conditions.BaseConditions.in;
import static com.ixdaro.database.api.conditions.BaseConditions.not;
import static com.ixdaro.database.api.conditions.BaseConditions.or;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.schema.impl.DataTable;
import com.ixdaro.database.internal.schema.impl.DataTableField;
import com.ixdaro.database.internal.schema.impl.DatabaseSchema;
import com.ixdaro.tech.chunks.api.types.FieldType;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Rules of the condition normalization, through the condition tree and its leaves. */
class ConditionNormalizerTest {

  private static final FieldPath A = FieldPath.of("a");
  private static final FieldPath B = FieldPath.of("b");
  /** The field "a" of the table reached through the join "j": another field than A. */
  private static final FieldPath J_A = FieldPath.of("j", "a");

  /**
   * Normalizes without type casting and without a schema, so field types play no part here.
   */
  private static ICondition normalize(ICondition condition) {
    return new ConditionNormalizer().normalizeConditionWithoutTypeCasting(condition, null);
  }

  @Test
  void orOfEqualitiesOnOneFieldBecomesIn() {
    // Equalities on one field joined by or collapse into a single in with both values.
    assertThat(normalize(or(equal(A, 1), equal(A, 2)))).isEqualTo(in(A, 1, 2));
  }

  @Test
  void andOfLeavesOnOneFieldIsMerged() {
    // in {1, 2} and = 2 intersect to = 2. Two different equalities on one field intersect to
    // nothing, so the result is FALSE.
    assertThat(normalize(and(in(A, 1, 2), equal(A, 2)))).isEqualTo(equal(A, 2));
    assertThat(normalize(and(equal(A, 1), equal(A, 2)))).isEqualTo(BaseConditions.FALSE);
  }

  @Test
  void leavesOnTheSameFieldNameThroughAnotherJoinAreNotMerged() {
    // A and J_A share the field name "a" but not the join path. Merging them would wrongly give
    // FALSE.
    final ICondition normalized = normalize(and(equal(A, 1), equal(J_A, 2)));
    assertThat(normalized).isNotEqualTo(BaseConditions.FALSE);
    assertThat(normalized.getFieldPaths()).containsExactlyInAnyOrder(A, J_A);
  }

  @Test
  void constantsAndComplementsAreSimplified() {
    assertThat(normalize(and(BaseConditions.TRUE, equal(A, 1)))).isEqualTo(equal(A, 1));
    assertThat(normalize(or(BaseConditions.TRUE, equal(A, 1)))).isEqualTo(BaseConditions.TRUE);
    // A leaf and its negation together can never hold.
    assertThat(normalize(and(equal(A, 1), not(equal(A, 1))))).isEqualTo(BaseConditions.FALSE);
    assertThat(normalize(not(not(equal(B, 3))))).isEqualTo(equal(B, 3));
  }

  @Test
  void longOutsideTheIntRangeIsNotNarrowedOnAnIntField() {
    final DatabaseSchema schema = new DatabaseSchema(
        new DatabaseId("t"), List.of(new DataTable("T", List.of("a"), List.of(new DataTableField("a", FieldType.ofInt(0))))));
    // 4294967297 is 2^32 + 1; narrowed to an int it would become 1 and match another value. The
    // operand must therefore be rejected on the int field rather than narrowed.
    assertThatThrownBy(() -> new ConditionNormalizer().normalizeCondition(equal(A, 4294967297L), schema, "T"))
        .isInstanceOf(IllegalConditionOperandException.class);
  }
}
