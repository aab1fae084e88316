package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.tech.core.api.util.IClone;

import java.util.Map;

/**
 * Calculated Member description.
 *
 */
public interface ICalculatedMemberDescription
    extends IClone<ICalculatedMemberDescription>, IDescription, IMdxElementDescription {

  /**
   * Set the unique name of this element.
   *
   * See {@link #getUniqueName()}. <br>
   * Let the parameter to {@code null} to get the name by default.
   *
   * <p>The default unique name is
   *
   * <pre>[Measures].[MY_CALCULATED_MEASURE]</pre>
   *
   * , with {@code MY_CALCULATED_MEASURE} as name.
   *
   * @param uniqueName the unique name for referencing the measure in the schema
   * @throws IllegalArgumentException if uniqueName is invalid
   */
  void setUniqueName(final String uniqueName) throws IllegalArgumentException;

  /**
   * Returns the MDX definition of this element.
   *
   * @return the definition
   */
  String getExpression();

  /**
   * Sets the MDX definition of this element.
   *
   * <p>Special cases:
   *
   * <p>Default member:
   *
   * <pre>[Dimension].[Hierarchy].DefaultMember</pre>
   *
   * <p>All members of a hierarchy:
   *
   * <pre>[Dimension].[Hierarchy].AllMembers</pre>
   *
   * <p>The name of value of a {@link IContextValue} can be used as a literal. The expression:
   * <b>$cubeIndex</b> is the same as to searching the context value with id
   * <i>cubeIndex</i>
   *
   * @param expression the MDX expression
   * @throws IllegalArgumentException if the expression can't be parsed
   */
  void setExpression(final String expression) throws IllegalArgumentException;

  /**
   * Returns the expression determining the color or the measure.
   *
   * @return backColorExpression
   */
  String getBackColorExpression();

  /**
   * Sets the expression determining the color or the measure.
   *
   * @param backColorExpression the backColorExpression to set
   */
  void setBackColorExpression(final String backColorExpression);

  /**
   * Returns the caption for the element.
   *
   * @return caption the name you should give to the calculated measure
   */
  String getCaption();

  /**
   * Sets the caption for the element.
   *
   * @param caption the caption to set
   */
  void setCaption(final String caption);

  /**
   * Returns the measure description.
   *
   * @return the description
   */
  String getDescription();

  /**
   * Sets the description for the measure.
   *
   * @param description the description to set
   */
  void setDescription(final String description);

  /**
   * Returns the expression to determine the font flags of the measure.
   *
   * @return fontFlagsExpression
   */
  String getFontFlagsExpression();

  /**
   * Sets the expression to determine the font flags.
   *
   * @param fontFlagsExpression the fontFlagsExpression to set
   */
  void setFontFlagsExpression(final String fontFlagsExpression);

  /**
   * Returns the expression to determine the font name.
   *
   * @return fontNameExpression
   */
  String getFontNameExpression();

  /**
   * Sets the expression to determine the font name.
   *
   * @param fontNameExpression the fontNameExpression to set
   */
  void setFontNameExpression(final String fontNameExpression);

  /**
   * Returns the expression to determine the font size.
   *
   * @return fontSizeExpression
   */
  String getFontSizeExpression();

  /**
   * Sets the expression to determine the font size.
   *
   * @param fontSizeExpression the fontSizeExpression to set
   */
  void setFontSizeExpression(final String fontSizeExpression);

  /**
   * Returns the expression determining the color or the measure.
   *
   * @return foreColorExpression
   */
  String getForeColorExpression();

  /**
   * Sets the expression determining the color or the measure.
   *
   * @param foreColorExpression the foreColorExpression to set
   */
  void setForeColorExpression(final String foreColorExpression);

  /**
   * Expression giving the format string of the calculated member.
   */
  String getFormatStringExpression();

  /**
   * Replaces the format string expression, whether or not one was set before.
   */
  void setFormatStringExpression(final String formatStringExpression);

  /**
   * Returns the order in which the aggregation will operate.
   *
   * @return the order
   */
  Integer getSolveOrder();

  /**
   * Sets the order in which the aggregation will operate.
   *
   * @param solveOrder the solveOrder to set
   */
  void setSolveOrder(final Integer solveOrder);

  /**
   * Returns true if {@link MeasureVisibility#VISIBLE}, false if {@link MeasureVisibility#HIDDEN}
   *
   * @return true by default
   */
  Boolean isVisible();

  /**
   * Sets the visibility.
   *
   * @param visible the visibility to set
   */
  void setVisible(final Boolean visible);

  /**
   * Returns the companion.
   *
   * @return companion
   */
  String getCompanion();

  /**
   * Sets the companion.
   *
   * @param companion the companion to set
   */
  void setCompanion(final String companion);

  /**
   * Returns the folder.
   *
   * @return folder
   */
  String getFolder();

  /**
   * Sets the folder.
   *
   * @param folder the folder to set
   */
  void setFolder(final String folder);

  /**
   * Returns the additional properties externally managed that can be used to perform further
   * processing on results
   *
   * @return additionalProperties
   */
  Map<String, String> getAdditionalProperties();

  /**
   * Sets additional MDX properties needed to configure the measure
   *
   * @param properties
   */
  void setAdditionalProperties(final Map<String, String> properties);
}
