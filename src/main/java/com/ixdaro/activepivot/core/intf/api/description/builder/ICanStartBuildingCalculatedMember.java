package com.ixdaro.activepivot.core.intf.api.description.builder;

import com.ixdaro.activepivot.core.intf.api.description.ICalculatedMemberDescription;

/**
 * Builders that can build a new Calculated Member.
 *
 * @param <ParentBuilderT> The type to return when ending this builder
 */
public interface ICanStartBuildingCalculatedMember<ParentBuilderT> {

  /**
   * Starts building a new {@link ICalculatedMemberDescription}.
   *
   * @return The {@link ICalculatedMemberDescription builder}
   */
  ICalculatedMemberDescriptionBuilder<ParentBuilderT> withCalculatedMember();

  /**
   * Start state of the {@link ICalculatedMemberDescription} builder.
   * <p>
   * Enables to set the name of the calculated member.
   *
   * @param <ParentBuilderT> The type to return when ending this builder.
   */
  interface ICalculatedMemberDescriptionBuilder<ParentBuilderT> {

    /**
     * Sets the name of the calculated member being built.
     *
     * @param name the name of the calculated member
     *
     * @return the {@link ICalculatedMemberDescription builder}
     * (dense description).
     */
    IBuilderWithUniqueName<ParentBuilderT> withName(String name);
  }

  /**
   * After-name state of the {@link ICalculatedMemberDescription} builder.
   * <p>
   * Enables to set the MDX expression of the calculated member.
   *
   * @param <ParentBuilderT> The type to return when ending this builder.
   */
  interface IBuilderWithUniqueName<ParentBuilderT> extends ICanHaveExpression<ICanBuild<ParentBuilderT>> {

  }

  /**
   * Last state of the {@link ICalculatedMemberDescription} builder. Enables to set the optional
   * properties of the calculated member.
   *
   * @param <ParentBuilderT> The type to return when ending this builder via
   * {@link #end()}.
   */
  interface ICanBuild<ParentBuilderT> extends
      ICanHaveFolder<ICanBuild<ParentBuilderT>>,
      ICanHaveCaption<ICanBuild<ParentBuilderT>> {

    /**
     * Builds the {@link ICalculatedMemberDescription} instance.
     *
     * @return a new {@link ICalculatedMemberDescription} instance.
     */
    ICalculatedMemberDescription build();

    /**
     * Ends the building of this {@link ICalculatedMemberDescription} and returns the parent
     * builder.
     *
     * @return The parent builder
     */
    ParentBuilderT end();

    /**
     * Sets the resolution order priority of this {@link ICalculatedMemberDescription} for the
     * aggregation in MDX.
     *
     * @param solveOrder the solving rank
     *
     * @return the {@link ICalculatedMemberDescription builder}
     * (dense description).
     */
    ICanBuild<ParentBuilderT> withSolveOrder(int solveOrder);

    /**
     * Sets an additional property on the member being built.
     *
     * @param key   the property identifier
     * @param value the property value
     *
     * @return the {@link ICanBuild builder} (dense description)
     */
    ICanBuild<ParentBuilderT> withAdditionalProperty(String key, String value);

    /**
     * Sets the background color of this {@link ICalculatedMemberDescription} in any visualisation of the
     * MDX hierarchy.
     *
     * @param backColor the back color in any valid HTML format
     *
     * @return the {@link ICalculatedMemberDescription builder}
     * (dense description).
     */
    ICanBuild<ParentBuilderT> withBackColor(String backColor);

    /**
     * Sets the description of this {@link ICalculatedMemberDescription} in any visualization of the MDX
     * hierarchy.
     *
     * @param description the string that should describe the member
     *
     * @return the {@link ICalculatedMemberDescription builder}
     * (dense description).
     */
    ICanBuild<ParentBuilderT> withDescription(String description);

    /**
     * Sets the font flags of this {@link ICalculatedMemberDescription} in any visualization of the MDX
     * hierarchy.
     *
     * @param fontFlags a string representing the integer flag
     *
     * @return the {@link ICalculatedMemberDescription builder}
     * (dense description).
     */
    ICanBuild<ParentBuilderT> withFontFlags(String fontFlags);

    /**
     * Sets the name of the font of this {@link ICalculatedMemberDescription} in any visualization of the
     * MDX hierarchy.
     *
     * @param fontName the name of the font
     *
     * @return the {@link ICalculatedMemberDescription builder}
     * (dense description).
     */
    ICanBuild<ParentBuilderT> withFontName(String fontName);

    /**
     * Sets the fontsize of this {@link ICalculatedMemberDescription} in any visualization of the MDX
     * hierarchy.
     *
     * @param fontSize the fontsize to use
     *
     * @return the {@link ICalculatedMemberDescription builder}
     * (dense description).
     */
    ICanBuild<ParentBuilderT> withFontSize(String fontSize);

    /**
     * Sets the foreground color of this {@link ICalculatedMemberDescription} in any visualization of
     * the MDX hierarchy.
     *
     * @param foreColor the fore color in any valid HTML format
     *
     * @return the {@link ICalculatedMemberDescription builder}
     * (dense description).
     */
    ICanBuild<ParentBuilderT> withForeColor(String foreColor);

    /**
     * Sets the format string of this {@link ICalculatedMemberDescription} in any visualization of the
     * MDX hierarchy.
     *
     * @param formatString the format string to use
     *
     * @return the {@link ICalculatedMemberDescription builder}
     * (dense description).
     */
    ICanBuild<ParentBuilderT> withFormatString(String formatString);

    /**
     * Sets the Visible property of this {@link ICalculatedMemberDescription} in any visualization of the
     * MDX hierarchy.
     *
     * @param visible the expected visibility in any visualisation of the MDX hierarchy
     *
     * @return the {@link ICalculatedMemberDescription builder}
     * (dense description).
     */
    ICanBuild<ParentBuilderT> visible(boolean visible);

    /**
     * Sets a companion for this {@link ICalculatedMemberDescription}.
     *
     * @param companion the other calculated member used
     * @return the {@link ICanBuild builder} (dense description)
     */
    ICanBuild<ParentBuilderT> withCompanion(String companion);

  }

}
