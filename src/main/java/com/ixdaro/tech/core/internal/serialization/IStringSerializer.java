package com.ixdaro.tech.core.internal.serialization;

import com.ixdaro.tech.core.api.exceptions.SerializerException;
import com.ixdaro.tech.core.api.registry.IPluginValue;

/**
 * Interface defining the serialization of an object to a string.
 */
public interface IStringSerializer extends IPluginValue {

  /**
   * Converts the given object into a string.
   *
   * @param object The object to convert.
   * @return The serialized representation of the object.
   * @throws SerializerException when failing to serialize the object.
   */
  String serialize(Object object) throws SerializerException;
}
