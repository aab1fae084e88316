package com.ixdaro.tech.dictionaries.internal.provider.impl;

import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.GlobalDictionaryKey;

import java.util.List;

import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * POJO storing dictionary keys along with impact type
 */
@Value
@NonFinal
public class DictionaryUpdateImpact {

    /**
     * Several keys can share one impact, for example all dictionaries touched by a single merge.
     */
    List<GlobalDictionaryKey> keys;

    ImpactType impactType;
}
