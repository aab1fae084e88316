/*
 * Builds a calculated member description step by step. Every with* method and visible(...) returns
 * a new builder that copies all sixteen constructor arguments from this one and replaces a single
 * value, so the builder it is called on keeps its final fields. build() turns the stored values
 * into a new description on each call. end() does the same and passes the result to the consumer
 * given at construction, returning the consumer's result so that chaining resumes on the parent.
 * Values that are never set stay null, except the property map, which starts empty.
 */
package com.ixdaro.activepivot.core.impl.private_.definitions.builder.impl;

import com.ixdaro.activepivot.core.impl.api.description.impl.CalculatedMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.ICalculatedMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingCalculatedMember;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingCalculatedMember.IBuilderWithUniqueName;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingCalculatedMember.ICalculatedMemberDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingCalculatedMember.ICanBuild;
import com.ixdaro.tech.core.internal.collections.ImmutableMap;
import com.ixdaro.tech.core.internal.collections.impl.Empty;

import java.util.function.Function;

/**
 * Implementation of {@link ICanStartBuildingCalculatedMember} and related sub-interfaces.
 *
 * @param <ParentT> Type of the parent object, it depends on the relevant context from the enclosing
 *                  definition.
 */
public final class ResultConsumerCalculatedMemberDescriptionBuilder<ParentT>
    implements
    ICalculatedMemberDescriptionBuilder<ParentT>, IBuilderWithUniqueName<ParentT>,
    ICanBuild<ParentT> {

  /**
   * end() applies this function to the finished member, and its return value, not the member, is
   * what end() gives back.
   */
  protected final Function<ICalculatedMemberDescription, ParentT> resultConsumer;

  protected final String name;
  protected final String expression;
  protected final String caption;
  protected final String folder;
  /**
   * Must not be null, because both withAdditionalProperty and toCalculatedMemberDescription call
   * methods on it; the one-argument constructor therefore supplies an empty map.
   */
  protected final ImmutableMap<String, String> properties;
  protected final String description;
  /**
   * Boxed so that null can mean no solve order was chosen; withSolveOrder boxes an int, so once it
   * is called the value can no longer be null.
   */
  protected final Integer solveOrder;
  protected final String backColor;
  protected final String foreColor;
  protected final String fontFlags;
  protected final String fontName;
  protected final String fontSize;
  protected final String formatString;
  /**
   * Boxed for the same reason as solveOrder: null until visible(...) is called, and true or false
   * afterwards.
   */
  protected final Boolean visible;
  protected final String companion;

  /**
   * Constructor.
   *
   * @param resultConsumer Function receiving the constructed calculated member.
   */
  public ResultConsumerCalculatedMemberDescriptionBuilder(
      final Function<ICalculatedMemberDescription, ParentT> resultConsumer) {
    // The arguments follow the full constructor's order: four nulls for name, expression, caption
    // and folder, the empty map for properties, then ten nulls from description through companion.
    this(
        resultConsumer,
        null,
        null,
        null,
        null,
        Empty.map(),
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null);
  }

  /**
   * Constructor.
   *
   * @param resultConsumer Function receiving the constructed calculated member.
   * @param name           Expression member unique identifier.
   * @param expression     MDX expression.
   * @param caption        Caption.
   * @param folder         Folder in which the measure should be displayed.
   * @param properties     Additional properties.
   * @param description    Member description.
   * @param solveOrder     Specifies in which order the calculation should happen, this is
   *                       especially determinant if the computed value is string based. Higher
   *                       solve order defines cell where the expression is defined will take
   *                       precedence over cells defined in expressions with a lower solve order.
   * @param backColor      Back color expression.
   * @param foreColor      Fore color expression.
   * @param fontFlags      Font flags expression.
   * @param fontName       Font name expression.
   * @param fontSize       Font size expression.
   * @param formatString   Format string expression.
   * @param visible        Member visibility.
   * @param companion      Companion name.
   */
  public ResultConsumerCalculatedMemberDescriptionBuilder(
      final Function<ICalculatedMemberDescription, ParentT> resultConsumer,
      final String name,
      final String expression,
      final String caption,
      final String folder,
      final ImmutableMap<String, String> properties,
      final String description,
      final Integer solveOrder,
      final String backColor,
      final String foreColor,
      final String fontFlags,
      final String fontName,
      final String fontSize,
      final String formatString,
      final Boolean visible,
      final String companion) {
    this.resultConsumer = resultConsumer;

    this.name = name;
    this.expression = expression;
    this.caption = caption;
    this.folder = folder;
    this.properties = properties;
    this.description = description;
    this.solveOrder = solveOrder;
    this.backColor = backColor;
    this.foreColor = foreColor;
    this.fontFlags = fontFlags;
    this.fontName = fontName;
    this.fontSize = fontSize;
    this.formatString = formatString;
    this.visible = visible;
    this.companion = companion;
  }

  /**
   * Called by both build() and end(), creating a fresh description every time, so two calls give
   * two distinct objects with equal values. The stored name becomes the unique name.
   */
  protected ICalculatedMemberDescription toCalculatedMemberDescription() {
    final CalculatedMemberDescription member = new CalculatedMemberDescription();
    member.setUniqueName(this.name);
    member.setExpression(this.expression);
    member.setCaption(this.caption);
    member.setFolder(this.folder);
    member.setDescription(this.description);
    // Converted with toMap() on every build, so each description gets the map that this conversion
    // returns at that moment.
    member.setAdditionalProperties(this.properties.toMap());
    // A builder that never set the solve order or visibility passes null to these two setters.
    member.setSolveOrder(this.solveOrder);
    member.setBackColorExpression(this.backColor);
    member.setForeColorExpression(this.foreColor);
    member.setFontFlagsExpression(this.fontFlags);
    member.setFontNameExpression(this.fontName);
    member.setFontSizeExpression(this.fontSize);
    member.setFormatStringExpression(this.formatString);
    member.setVisible(this.visible);
    member.setCompanion(this.companion);
    return member;
  }

  /**
   * The changed value sits in the second argument slot. Because most of these sixteen arguments
   * are Strings, a value put in the wrong slot of any copying call still compiles and silently
   * lands in another field.
   */
  @Override
  public IBuilderWithUniqueName<ParentT> withName(final String name) {
    return new ResultConsumerCalculatedMemberDescriptionBuilder<>(
        this.resultConsumer,
        name,
        this.expression,
        this.caption,
        this.folder,
        this.properties,
        this.description,
        this.solveOrder,
        this.backColor,
        this.foreColor,
        this.fontFlags,
        this.fontName,
        this.fontSize,
        this.formatString,
        this.visible,
        this.companion);
  }

  /**
   * The expression fills the third slot; name and caption on either side are also Strings, so
   * nothing but position keeps them apart.
   */
  @Override
  public ICanBuild<ParentT> withExpression(final String expression) {
    return new ResultConsumerCalculatedMemberDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        expression,
        this.caption,
        this.folder,
        this.properties,
        this.description,
        this.solveOrder,
        this.backColor,
        this.foreColor,
        this.fontFlags,
        this.fontName,
        this.fontSize,
        this.formatString,
        this.visible,
        this.companion);
  }

  /**
   * The int is boxed into the eighth slot, so from here on the built member gets a non-null solve
   * order.
   */
  @Override
  public ICanBuild<ParentT> withSolveOrder(final int order) {
    return new ResultConsumerCalculatedMemberDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.expression,
        this.caption,
        this.folder,
        this.properties,
        this.description,
        order,
        this.backColor,
        this.foreColor,
        this.fontFlags,
        this.fontName,
        this.fontSize,
        this.formatString,
        this.visible,
        this.companion);
  }

  /**
   * The property map is the sixth argument, between folder and description, and not next to the
   * display settings further along.
   */
  @Override
  public ICanBuild<ParentT> withAdditionalProperty(
      final String key,
      final String value) {
    // Only the properties slot changes, receiving the map returned by put; the other fifteen
    // arguments are copied from this builder.
    return new ResultConsumerCalculatedMemberDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.expression,
        this.caption,
        this.folder,
        this.properties.put(key, value),
        this.description,
        this.solveOrder,
        this.backColor,
        this.foreColor,
        this.fontFlags,
        this.fontName,
        this.fontSize,
        this.formatString,
        this.visible,
        this.companion);
  }

  /**
   * backColor is the ninth slot, just before foreColor in the tenth; these two and the four font
   * and format slots after them are all Strings, so their order must match the constructor
   * exactly.
   */
  @Override
  public ICanBuild<ParentT> withBackColor(final String backColor) {
    return new ResultConsumerCalculatedMemberDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.expression,
        this.caption,
        this.folder,
        this.properties,
        this.description,
        this.solveOrder,
        backColor,
        this.foreColor,
        this.fontFlags,
        this.fontName,
        this.fontSize,
        this.formatString,
        this.visible,
        this.companion);
  }

  /**
   * The description fills the seventh slot, right after the property map.
   */
  @Override
  public ICanBuild<ParentT> withDescription(final String description) {
    return new ResultConsumerCalculatedMemberDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.expression,
        this.caption,
        this.folder,
        this.properties,
        description,
        this.solveOrder,
        this.backColor,
        this.foreColor,
        this.fontFlags,
        this.fontName,
        this.fontSize,
        this.formatString,
        this.visible,
        this.companion);
  }

  /**
   * fontFlags fills the eleventh slot, ahead of fontName and fontSize.
   */
  @Override
  public ICanBuild<ParentT> withFontFlags(final String fontFlags) {
    return new ResultConsumerCalculatedMemberDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.expression,
        this.caption,
        this.folder,
        this.properties,
        this.description,
        this.solveOrder,
        this.backColor,
        this.foreColor,
        fontFlags,
        this.fontName,
        this.fontSize,
        this.formatString,
        this.visible,
        this.companion);
  }

  @Override
  public ICanBuild<ParentT> withFontName(final String fontName) {
    return new ResultConsumerCalculatedMemberDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.expression,
        this.caption,
        this.folder,
        this.properties,
        this.description,
        this.solveOrder,
        this.backColor,
        this.foreColor,
        this.fontFlags,
        fontName,
        this.fontSize,
        this.formatString,
        this.visible,
        this.companion);
  }

  /**
   * fontSize is the thirteenth slot and stays a String, so it is passed to the description without
   * any numeric check.
   */
  @Override
  public ICanBuild<ParentT> withFontSize(final String fontSize) {
    return new ResultConsumerCalculatedMemberDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.expression,
        this.caption,
        this.folder,
        this.properties,
        this.description,
        this.solveOrder,
        this.backColor,
        this.foreColor,
        this.fontFlags,
        this.fontName,
        fontSize,
        this.formatString,
        this.visible,
        this.companion);
  }

  /**
   * foreColor fills the tenth slot, directly after backColor.
   */
  @Override
  public ICanBuild<ParentT> withForeColor(final String foreColor) {
    return new ResultConsumerCalculatedMemberDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.expression,
        this.caption,
        this.folder,
        this.properties,
        this.description,
        this.solveOrder,
        this.backColor,
        foreColor,
        this.fontFlags,
        this.fontName,
        this.fontSize,
        this.formatString,
        this.visible,
        this.companion);
  }

  /**
   * formatString is the fourteenth slot, the last String before the boxed visibility flag.
   */
  @Override
  public ICanBuild<ParentT> withFormatString(final String formatString) {
    return new ResultConsumerCalculatedMemberDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.expression,
        this.caption,
        this.folder,
        this.properties,
        this.description,
        this.solveOrder,
        this.backColor,
        this.foreColor,
        this.fontFlags,
        this.fontName,
        this.fontSize,
        formatString,
        this.visible,
        this.companion);
  }

  /**
   * The boolean is boxed into the fifteenth slot, so after this call the builder passes a non-null
   * Boolean to setVisible.
   */
  @Override
  public ICanBuild<ParentT> visible(final boolean visible) {
    return new ResultConsumerCalculatedMemberDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.expression,
        this.caption,
        this.folder,
        this.properties,
        this.description,
        this.solveOrder,
        this.backColor,
        this.foreColor,
        this.fontFlags,
        this.fontName,
        this.fontSize,
        this.formatString,
        visible,
        this.companion);
  }

  /**
   * companion is the last argument, so a field added to the constructor must also be threaded
   * through this call and every other copying call.
   */
  @Override
  public ICanBuild<ParentT> withCompanion(final String companion) {
    return new ResultConsumerCalculatedMemberDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.expression,
        this.caption,
        this.folder,
        this.properties,
        this.description,
        this.solveOrder,
        this.backColor,
        this.foreColor,
        this.fontFlags,
        this.fontName,
        this.fontSize,
        this.formatString,
        this.visible,
        companion);
  }

  /**
   * The caption fills the fourth slot, between expression and folder.
   */
  @Override
  public ICanBuild<ParentT> withCaption(final String caption) {
    return new ResultConsumerCalculatedMemberDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.expression,
        caption,
        this.folder,
        this.properties,
        this.description,
        this.solveOrder,
        this.backColor,
        this.foreColor,
        this.fontFlags,
        this.fontName,
        this.fontSize,
        this.formatString,
        this.visible,
        this.companion);
  }

  /**
   * The folder fills the fifth slot and is passed to setFolder unchanged when the member is built.
   */
  @Override
  public ICanBuild<ParentT> withinFolder(final String folder) {
    return new ResultConsumerCalculatedMemberDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.expression,
        this.caption,
        folder,
        this.properties,
        this.description,
        this.solveOrder,
        this.backColor,
        this.foreColor,
        this.fontFlags,
        this.fontName,
        this.fontSize,
        this.formatString,
        this.visible,
        this.companion);
  }

  // region ICanBuild

  @Override
  public ICalculatedMemberDescription build() {
    // Returns the member without calling the consumer, so the parent chain does not resume here;
    // end() does that.
    return toCalculatedMemberDescription();
  }

  @Override
  public ParentT end() {
    // Builds a fresh member and returns whatever the consumer makes of it, which is the object the
    // caller continues chaining on.
    return this.resultConsumer.apply(toCalculatedMemberDescription());
  }

  // endregion
}
