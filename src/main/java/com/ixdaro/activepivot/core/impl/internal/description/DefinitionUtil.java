package com.ixdaro.activepivot.core.impl.internal.description;

import com.ixdaro.activepivot.core.intf.api.description.IComparatorDescription;
import com.ixdaro.activepivot.core.intf.api.description.IComparatorOrderDescription;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.registry.Registry;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Internal util class containing generic utility methods to operate on {@link
 * IComparatorDescription comparator descriptions}.
 */
public class DefinitionUtil {

  /** Private constructor. */
  private DefinitionUtil() {
    // Nothing
  }

  /**
   * Create a parametrized instance of <Tt>IComparator</tt> from field description in the Registry.
   *
   * @param comparatorDescription Description of the comparator to create
   * @return A generic Comparator, or Null if none is defined
   * @throws IxdaRoException Exception
   */
  public static IComparator<?> generateComparator(IComparatorDescription comparatorDescription)
      throws IxdaRoException {
    // A null description or a description without a plugin key yields null rather than an
    // exception, so callers must handle a null comparator.
    if (comparatorDescription != null && comparatorDescription.getPluginKey() != null) {
      final IFactoryValue<IComparator> factoryValue =
          (IFactoryValue) Registry.getExtendedPlugin(IComparator.class)
              .valueOf(comparatorDescription.getPluginKey());

      // A key that is absent from the IComparator extended plugin fails here instead of later with
      // a null pointer on create.
      if (null == factoryValue) {
        throw new IxdaRoException(
            "ERROR, the comparator with key {0} is not defined in the Registry.",
            comparatorDescription.getPluginKey());
      }

      IComparator<?> comparator = null;
      comparator = factoryValue.create();

      // then configure this comparator with the metadata provided in this
      // description
      List<IComparatorOrderDescription> orders = comparatorDescription.getOrders();
      // Without orders the freshly created comparator is returned unconfigured.
      if (null == orders) {
        return comparator;
      }
      // call the matching setter of the comparator for each order of the description
      for (final IComparatorOrderDescription order : orders) {
        // Setters are found by case-insensitive name match on "set" plus the order name, so an
        // order named "firstObjects" calls setFirstObjects. Orders with no matching public method
        // are silently ignored, and every overload with that name is invoked.
        for (final Method method : comparator.getClass().getMethods()) {
          if (method.getName().equalsIgnoreCase("set" + order.getName())) {
            try {
              method.invoke(comparator, order.getValue());
            } catch (final Exception e) {
              // Any reflection failure, including a wrong argument type or an exception thrown by
              // the setter, is wrapped so callers only see IxdaRoException.
              throw new IxdaRoException(e);
            }
          }
        }
      }
      return comparator;
    }
    return null;
  }

  /**
   * Try to optimize natural and reverse order comparators by replacing them with plugins specific
   * to the data type.
   *
   * @param comparatorDescription Comparator description
   * @param dataType Data type
   * @return an {@link IComparator optimized comparator}
   * @throws IxdaRoException Exception
   */
  public static IComparator<?> generateOptimizedComparator(
      IComparatorDescription comparatorDescription, IFieldType dataType)
      throws IxdaRoException {
    if (comparatorDescription != null && comparatorDescription.getPluginKey() != null) {

      // The key is changed on a deep copy so the caller's description keeps its original
      // "NaturalOrder" or "ReverseOrder" key.
      final IComparatorDescription newDesc = comparatorDescription.deepCopy();
      if ("NaturalOrder".equals(comparatorDescription.getPluginKey())) {
        newDesc.setPluginKey(getOptimizedNaturalOrderComparatorKey(dataType));
      } else if ("ReverseOrder".equals(comparatorDescription.getPluginKey())) {
        newDesc.setPluginKey(getOptimizedReverseOrderComparatorKey(dataType));
      }

      // Keys other than "NaturalOrder" and "ReverseOrder" pass through unchanged, and the copy is
      // still built by generateComparator.
      return generateComparator(newDesc);
    }
    return null;
  }

  /**
   * Get the optimized key to use for a reverse order between values of the given data type.
   *
   * @param dataType Data type
   * @return ReverseOrderComparatorPlugin key
   */
  protected static String getOptimizedReverseOrderComparatorKey(final IFieldType dataType) {
    switch (dataType.getContentType()) {
      case INTEGER:
        return "IntReversed";
      case LONG:
        return "LongReversed";
      case FLOAT:
        return "FloatReversed";
      case DOUBLE:
        return "DoubleReversed";
      case OBJECT:
        // Only object types implementing Comparable get the specialised key; other objects and
        // unlisted content types fall back to the generic "ReverseOrder".
        if (Comparable.class.isAssignableFrom(dataType.getDataClass())) {
          return "ComparableReversed";
        } else {
          return "ReverseOrder";
        }
      default:
        return "ReverseOrder";
    }
  }

  /**
   * Get the optimized comparator key to use for a natural order between values of the given data
   * type.
   *
   * @param dataType Data type
   * @return NaturalOrderComparatorPlugin key
   */
  protected static String getOptimizedNaturalOrderComparatorKey(final IFieldType dataType) {
    switch (dataType.getContentType()) {
      case INTEGER:
        return "INT";
      case LONG:
        return "LONG";
      case FLOAT:
        return "FLOAT";
      case DOUBLE:
        return "DOUBLE";
      case OBJECT:
        // Same rule as the reverse variant: non-Comparable objects keep the generic "NaturalOrder"
        // key. STRING only has a specialised key on the natural side.
        if (Comparable.class.isAssignableFrom(dataType.getDataClass())) {
          // Optimize Objects that implement Comparable
          return "Comparable";
        } else {
          return "NaturalOrder";
        }
      case STRING:
        return "STRING";
      default:
        return "NaturalOrder";
    }
  }
}
