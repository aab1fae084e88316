/*
 * Describes a database selection as a base store name and a list of aliased fields. validate
 * requires both to be non-null. It then runs Selection.checkFields and a local check that no two
 * fields share a field path, and it turns any IllegalArgumentException from either into a
 * DescriptionException. The constructor and setter store the list by reference. clone gives the
 * copy its own list holding the same field objects.
 */
package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.selection.impl.Selection;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SelectionDescription implements ISelectionDescription {

  private static final long serialVersionUID = 60100L;

  private String baseStore;
  private List<AliasedField> selectionFields;

  public SelectionDescription() {
    // Nothing
  }

  /**
   * The list is kept as given, so changes the caller later makes to it show through here. Null is
   * accepted until validate.
   */
  public SelectionDescription(String baseStore, List<AliasedField> fields) {
    this.baseStore = baseStore;
    this.selectionFields = fields;
  }

  @Override
  public String getBaseStore() {
    return this.baseStore;
  }

  public void setBaseStore(String baseStore) {
    this.baseStore = baseStore;
  }

  @Override
  public List<AliasedField> getFields() {
    return this.selectionFields;
  }

  public void setFields(List<AliasedField> fields) {
    this.selectionFields = fields;
  }

  @Override
  public void validate(Object... parameters) throws DescriptionException {
    if (this.baseStore == null) {
      throw new DescriptionException("The baseStore must not be null.");
    }

    if (this.selectionFields == null) {
      throw new DescriptionException("The fields must not be null.");
    }

    try {
      // Both checks sit in one try, so either failure surfaces as the same DescriptionException,
      // with the original exception as cause.
      Selection.checkFields(this.selectionFields);
      checkDuplicatedFieldExpression(this.selectionFields);
    } catch (IllegalArgumentException e) {
      throw new DescriptionException("The database selection is invalid.", e);
    }
  }

  private static void checkDuplicatedFieldExpression(List<AliasedField> fields)
      throws IllegalArgumentException {
    // Fields are keyed on their path alone, so two fields with different aliases over one path
    // count as duplicates. The map keeps the last field seen for each path, and every collision
    // adds both the earlier and the current field. For example, A, B and C on one path add {A, B}
    // and then {B, C}, reporting {A, B, C}. The order of the set in the message is not fixed.
    Map<FieldPath, AliasedField> encounteredExpressions = new HashMap<>(fields.size());
    Set<AliasedField> duplicatedExpressionFields = new HashSet<>(fields.size());
    for (final AliasedField f : fields) {
      final AliasedField old = encounteredExpressions.put(f.getFieldPath(), f);
      if (old != null) {
        // Collect old and f to create an error message accurate enough, even when there are more
        // than 2 expressions equivalent to f.
        duplicatedExpressionFields.add(old);
        duplicatedExpressionFields.add(f);
      }
    }
    if (!duplicatedExpressionFields.isEmpty()) {
      throw new IllegalArgumentException(
          "Each database field should be referenced only once per selection. "
              + "Your selection contains the following fields with the same expression: "
              + duplicatedExpressionFields
              + ".  You should remove the duplicate selection fields and let all the measures or levels that need it refer to the single schema field representing it instead.");
    }
  }

  @Override
  public SelectionDescription clone() { // NOSONAR Checked (cf overriding case)
    final SelectionDescription clone;
    try {
      clone = (SelectionDescription) super.clone();
    } catch (final CloneNotSupportedException e) {
      throw new RuntimeException(e); // Never occurs
    }

    if (this.selectionFields != null) {
      // The copy is shallow: the clone gets a fresh list, but the AliasedField elements are
      // shared. A null list stays null.
      clone.selectionFields = new ArrayList<>((this.selectionFields));
    }
    return clone;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.baseStore == null) ? 0 : this.baseStore.hashCode());
    // Uses the same two fields as equals, with 31 as the multiplier and 0 for null.
    result = prime * result + ((this.selectionFields == null) ? 0 : this.selectionFields.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    SelectionDescription other = (SelectionDescription) obj;
    if (this.baseStore == null) {
      if (other.baseStore != null) {
        return false;
      }
    } else if (!this.baseStore.equals(other.baseStore)) {
      return false;
    }
    if (this.selectionFields == null) {
      return other.selectionFields == null;
    }
    // Field lists compare in order, so the same fields reordered make two descriptions unequal.
    return this.selectionFields.equals(other.selectionFields);
  }

  @Override
  public String toString() {
    return ToStringBuilder.describe(this)
        .append("store", this.baseStore)
        .appendCount("fields", this.selectionFields)
        .toString();
  }
}
