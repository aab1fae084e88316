package com.ixdaro.activepivot.copper.internal;

import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.private_.IdentityMeasureNameProvider;
import com.ixdaro.activepivot.copper.private_.MeasureOptimizer;
import com.ixdaro.activepivot.copper.private_.measure.NamedMeasure;
import com.ixdaro.activepivot.copper.private_.measure.NativeCopperMeasure;
import com.ixdaro.activepivot.core.impl.api.description.impl.DescriptionUtil;
import com.ixdaro.activepivot.core.impl.internal.copper.measure.CopperNode;
import com.ixdaro.activepivot.core.impl.internal.copper.measure.CopperTree;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasuresUtil;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.IMeasurePublisher;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata.UserSpecific;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.internal.tree.AUndirectedTreeVisitorWithoutContext;
import com.ixdaro.tech.core.internal.tree.UndirectedTreeUtils;
import com.ixdaro.tech.core.internal.util.ClassUtil;
import com.ixdaro.tech.core.internal.util.CollectionUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import lombok.SneakyThrows;

/**
 * Utility class to publish measures that have been declared in a {@link CopperContext}.
 *
 * This class mainly ensures that measures are not published twice and that priorly existing
 * measures are not overridden by new ones.
 *
 * To publish a measure, use the provided {@link #publish(IInternalCopperMeasure)} method instead of
 * {@link IMeasureBuilder#publish() the one} in {@link IInternalCopperMeasure}.
 */
public class MeasurePublisher implements IMeasurePublisher {

  /** Logger. */
  private static final Logger LOGGER = Logger.getLogger(MeasurePublisher.class.getName());

  /** The optimizer applied to measures before they are published. */
  protected final MeasureOptimizer measureOptimizer;
  /** {@link IdentityMeasureNameProvider Name provider} for copper measures. */
  protected final IdentityMeasureNameProvider identityMeasureNameProvider;

  /** The descriptions of the measures published through this publisher, indexed by measure. */
  private final Map<IInternalCopperMeasure, IMeasureMemberDescription> descriptionsByMeasure =
      new HashMap<>();

  /** The descriptions of the measures published via this publisher, indexed by measure name. */
  private final Map<String, IMeasureMemberDescription> descriptionsByName = new HashMap<>();

  /** The measures published via this publisher, indexed by measure name. */
  private final Map<String, IInternalCopperMeasure> measureByName = new HashMap<>();

  /** The descriptions of the measures already published in the cube. */
  private final Map<String, IMeasureMemberDescription> cubeMeasuresByName;

  /** The context. */
  private final IInternalCopperContext context;

  /** Contains every measure and the corresponding type. */
  private final Map<IInternalCopperMeasure, Integer> measureTypes = new HashMap<>();

  /**
   * Constructor.
   *
   * @param pivotDescription The description of the cube.
   * @param context The context.
   * @param applicationId The id of the application where the measures are defined.
   */
  public MeasurePublisher(
      IActivePivotDescription pivotDescription,
      IInternalCopperContext context,
      String applicationId) {
    this.identityMeasureNameProvider = new IdentityMeasureNameProvider(pivotDescription, applicationId);
    // Collectors.toMap throws IllegalStateException if two cube measures share a name, so names in
    // the cube description must be unique here.
    this.cubeMeasuresByName = MeasuresUtil.retrieveMeasuresFromCubeDescription(pivotDescription)
        .collect(
            Collectors.toMap(IMeasureMemberDescription::getName, Function.identity()));
    this.context = context;
    this.measureOptimizer = new MeasureOptimizer(context);
  }

  /**
   * Retrieves a cube measure by name (by looking into aggregate providers, native aggregates...)
   *
   * @param measureName the measure identifier
   * @return the measure if it exists, <code>null</code> otherwise
   */
  @Override
  public IMeasureMemberDescription getCubeMeasureDescription(String measureName) {
    return this.cubeMeasuresByName.get(measureName);
  }

  /**
   * Gets the measure name provider used by this publisher.
   *
   * @return the measure name provider
   */
  @Override
  public Function<IInternalCopperMeasure, String> getMeasureNameProvider() {
    return identityMeasureNameProvider;
  }

  /**
   * Gets the measures published using this publisher.
   *
   * @return the measures to publish.
   */
  @Override
  public Set<IMeasureMemberDescription> getMeasuresToPublish() {
    // A copy is returned so callers cannot change the internal map, and shared descriptions appear
    // only once.
    return new HashSet<>(descriptionsByMeasure.values());
  }

  /**
   * Gets the instance of the measure corresponding the given named measure.
   *
   * @param namedMeasure the measure whose name was specified by the user
   * @return the measure corresponding to this name
   */
  @Override
  public IInternalCopperMeasure getOriginalMeasureInstance(IInternalCopperMeasure namedMeasure) {
    final String measureName = namedMeasure.getName();
    final IInternalCopperMeasure instance = measureByName.get(measureName);
    if (instance == null) {
      // These two native measures are never stored in measureByName, so they are resolved by name
      // here.
      if (measureName.equals("contributors.COUNT")) {
        return NativeCopperMeasure.COUNT_INSTANCE;
      }
      if (measureName.equals("update.TIMESTAMP")) {
        return NativeCopperMeasure.TIMESTAMP_INSTANCE;
      }
    }
    //noinspection ReturnOfNull
    return instance;
  }

  /**
   * Cleanly drop the cube {@link IMeasureMemberDescription description} of a copper measure that
   * will conflict with the one to publish.
   *
   * @param measure measure to publish.
   */
  private void handleConflictWithCube(IInternalCopperMeasure measure) {
    LOGGER.fine(() -> String.format("Updating %s measure", measure.getName()));
    cubeMeasuresByName.remove(measure.getName());
  }

  /**
   * Publishes the {@link IMeasureMemberDescription description} of the given measure either by
   * adding it or by updating the visibility of the corresponding existing measure.
   *
   * <p>It is created only if:
   *
   * <ul>
   *   <li>It is not already published. If this method is called twice with the same measure object,
   *       the second call is just ignored. However, if the measures are {@link
   *       IInternalCopperMeasure#equals(Object)} but are not the same object, we will try to find
   *       the corresponding description.
   *   <li>It is completely hidden and there already exist a measure with the same name.
   * </ul>
   *
   * @param measure The measure to publish.
   * @param canBeHidden Whether the measure is allowed to be hidden.
   * @throws UserErrorException if the name of the measure is enforced and it conflicts with the
   * name of an existing measure.
   */
  @SneakyThrows
  protected void publishDescription(final IInternalCopperMeasure measure, final boolean canBeHidden) {

    if (isAlreadyPublished(measure)) {
      return;
    }
    // A NamedMeasure is never published itself, so no description is built or stored for it.
    if (measure instanceof NamedMeasure) {
      return;
    }
    final IMeasureMemberDescription descriptionFromMeasure =
        measure.toMeasureDescription(context);

    // Metadata is applied first, so comparisons against existing descriptions include folder,
    // group, formatter and visibility.
    addPublicationMetadata(measure, descriptionFromMeasure, measure.getMetadata());
    // Visibility must be settled before the description comparisons below, since they use it.
    ensureVisibility(canBeHidden, measure, descriptionFromMeasure);

    // The cube entry with this name is removed before the checks below, so the new description
    // replaces it instead of conflicting with it.
    handleConflictWithCube(measure);
    // A user-defined name must map to one description: an equal description is reused, one
    // differing only by visibility is merged as visible, anything else is a user error.
    if (shouldMeasureNameBeUnique(measure)) {
      final String userName = measure.getName();
      final IMeasureMemberDescription descriptionFromName = descriptionsByName.get(userName);
      if (descriptionFromName == null) {
        this.memoized(measure, userName, descriptionFromMeasure);
      } else if (!descriptionFromMeasure.equals(descriptionFromName)) {
        // The clones let the two descriptions be compared with visibility ignored, without
        // changing either original.
        final IMeasureMemberDescription visibleDescriptionFromMeasure =
            descriptionFromMeasure.clone().setVisible(true);
        final IMeasureMemberDescription visibleDescriptionFromName =
            descriptionFromName.clone().setVisible(true);
        if (visibleDescriptionFromMeasure.equals(visibleDescriptionFromName)) {
          // The stored description is made visible, so a hidden generated measure that is later
          // published under the same name becomes visible.
          descriptionFromName.setVisible(true);
          this.memoized(measure, userName, descriptionFromName);
        } else {
          logDependencyTree(measure, "Dependency tree of the measure being published");
          final IInternalCopperMeasure existingMeasure = measureByName.get(userName);
          if (existingMeasure != null) {
            logDependencyTree(existingMeasure, "Dependency tree of the already existing measure");
          } else {
            LOGGER.warning(
                () -> "Description of the already existing measure: "
                    + descriptionFromName.toString());
          }
          throw new UserErrorException(
              "A measure named '"
                  + descriptionFromName.getName()
                  + "' has already been published: "
                  + descriptionFromName
                  + ". The following measure cannot be published with the same name: "
                  + descriptionFromMeasure);
        }
      }
    } else {
      // Check if there is already a published measure with the same description (which matches
      // regardless of the measure name)
      final IMeasureMemberDescription clone =
          descriptionFromMeasure.clone();
      // Cube measures are scanned together with measures already published here, so a
      // generated-name measure reuses any existing equal definition rather than adding a
      // duplicate.
      final Iterator<IMeasureMemberDescription> mergedDescriptions =
          CollectionUtil.merge(
              this.cubeMeasuresByName.values().iterator(), descriptionsByName.values().iterator());
      while (mergedDescriptions.hasNext()) {
        final IMeasureMemberDescription description = mergedDescriptions.next();
        clone.setName(description.getName());
        clone.setVisible(description.isVisible());
        if (clone.equals(description)) {
          if (!description.isVisible()
              && measure
              .getMetadata()
              .isUserSpecified(UserSpecific.VISIBLE)) {
            // If the generated name of a measure to be published already exists and its visibility
            // is set to false, then we publish it with the visibility set by the user. This is for
            // instance the case of intermediate calculations that are explicitly published with
            // a user defined name.
            description.setVisible(measure.getMetadata().isVisible());
          }
          // The measure is stored under the existing name, so the name provider resolves later
          // references to that existing measure.
          this.memoized(measure, description.getName(), description);
          return;
        }
      }
      // No equal description was found, so the generated name and description are kept as they
      // are.
      this.memoized(measure, descriptionFromMeasure.getName(), descriptionFromMeasure);
    }
  }

  /**
   * Logs the exploded measure dependency tree, rooted in this measure.
   *
   * @param measure The measure to publish.
   * @param message Message to print before the tree is printed.
   */
  private void logDependencyTree(
      final IInternalCopperMeasure measure, final String message) {
    final StringBuilder sb = new StringBuilder();
    sb.append(message).append(System.lineSeparator());
    UndirectedTreeUtils.print(
        sb,
        new CopperTree(measure),
        node -> this.context.getMeasureName(node.getMeasure()));
    LOGGER.warning(() -> sb.toString());
  }

  /**
   * Stores the fact that a measure has been published.
   *
   * @param measure The measure.
   * @param name The name of the measure.
   * @param description The description of the measure.
   */
  private void memoized(
      final IInternalCopperMeasure measure,
      final String name,
      final IMeasureMemberDescription description) {
    // All four structures are updated together so lookups by measure, by name and through the name
    // provider agree.
    this.descriptionsByMeasure.put(measure, description);
    this.descriptionsByName.put(name, description);
    this.measureByName.put(name, measure);
    this.identityMeasureNameProvider.updateCache(measure, name);
  }

  /**
   * Adds information about user metadata related to the measure.
   *
   * @param measure The measure to publish.
   * @param measureDescriptionWithoutMetadata The description of the measure that has been declared
   * without metadata.
   * @param publicationMetadata The metadata to apply to the publication.
   */
  public void addPublicationMetadata(
      final IInternalCopperMeasure measure,
      final IMeasureMemberDescription measureDescriptionWithoutMetadata,
      final MeasureMetadata publicationMetadata) {

    if (publicationMetadata.getFolder() != null) {
      measureDescriptionWithoutMetadata.setFolder(publicationMetadata.getFolder());
    }

    if (publicationMetadata.getMeasureGroup() != null) {
      measureDescriptionWithoutMetadata.setGroup(publicationMetadata.getMeasureGroup());
    }

    if (publicationMetadata.getFormatter() != null) {
      measureDescriptionWithoutMetadata.setFormatter(publicationMetadata.getFormatter());
    }

    if (publicationMetadata.isUserSpecified(UserSpecific.DESCRIPTION)) {
      DescriptionUtil.setDescription(
          measureDescriptionWithoutMetadata, publicationMetadata.getDescription());
    }

    if (publicationMetadata.isUserSpecified(UserSpecific.XMLA_AGGREGATOR)) {
      DescriptionUtil.setXmlaAggregator(
          measureDescriptionWithoutMetadata, publicationMetadata.getXmlaAggregator());
    }

    // Set the output type of the post-processor from the computed measure type
    if (measureDescriptionWithoutMetadata instanceof IPostProcessorDescription) {
      final IPostProcessorDescription ppDesc =
          ClassUtil.cast(measureDescriptionWithoutMetadata);
      final int type = context.getMeasureType(measure);
      // pp output must be nullable
      final int outputType = Types.setNullable(type);
      final String outputTypeString = Types.getTypeString(outputType);
      ppDesc.getProperties().setProperty("outputType", outputTypeString);
    }
    // User visibility is applied last so it wins over visibility set on the generated description.
    if (publicationMetadata.isUserSpecified(UserSpecific.VISIBLE)) {
      measureDescriptionWithoutMetadata.setVisible(publicationMetadata.isVisible());
    }
  }

  /**
   * Effectively publishes a {@link IInternalCopperMeasure} and the {@link
   * IMeasureMemberDescription} of all of its dependencies, which have not already been published.
   *
   * <p>Any further attempt to publish a {@link IMeasureBuilder#isEqualTo(IInternalCopperMeasure)
   * equal} measure may result in a user error if some metadata are inconsistent.
   *
   * @param measureToPublish The measure to publish.
   */
  @Override
  public void publish(final IInternalCopperMeasure measureToPublish) {
    // Dependencies are published first and may be hidden, so the root can refer to them by their
    // final names; the root is published with hideMeasure false.
    for (final IInternalCopperMeasure toPublish : this.extractMeasuresToPublish(measureToPublish)) {
      this.optimizeAndPublish(toPublish, true);
    }
    this.optimizeAndPublish(measureToPublish, false);
  }

  /**
   * Optimizes a measure and publishes its reduced tree. If the measure name is left unspecified,
   * then its hiddenness is enforced.
   *
   * @param measure The measure to optimize and publish.
   * @param hideMeasure Whether the measure should be hidden.
   */
  protected void optimizeAndPublish(
      final IInternalCopperMeasure measure, final boolean hideMeasure) {
    final CopperTree tree = this.measureOptimizer.optimize(measure);
    this.publishRecursively(tree, hideMeasure);
  }

  /**
   * Drops measures which have already been published or are native. Then finds relevant measures
   * and publishes them.
   *
   * @param measureTree The tree of measures to reduce and publish.
   * @param hideMeasure Whether the root measure of the tree should be hidden.
   */
  protected void publishRecursively(
      final CopperTree measureTree, final boolean hideMeasure) {

    // The walk starts at the leaves, so each dependency's description and name are stored before
    // its parents are processed.
    UndirectedTreeUtils.walkFromLeaves(
        measureTree,
        new AUndirectedTreeVisitorWithoutContext<CopperNode>() {

          @Override
          protected boolean visit(final CopperNode node) {

            final IInternalCopperMeasure nodeValue = node.getMeasure();
            final boolean isNotRoot = node.getParent() != null;

            // Non-root nodes that must be published separately are skipped here, because
            // extractMeasuresToPublish handles them.
            if (isNotRoot && ContextUtils.shouldBePublished(nodeValue)) {
              return true;
            }
            nodeValue.validate(MeasurePublisher.this.context);
            // Only the root of a tree published with hideMeasure false must stay visible; every
            // inner node may be hidden.
            final boolean canBeHidden = hideMeasure || isNotRoot;
            MeasurePublisher.this.publishDescription(nodeValue, canBeHidden);

            return true;
          }
        });
  }

  /**
   * Checks if the given measure is already published.
   *
   * @param measure The measure to be checked.
   * @return <code>true</code> if the measure has already been published, <code>false</code>
   * otherwise.
   */
  protected boolean isAlreadyPublished(final IInternalCopperMeasure measure) {
    // The native count and timestamp measures belong to the cube and are never published through
    // here.
    return measure == NativeCopperMeasure.COUNT_INSTANCE
        || measure == NativeCopperMeasure.TIMESTAMP_INSTANCE
        || this.descriptionsByMeasure.containsKey(measure);
  }

  /**
   * Ensures that the generated measure is visible if it is allowed by its name provided.
   *
   * @param canBeHidden Whether the measure is allowed to be hidden.
   * @param measure The measure to check.
   * @param description The generated description of the measure to check.
   * @throws UserErrorException Occurs if the measure is visible and the name is not set.
   */
  protected void ensureVisibility(
      final boolean canBeHidden,
      final IInternalCopperMeasure measure,
      final IMeasureMemberDescription description)
      throws UserErrorException {
    final MeasureMetadata metadata = measure.getMetadata();

    if (canBeHidden && !metadata.isUserSpecified(UserSpecific.VISIBLE)) {
      // A hideable measure the user gave no visibility is visible only when the user named it.
      description.setVisible(metadata.isUserSpecified(UserSpecific.NAME));
    }

    // The user may force visibility without giving a name, so this check is needed even after the
    // line above.
    if (description.isVisible() && !metadata.isUserSpecified(UserSpecific.NAME)) {
      throw new UserErrorException("Visible measure must have a user defined name: " + measure);
    }
  }

  /**
   * Returns the description for the provided measure name.
   *
   * @param measureName The name of the measure to retrieve the description for
   * @return Returns the description or <code>null</code> if the measure has not been published
   * yet.
   */
  public IMeasureMemberDescription getPublishedMeasureDescription(final String measureName) {
    return this.descriptionsByName.get(measureName);
  }

  /**
   * Returns the measure description corresponding to the measure name.
   *
   * @param measureName The name of the measure.
   * @return The description of the measure.
   */
  @Override
  public IMeasureMemberDescription retrieveMeasureDescription(final String measureName) {
    final IMeasureMemberDescription publishedMeasureDescription =
        getPublishedMeasureDescription(measureName);

    if (publishedMeasureDescription != null) {
      return publishedMeasureDescription;
    }

    final IMeasureMemberDescription measure =
        this.context.cubeHelper().retrieveExistingMeasureByName(measureName);

    if (measure != null) {
      return measure;
    } else {
      throw new UserErrorException(
          String.format(
              "The measure %s does not exist in the initial cube description or has not been published yet.",
              measureName));
    }
  }

  @Override
  public int getOrComputeMeasureType(IInternalCopperMeasure measure) {
    // The type is computed once per measure and cached; later calls with an equal measure return
    // the cached value.
    if (!this.measureTypes.containsKey(measure)) {
      final int type = measure.computeType(this.context);
      this.measureTypes.put(measure, type);
      return type;
    } else {
      return this.measureTypes.get(measure);
    }
  }

  /**
   * Does the name of the measure must be enforced ? This is always true when the measure has a user
   * defined name. When the measure has a generated name and another measure with the same
   * description exists in the cube, complex/magic logic is applied to try to match both. This only
   * happens when the measure has generated name.
   *
   * @param measure The measure.
   * @return Whether its name must be unique.
   */
  public static boolean shouldMeasureNameBeUnique(IInternalCopperMeasure measure) {
    return measure.getMetadata().isUserSpecified(UserSpecific.NAME);
  }

  /**
   * Returns all the measures to publish in this tree excluding the root.
   *
   * @param measure The tree measures to reduce.
   * @return A list of measures to publish.
   */
  protected List<IInternalCopperMeasure> extractMeasuresToPublish(
      final IInternalCopperMeasure measure) {

    // LinkedHashSet drops measures reached more than once and keeps postorder, so dependencies
    // come before the measures that use them.
    final Set<IInternalCopperMeasure> measuresToPublish = new LinkedHashSet<>();

    UndirectedTreeUtils.walkPostorderDfs(
        new CopperTree(measure),
        node -> {
          final IInternalCopperMeasure currentMeasure = node.getMeasure();
          final boolean isNotRoot = null != node.getParent();
          // The root is left out because publish handles it on its own.
          if (ContextUtils.shouldBePublished(currentMeasure) && isNotRoot) {
            measuresToPublish.add(currentMeasure);
          }
        });

    return List.copyOf(measuresToPublish);
  }

  public IInternalCopperMeasure getPublishedInstance(IInternalCopperMeasure measure) {
    return this.measureOptimizer.getPublishableMeasure(measure);
  }
}
