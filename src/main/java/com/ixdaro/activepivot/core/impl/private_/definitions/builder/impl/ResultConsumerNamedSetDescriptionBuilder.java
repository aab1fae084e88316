package com.ixdaro.activepivot.core.impl.private_.definitions.builder.impl;

import com.ixdaro.activepivot.core.impl.api.description.impl.NamedSetDescription;
import com.ixdaro.activepivot.core.intf.api.description.INamedSetDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingNamedSetDescription;
import com.ixdaro.tech.core.internal.collections.ImmutableMap;
import com.ixdaro.tech.core.internal.collections.impl.Empty;

import java.util.function.Function;

/**
 * The named set description builder ending with a consumer.
 *
 * @param <ParentT> the type of description from which the named set description
 * builder has been started
 * @see ICanStartBuildingNamedSetDescription
 * @see ICanStartBuildingNamedSetDescription.INamedSetDescriptionBuilder
 */
public final class ResultConsumerNamedSetDescriptionBuilder<ParentT>
    implements ICanStartBuildingNamedSetDescription.INamedSetDescriptionBuilder<ParentT>,
    ICanStartBuildingNamedSetDescription.IBuilderWithUniqueName<ParentT>,
    ICanStartBuildingNamedSetDescription.ICanBuild<ParentT> {

  /**
   * Consumer to which the described named set is passed.
   */
  protected final Function<INamedSetDescription, ParentT> resultConsumer;
  /**
   * Unique name of the named set.
   */
  protected final String name;
  /**
   * Expression of the named set.
   */
  protected final String expression;
  /**
   * Display name of the named set.
   */
  protected final String caption;
  /**
   * Display folder of the named set.
   */
  protected final String folder;
  /**
   * Additional properties of the named set.
   */
  protected final ImmutableMap<String, String> properties;
  /**
   * Textual description of the named set.
   */
  protected final String description;

  /**
   * Constructor.
   *
   * @param resultConsumer consumer to which the described named set is passed
   */
  public ResultConsumerNamedSetDescriptionBuilder(
      final Function<INamedSetDescription, ParentT> resultConsumer) {
    // Properties start as an empty map instead of null, because toNamedSetDescription calls toMap
    // on them without a null check.
    this(resultConsumer, null, null, null, null, Empty.map(), null);
  }

  /**
   * Constructor.
   *
   * @param resultConsumer consumer to which the described named set is passed
   * @param name unique name of the named set
   * @param expression expression of the named set
   * @param caption display name of the named set
   * @param folder display folder of the named set
   * @param properties additional properties of the named set
   * @param description description of the named set
   */
  public ResultConsumerNamedSetDescriptionBuilder(
      final Function<INamedSetDescription, ParentT> resultConsumer,
      final String name,
      final String expression,
      final String caption,
      final String folder,
      final ImmutableMap<String, String> properties,
      final String description) {
    // Like the KPI builder, this class is immutable; each with method returns a new builder and
    // leaves this one unchanged.
    super();
    this.resultConsumer = resultConsumer;
    this.name = name;
    this.expression = expression;
    this.caption = caption;
    this.folder = folder;
    this.properties = properties;
    this.description = description;
  }

  /**
   * Creates a named set description from the fields of the builder.
   *
   * @return the named set description with the fields of the builder.
   */
  protected INamedSetDescription toNamedSetDescription() {
    final NamedSetDescription namedSet = new NamedSetDescription();
    // Name and expression are always set, null included; caption, folder and description are
    // copied only when present.
    namedSet.setUniqueName(this.name);
    namedSet.setExpression(this.expression);
    if (this.caption != null) {
      namedSet.setCaption(this.caption);
    }
    if (this.folder != null) {
      namedSet.setFolder(this.folder);
    }
    if (this.description != null) {
      namedSet.setDescription(this.description);
    }
    // Converts the immutable map on every build, so each description gets the map toMap returns at
    // that moment.
    namedSet.setAdditionalProperties(this.properties.toMap());
    return namedSet;
  }

  @Override
  public ICanStartBuildingNamedSetDescription.IBuilderWithUniqueName<ParentT> withName(
      final String name) {
    return new ResultConsumerNamedSetDescriptionBuilder<>(
        this.resultConsumer,
        name,
        this.expression,
        this.caption,
        this.folder,
        this.properties,
        this.description);
  }

  @Override
  public ICanStartBuildingNamedSetDescription.ICanBuild<ParentT> withExpression(
      final String expression) {
    return new ResultConsumerNamedSetDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        expression,
        this.caption,
        this.folder,
        this.properties,
        this.description);
  }

  @Override
  public ICanStartBuildingNamedSetDescription.ICanBuild<ParentT> withAdditionalProperty(
      final String key,
      final String value) {
    // put on the ImmutableMap returns a new map, so earlier builders keep their properties; adding
    // a key that exists again gives it the latest value.
    return new ResultConsumerNamedSetDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.expression,
        this.caption,
        this.folder,
        this.properties.put(key, value),
        this.description);
  }

  @Override
  public ICanStartBuildingNamedSetDescription.ICanBuild<ParentT> withDescription(
      final String description) {
    return new ResultConsumerNamedSetDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.expression,
        this.caption,
        this.folder,
        this.properties,
        description);
  }

  @Override
  public ICanStartBuildingNamedSetDescription.ICanBuild<ParentT> withCaption(final String caption) {
    return new ResultConsumerNamedSetDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.expression,
        caption,
        this.folder,
        this.properties,
        this.description);
  }

  @Override
  public ICanStartBuildingNamedSetDescription.ICanBuild<ParentT> withinFolder(final String folder) {
    return new ResultConsumerNamedSetDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.expression,
        this.caption,
        folder,
        this.properties,
        this.description);
  }

  @Override
  public INamedSetDescription build() {
    return toNamedSetDescription();
  }

  @Override
  public ParentT end() {
    // Builds a fresh description and returns the consumer's result, which lets the chain continue
    // on the parent.
    return this.resultConsumer.apply(toNamedSetDescription());
  }

}
