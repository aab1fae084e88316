package com.ixdaro.activepivot.core.intf.internal.context;

import com.ixdaro.activepivot.core.intf.api.contextvalues.ContextValueTranslationException;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provide a way to translate a set of simple context values (see {@link
 * IFlatContextValuesHolder#getMapping()}) into richer context values, interfaces and keys.
 *
 */
public interface IContextValueAdapter {

  /**
   * Interfaces of the context values this adapter can produce when decoding and consume when
   * encoding.
   */
  Set<Class<? extends IContextValue>> getSupportedInterfaces();

  /**
   * Keys of the flat mapping this adapter reads in decode and writes in encode.
   */
  Set<String> getSupportedKeys();

  /**
   * Translate a set of entries into a list of corresponding context values instances.
   *
   * <p>No empty values should be passed as input.
   *
   * @param entries The entries contained in a {@link IFlatContextValuesHolder}.
   * @return A list of context values implementing interface managed by this two ways formatter.
   */
  List<IContextValue> decode(Map<String, String> entries) throws ContextValueTranslationException;

  /**
   * Translate a set of context values into a set of entries.
   *
   * <p>No {@code null} or empty values should be passed as input.
   *
   * @param values The context values to encode.
   * @param mapping The entries container to use to store encoded values.
   */
  void encode(List<? extends IContextValue> values, Map<String, String> mapping);
}
