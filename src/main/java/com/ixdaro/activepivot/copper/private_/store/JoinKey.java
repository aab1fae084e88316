/*
 * Identifies a join by store name, join type and level-to-field pairs. from builds one from a
 * JoinCopperStore, leaving out its default values. Two stores that differ only in defaults
 * therefore give equal keys and equal hash codes.
 */
package com.ixdaro.activepivot.copper.private_.store;

import com.ixdaro.activepivot.copper.api.UnlinkedCopperStore;
import com.ixdaro.activepivot.core.intf.api.copper.LevelToField;

import java.util.Collection;
import java.util.Objects;

public class JoinKey {

  protected final String storeName;
  protected final UnlinkedCopperStore.JoinType joinType;
  protected final Collection<LevelToField> mapping;

  public JoinKey(String storeName, UnlinkedCopperStore.JoinType type, Collection<LevelToField> mapping) {
    this.storeName = storeName;
    this.joinType = type;
    this.mapping = mapping;
  }

  public static JoinKey from(JoinCopperStore store) {
    return new JoinKey(
        store.getStoreName(),
        store.getJoinType(),
        store.getMapping().createMappingForProcedure()
    );
  }

  public String getStoreName() {
    return this.storeName;
  }

  public UnlinkedCopperStore.JoinType getJoinType() {
    return this.joinType;
  }

  public Collection<LevelToField> getMapping() {
    return this.mapping;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    JoinKey that = (JoinKey) o;
    // The getClass check keeps subclass instances from ever equalling a JoinKey. When the key is
    // built by from, mapping is a HashSet, so the order of withMapping calls does not affect
    // equality.
    return storeName.equals(that.storeName) && mapping.equals(that.mapping) && joinType.equals(
        that.joinType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(storeName, mapping, joinType);
  }

  @Override
  public String toString() {
    return "JoinKey{" + "storeName='" + storeName + '\'' + ", joinType=" + joinType + ", mapping="
        + mapping + '}';
  }
}
