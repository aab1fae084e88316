package com.ixdaro.tech.dictionaries.internal.provider;

import com.ixdaro.tech.dictionaries.internal.provider.impl.LocalDictionaryTransactionResult;

/**
 * An observer of a dictionary domain able to handle dictionary transaction edition events on dictionaries
 */
public interface IDictionaryDomainObserver {

    /**
     * Callback on the dictionary
     *
     * @param result  the transaction result of a dictionary transaction.
     */
    void onDictionaryUpdate(LocalDictionaryTransactionResult result);

}
