package com.ixdaro.tech.dictionaries.internal.provider;

import com.ixdaro.tech.dictionaries.internal.provider.impl.DictionaryUpdateImpact;

/**
 * An action that can be both promised and applied on a dictionary
 */
public interface IDictionaryAction {

    /**
     * Runs the action
     */
    void run();

    /**
     * Promises the action of a {@link IDictionaryAction#run()} call
     *
     * @return a dictionary impact result
     */
    DictionaryUpdateImpact computeImpact();
}
