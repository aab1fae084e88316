package com.ixdaro.activepivot.core.intf.api.contextvalues;

import com.ixdaro.tech.core.api.registry.IPluginValue;

import java.util.Collections;
import java.util.Map;

/**
 * Translates an {@link IContextValue} to a {@link Map} of {@link String}. A
 * {@link IContextValueTranslator} may be used to read or write {@link IContextValue}s in external
 * applications such as HTTP query execution or real-time continuous queries. It is this
 * {@link IContextValue}s encoded as {@link Map}s that will be usually exported or input from these
 * applications. Implementations will typically use other services to lookup real values from the
 * input, so it is up to the implementation to ensure that the {@link Map} representation contains
 * all the necessary information (and additional meta data) so that the {@link IContextValue} can be
 * reconstructed.
 * <p>
 * Implementations should be implemented as plugins.
 *
 * @param <C> type of {@link IContextValue} translated
 *
 * @see IPluginValue
 */
public interface IContextValueTranslator<C extends IContextValue> extends IPluginValue {

  /**
   * String describing a boolean value.
   */
  public static final String BOOL_VALUE = "BOOL";

  /**
   * String describing an integer value.
   */
  public static final String INT_VALUE = "INTEGER";

  /**
   * String describing a long value.
   */
  public static final String LONG_VALUE = "LONG";

  /**
   * String describing a double value.
   */
  public static final String DOUBLE_VALUE = "DOUBLE";

  /**
   * String describing an enum value.
   */
  public static final String ENUM_VALUE = "ENUM";

  /**
   * String describing an array of objects.
   */
  public static final String ALL_VALUE = "ALL";

  /**
   * String describing a range of objects.
   */
  public static final String RANGE = "RANGE";

  /**
   * Return the interface implemented by the {@link IContextValue}s translated.
   *
   * @return the interface implemented by the {@link IContextValue}s translated
   */
  Class<C> getContextInterface();

  /**
   * Translate the {@link IContextValue} {@code cv} in a {@link Map} {@code map} able to represent
   * it uniquely. The content of the {@link Map} should look like <b>property=value</b>.
   *
   * @param cv Context value to translate
   * @param map Map to be filled with the representative Map values
   */
  void encode(C cv, Map<String, String> map);

  /**
   * Creates an {@link IContextValue} from a {@link Map} of {@link String} objects.
   *
   * @param map Entries to instantiate the {@link IContextValue}
   *
   * @return Instantiated {@link IContextValue}
   *
   * @throws ContextValueTranslationException if the entries cannot be translated
   */
  C decode(Map<String, String> map) throws ContextValueTranslationException;

  /**
   * Remove the properties from the translated context value to the map.
   *
   * @param map the map holding the properties.
   */
  void clear(Map<String, String> map);

  /**
   * Returns the name of the property. Should be unique and not null.
   *
   * @return name of the property
   */
  @Override
  String key();

  /**
   * Text description of the properties of {@link IContextValue}s handled by this translator.
   *
   * @return Context description
   */
  Map<String, String> getAvailableProperties();

  /**
   * Description of the properties of {@link IContextValue}s handled by this translator can be null.
   * The key of the {@link Map} have to be in the keyset of {@link #getAvailableProperties()}
   *
   * @return Context description
   */
  default Map<String, String> getAvailablePropertiesDescription() {
    // The default describes no property; implementations override it to give descriptions keyed by
    // getAvailableProperties.
    return Collections.emptyMap();
  }

  /**
   * Describe the category of the properties of {@link IContextValue}s handled by this translator
   * can be null. The key of the {@link Map} have to be in the keyset of
   * {@link #getAvailableProperties()}
   * <p>
   * If there are values with null as a category, they will appear in various AP's dictionaries
   * under "Miscellaneous" section.
   * </p>
   * <p>
   * If no values are provided, they will all appear in AP's dictionaries under Miscellaneous
   * section.
   * </p>
   * <p>
   * Property values are converted to string to be displayed in the dictionaries. Property categories
   * might end up sorted.
   *
   * @return Category descriptions
   */
  default Map<String, String> getAvailablePropertiesCategory() {
    // An empty map puts every property under the Miscellaneous section of the dictionaries.
    return Collections.emptyMap();
  }
}
