/*
 * Models a post-processor measure as a plugin key plus a property set, built up in builder style
 * where each with... call returns a new instance made through the nested Factory rather than
 * changing the receiver. The constructor clones the properties, so a new instance can change its
 * own copy without touching the one it came from. validate checks the plugin key against the
 * registry, and toMeasureDescription merges the underlying measures and continuous query handler
 * keys into a further copy of the properties before wrapping them in a PostProcessorDescription.
 * The underlying measures can come either from the underlyingMeasures property or from the
 * dependency list, and the code refuses to set both.
 */
package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.api.CopperPostProcessor;
import com.ixdaro.activepivot.copper.internal.ContextUtils;
import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.private_.DataCubeHelper;
import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.core.impl.api.description.impl.PostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * {@link CopperPostProcessor} wrapping a {@link IPostProcessorDescription}.
 *
 */
public class PostProcessorCopperMeasure extends BaseTypableCopperMeasure
    implements CopperPostProcessor {

  /**
   * Logger for this {@link CopperPostProcessor}.
   */
  private static final Logger LOG = Logger.getLogger(PostProcessorCopperMeasure.class.getName());

  /**
   * Key of the plugin representing this {@link CopperPostProcessor}.
   */
  protected final String pluginKey;

  /**
   * Properties of this {@link CopperPostProcessor}.
   */
  protected final Properties properties;

  /**
   * Constructor.
   *
   * @param dependencies dependencies of the {@link CopperPostProcessor} to create.
   * @param metadata metadata of the {@link CopperPostProcessor} to create.
   * @param continuousQueryHandlerParameters parameters concerning the continuous query handlers
   *     of the new {@link CopperPostProcessor}.
   * @param pluginKey key of the plugin representing this {@link CopperPostProcessor}.
   * @param properties properties of the {@link CopperPostProcessor} to create.
   */
  public PostProcessorCopperMeasure(
      List<IInternalCopperMeasure> dependencies,
      MeasureMetadata metadata,
      ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
      String pluginKey,
      Properties properties) {
    super(dependencies, metadata, continuousQueryHandlerParameters);
    this.pluginKey = pluginKey;
    // A null argument becomes an empty set, and a non-null one is cloned so this instance owns its
    // map; withProperty relies on that when it puts into a fresh instance.
    this.properties = properties == null ? new Properties() : (Properties) properties.clone();
  }

  @Override
  public Collection<HierarchyIdentifier> getHierarchyDependencies() {
    // Reports no hierarchy dependencies at all and returns an empty immutable set.
    return Set.of();
  }

  @Override
  protected PostProcessorCopperMeasure createNewInstance(MeasureMetadata metadata) {
    return PostProcessorCopperMeasure.Factory.INSTANCE.createFrom(this, metadata);
  }

  @Override
  public BaseCopperMeasure createNewInstance(
      ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
    // Uses the Factory overload below, which keeps dependencies, metadata, plugin key and
    // properties and swaps only the handler parameters.
    return PostProcessorCopperMeasure.Factory.INSTANCE.createFrom(
        this, continuousQueryHandlerParameters);
  }

  @Override
  public PostProcessorCopperMeasure createNewInstance(
      List<IInternalCopperMeasure> newDependencies) {
    // Keeps everything but the dependency list, which is replaced by the given one.
    return PostProcessorCopperMeasure.Factory.INSTANCE.createFrom(this, newDependencies);
  }

  @Override
  public int computeType(IInternalCopperContext context) {
    // The type is read from a fully built description, so any failure in toMeasureDescription,
    // including a handler conflict, surfaces here as its wrapped runtime exception.
    return DataCubeHelper.getPostProcessorOutputType(toMeasureDescription(context));
  }

  @Override
  public void validate(IInternalCopperContext context) {
    // An unknown plugin key is a hard user error, while a missing outputType below only logs a
    // warning and lets validation pass.
    if (!Registry.getExtendedPlugin(IPostProcessor.class).isValid(pluginKey)) {
      throw new UserErrorException(
          String.format(
              "The postprocessor with type %s does not exist in the registry", pluginKey));
    }
    if (!properties.containsKey("outputType")) {
      LOG.log(
          Level.WARNING,
          "No output type specified for post-processor measure {0}. By default, output will be treated as of type Object. "
              + "To prevent type mismatch during runtime, specify output type using one of the withType(...) methods.",
          getName());
    }
  }

  @Override
  public CopperPostProcessor withType(int type) {
    // The output type can be set only once: a second withType(int) call, or one after outputType
    // was set through withProperty, throws.
    if (properties.containsKey("outputType")) {
      throw buildTypeOverrideError();
    }
    // Stores the type in its string form under outputType and goes through withProperty, so the
    // result is a new instance.
    return withProperty("outputType", Types.getTypeString(type));
  }

  @Override
  public CopperPostProcessor withType(String literalTypeString) {
    return (CopperPostProcessor) super.withType(literalTypeString);
  }

  @Override
  public CopperPostProcessor withProperty(String key, Object value) {
    // Setting underlyingMeasures as a property conflicts with measures already given through
    // withUnderlyingMeasures; with an empty dependency list the property is accepted.
    if ("underlyingMeasures".equals(key) && !dependencies.isEmpty()) {
      throw new UserErrorException(
          "Cannot define the underlying measures with a property after calling 'withUnderlyingMeasures' method");
    }
    // Copies this measure with the same metadata and a fresh dependency list; because the
    // constructor clones the properties, the put below changes only the copy.
    PostProcessorCopperMeasure newInstance =
        Factory.INSTANCE.createFromSafely(this, this.metadata);
    newInstance.properties.put(key, value);
    return newInstance;
  }

  @Override
  public CopperPostProcessor withUnderlyingMeasures(CopperMeasure... measures) {
    // This mirrors the check in withProperty, so the two ways of naming underlying measures cannot
    // be combined in either order.
    if (this.properties.containsKey("underlyingMeasures")) {
      throw new UserErrorException(
          "The underlying measures are already defined with the underlyingMeasures property");
    }
    // Each argument must be an IInternalCopperMeasure, or the cast throws ClassCastException. The
    // list replaces the current dependencies rather than adding to them.
    final List<IInternalCopperMeasure> underlyingMeasures =
        Arrays.stream(measures).map(IInternalCopperMeasure.class::cast).collect(Collectors.toList());
    return Factory.INSTANCE.create(
        underlyingMeasures,
        this.metadata,
        this.continuousQueryHandlerParameters,
        this.pluginKey,
        this.properties);
  }

  @Override
  public CopperPostProcessor withUnderlyingMeasures(String... measureNames) {
    // Each name is wrapped as a NamedMeasure and passed to the overload above, so the same
    // property conflict check applies.
    CopperMeasure[] measures =
        Arrays.stream(measureNames).map(NamedMeasure::new).toArray(CopperMeasure[]::new);
    return withUnderlyingMeasures(measures);
  }

  @Override
  public CopperPostProcessor withContinuousQueryHandlers(String... handlers) {
    // Keeps the current keepDefaultHandlers flag but replaces the additional handlers with the
    // given names. The HashSet drops duplicates, and an empty call yields an empty set.
    return Factory.INSTANCE.create(
        this.dependencies,
        this.metadata,
        new ContinuousQueryHandlerParameters(
            this.continuousQueryHandlerParameters.keepDefaultHandlers(),
            new HashSet<>(Arrays.asList(handlers))),
        this.pluginKey,
        this.properties);
  }

  @Override
  public CopperPostProcessor withInheritedContinuousQueryHandlers() {
    // Forces default handlers to be kept and carries the existing additional handlers over
    // unchanged.
    return Factory.INSTANCE.create(
        this.dependencies,
        this.metadata,
        new ContinuousQueryHandlerParameters(
            true, this.continuousQueryHandlerParameters.additionalContinuousQueryHandlers()),
        this.pluginKey,
        this.properties);
  }

  @Override
  public boolean needsDataCube() {
    return false;
  }

  @Override
  public IPostProcessorDescription toMeasureDescription(IInternalCopperContext context) {
    try {
      // The codec works on a clone, so building a description never writes the merged keys back
      // into this measure's properties.
      final PropertiesCodec codec = new PropertiesCodec((Properties) properties.clone());
      // When the properties hold no handler keys, both the underlying measure names and the
      // handler keys come from the codec that initializePropertiesCodec builds for this context.
      if (codec.readContinuousQueryHandlerKeys().isEmpty()) {
        // Not yet defined, initialize from underlying measures
        final PropertiesCodec codecFromUnderlying = initializePropertiesCodec(context);
        codec.writeUnderlyingMeasures(codecFromUnderlying.readUnderlyingMeasureNames());
        codec.addContinuousQueryHandlerKeys(codecFromUnderlying.readContinuousQueryHandlerKeys());
        // Continuous query handler identifiers defined.
      } else {
        // Handler keys are already in the properties here, so any handler setting also made
        // through the with... methods (kept defaults or extra handlers) counts as a second
        // definition and is refused.
        if (continuousQueryHandlerParameters.keepDefaultHandlers()
            || !continuousQueryHandlerParameters.additionalContinuousQueryHandlers().isEmpty()) {
          throw new UserErrorException(
              "The continuous query handlers used by measure "
                  + this.getName()
                  + " were defined by several different ways. It is advised to only use the"
                  + " withContinuousQueryHandlers(boolean, String...) method.");
        }
        // In this branch the underlying measure names come from the dependencies, resolved to
        // names through the context.
        codec.writeUnderlyingMeasures(ContextUtils.getMeasureNames(dependencies, context));
      }
      return new PostProcessorDescription(
          context.getMeasureName(this), pluginKey, codec.getTarget());
    } catch (final Exception e) {
      // Every failure in the try is rewrapped, including the UserErrorException thrown above. The
      // message uses the context's measure name only when the user set a name, and otherwise falls
      // back to defaultName.
      if (getMetadata().isUserSpecified(MeasureMetadata.UserSpecific.NAME)) {
        throw new IxdaRoRuntimeException(
            "Issue while generating the description of " + context.getMeasureName(this), e);
      }
      throw new IxdaRoRuntimeException(
          "Issue while generating the description of the measure with temporary name: "
              + this.defaultName,
          e);
    }
  }

  /**
   * Factory creating {@link PostProcessorCopperMeasure} instances.
   */
  public static class Factory
      extends BaseCopperMeasure.BaseCopperMeasureFactory<PostProcessorCopperMeasure> {

    /**
     * Unique instance.
     */
    public static final Factory INSTANCE = new Factory();

    /**
     * Creates a {@link PostProcessorCopperMeasure}.
     *
     * @param dependencies dependencies of the {@link CopperPostProcessor} to create.
     * @param metadata metadata of the {@link CopperPostProcessor} to create.
     * @param continuousQueryHandlerParameters parameters concerning the continuous query handlers
     *     of the new {@link CopperPostProcessor}.
     * @param pluginKey key of the plugin representing this {@link CopperPostProcessor}.
     * @param properties properties of the {@link CopperPostProcessor} to create.
     *
     * @return created {@link PostProcessorCopperMeasure}.
     */
    public PostProcessorCopperMeasure create(
        List<IInternalCopperMeasure> dependencies,
        MeasureMetadata metadata,
        ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
        String pluginKey,
        Properties properties) {
      // Every instance made by this factory passes through bootstrap before being returned.
      return bootstrap(
          new PostProcessorCopperMeasure(
              dependencies, metadata, continuousQueryHandlerParameters, pluginKey, properties));
    }

    @Override
    public PostProcessorCopperMeasure createFrom(
        PostProcessorCopperMeasure measure, List<IInternalCopperMeasure> dependencies) {
      // Same measure with a different dependency list; the constructor clones the shared
      // properties again.
      return create(
          dependencies,
          measure.metadata,
          measure.continuousQueryHandlerParameters,
          measure.pluginKey,
          measure.properties);
    }

    @Override
    public PostProcessorCopperMeasure createFrom(
        PostProcessorCopperMeasure measure,
        ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
      // Same measure with different handler parameters; the dependency list object itself is
      // reused.
      return create(
          measure.dependencies,
          measure.metadata,
          continuousQueryHandlerParameters,
          measure.pluginKey,
          measure.properties);
    }

    @Override
    public String createDefaultName(PostProcessorCopperMeasure postProcessorCopperMeasure) {
      // A post-processor with no user-given name is named after its plugin key.
      return postProcessorCopperMeasure.pluginKey;
    }

    @Override
    public PostProcessorCopperMeasure createFromSafely(
        PostProcessorCopperMeasure postProcessorCopperMeasure, MeasureMetadata metadata) {
      // Unlike the createFrom overloads, this copies the dependency list into a new ArrayList, so
      // the new instance does not share the list object with the original.
      return create(
          new ArrayList<>(postProcessorCopperMeasure.dependencies),
          metadata,
          postProcessorCopperMeasure.continuousQueryHandlerParameters,
          postProcessorCopperMeasure.pluginKey,
          postProcessorCopperMeasure.properties);
    }
  }
}
