/*
 * Key under which a level's domain dictionary is stored in a dictionary provider; Lombok builds
 * the static factory of(levelId), the getter, equals and hashCode from the one level identifier,
 * so keys for the same level match.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.provider.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Key to store/retrieve the domain-dictionary associated to a level in the domain dictionary
 * provider.
 */
@Getter
@EqualsAndHashCode
@RequiredArgsConstructor(staticName = "of")
public class LevelDomainDictionaryKey implements IApplicationDictionaryProvider.IDomainDictionaryKey {
  private final LevelIdentifier levelId;

  @Override
  public String toString() {
    // Renders the level through its identifier's description.
    return "LevelDomainDictionaryKey [" + this.levelId.toDescription() + "]";
  }
}
