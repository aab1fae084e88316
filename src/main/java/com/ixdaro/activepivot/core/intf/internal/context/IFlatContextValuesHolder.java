package com.ixdaro.activepivot.core.intf.internal.context;

import com.ixdaro.activepivot.core.intf.api.contextvalues.ContextValueTranslationException;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;

import java.util.Map;

/**
 * Interface implemented by the single context value instance containing strings that could be
 * translated by {@link IContextValueAdapter} classes into richer context values, interfaces and
 * keys.
 *
 */
public interface IFlatContextValuesHolder extends IMetaContextValue {

  /**
   * Flat string entries, keyed by the names an adapter lists in its supported keys.
   */
  Map<String, String> getMapping();

  /**
   * Try to set the underlying mapping.
   *
   * @param isNewContext <code>true</code> if the context is clean (this value is empty), <code>
   *     false</code> if the value might have already been filled by recursive call.
   * @return <code>true</code> iff this instance has been updated.
   */
  boolean setMapping(Map<String, String> mapping, boolean isNewContext);

  /**
   * Expand this context value using the given adapter and returns a map containing the supported
   * interface of the context value.
   *
   * @param adapters The adapters to use to expand contexts.
   * @return A non empty Map.
   * @throws ContextValueTranslationException if an error occurs while decoding values.
   */
  Map<Class<? extends IContextValue>, IContextValue> expand(IContextValueAdapter adapters)
      throws ContextValueTranslationException;
}
