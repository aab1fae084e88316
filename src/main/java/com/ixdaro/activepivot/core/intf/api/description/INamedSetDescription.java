package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.tech.core.api.util.IClone;

import java.util.Map;

/** This interface describes a named set either defined in MDX or additionally described. */
public interface INamedSetDescription
    extends IDescription, IMdxElementDescription, IClone<INamedSetDescription> {

  /**
   * Gets the unique name of the named set.
   *
   * @return the unique name of the named set.
   */
  @Override
  String getUniqueName();

  /**
   * Sets the unique name of the named set.
   *
   * @param uniqueName the unique name of the named set.
   * @throws IllegalArgumentException if uniqueName is not accepted.
   */
  void setUniqueName(String uniqueName) throws IllegalArgumentException;

  /**
   * Gets the MDX expression of the named set.
   *
   * @return the MDX expression.
   */
  String getExpression();

  /**
   * Set the MDX expression of the named set.
   *
   * @param expression the MDX expression.
   */
  void setExpression(String expression);

  /**
   * @return the caption of this named set.
   */
  String getCaption();

  /**
   * Set the caption of this named set.
   *
   * @param caption the caption of this named set.
   */
  void setCaption(String caption);

  /**
   * Gets the description of the named set.
   *
   * @return the description of the named set.
   */
  String getDescription();

  /**
   * Set the description of the named set.
   *
   * @param description the description of the named set.
   */
  void setDescription(String description);

  /**
   * @return the folder of this named set.
   */
  String getFolder();

  /**
   * @param folder the folder of the named set.
   */
  void setFolder(String folder);

  /**
   * Returns the map of manually set properties. This is useful to store additional information
   * linked to the set, that will NOT be used by the underlying engine.
   *
   * @return the map of additionally set properties.
   */
  Map<String, String> getAdditionalProperties();

  /**
   * Sets the map of manually set properties. This is useful to store additional information linked
   * to the set, that will NOT be used by the underlying engine.
   *
   * @param additionalProperties the additional properties.
   */
  void setAdditionalProperties(Map<String, String> additionalProperties);
}
