package com.ixdaro.tech.dictionaries.internal.provider.impl;

import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.GlobalDictionaryKey;

import java.util.Map;
import java.util.Set;

import lombok.Value;

/** The result of a global dictionary transaction. */
@Value
public class GlobalDictionaryTransactionResult {

  /** The impacts of the transaction, by {@link GlobalDictionaryKey key} */
  Map<GlobalDictionaryKey, Set<ImpactType>> impactedKeys;
}
