package com.ixdaro.tech.dictionaries.internal.provider.impl;

import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.IDomainDictionaryKey;

import java.util.Map;
import java.util.Set;

import lombok.Value;

/** The result of a local dictionary transaction. */
@Value
public class LocalDictionaryTransactionResult {

  /** The impacts of the transaction, by dictionary key */
  Map<IDomainDictionaryKey, Set<ImpactType>> impactData;
}
