package com.ixdaro.activepivot.core.ext.api.postprocessing.impl;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AFilteringPostProcessor;
import com.ixdaro.activepivot.core.impl.internal.postprocessing.PostProcessorUtils;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.filtering.impl.EqualCondition;
import com.ixdaro.tech.core.api.filtering.impl.FalseCondition;
import com.ixdaro.tech.core.api.filtering.impl.OrCondition;

import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.stream.IntStream;

/**
 * Filters the aggregated facts based on a conjunction of conditions occurring at different levels.
 *
 * <p>For all leaves, the re-aggregation step will use all the facts matching the given conditions.
 *
 * <p><b>IMPORTANT:</b> This post-processor applies on leaves. For a performance point of view, it
 * must not be used in complement with aggregations at the leaf level. On the opposite, its use with
 * the location aggregator's aggregation topping the chosen leaf level is highly recommended.
 *
 * <p>A very significant slowdown will occur if the given restriction provides a lot of filtered
 * facts.
 *
 * <p>The post-processor will be more efficient when using ActivePivot instances that are
 * 'column-based' compared to 'row-based' ones.
 *
 * <p>When can you use this post-processor?
 *
 * <ol>
 *   <li>When you need a more 'light-weight' post-processor compared to more the 'leaf-aggregation'
 *       one, for which all facts of a given leaf are required in the post-processor context.
 *       However, for more complicated filtering queries, better use 'leaf dynamic aggregation' to
 *       avoid any double filtering.
 * </ol>
 *
 * Plugin key: {@value FilteringPostProcessor#PLUGIN_KEY}
 */
public class FilteringPostProcessor extends AFilteringPostProcessor {

  /** The logger. */
  protected static final Logger LOGGER = Logger.getLogger(FilteringPostProcessor.class.getName());

  /** {@link #getType()} */
  public static final String PLUGIN_KEY = "FILTERING";

  /** Key for specifying the leaf levels on which the filtering predicate are defined. */
  public static final String LEVELS_PROPERTY = "leafLevels";

  /**
   * Key for specifying the {@link String} members on which corresponding {@link ICondition} are
   * defined.
   */
  public static final String FILTERING_MEMBERS = "membersToFilterFor";

  /** Delimiter for the list of {@link String} members to filter on. */
  protected static final String MEMBER_SEPARATOR = ":";

  /**
   * Constructor.
   *
   * @param name The name of the post processor.
   * @param creationContext the creation context
   */
  public FilteringPostProcessor(String name, IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }

  @Override
  protected void initLevelsAndConditions(final Properties properties)
      throws PostProcessorInitializationException {
    // Levels are resolved first because the members list is matched against them by position.
    this.levels = PostProcessorUtils.getLevels(properties, LEVELS_PROPERTY, getActivePivot());

    // Get the list of members used to filter the underlying facts and generate the corresponding
    // filtering conditions
    String[] filteringMembers = properties.getProperty(FILTERING_MEMBERS).split(",");
    // Each level needs exactly one member group; a mismatch is rejected rather than silently
    // ignoring extra entries.
    if (levels.size() != filteringMembers.length) {
      throw new PostProcessorInitializationException(
          "The list of predicates and leaf levels should have the same size");
    }

    // Create the conditions for each level
    this.conditions =
        IntStream.range(0, levels.size())
            .mapToObj(
                i -> {
                  String[] membersInLevel = filteringMembers[i].split(MEMBER_SEPARATOR);
                  return getLevelCondition(membersInLevel, this.levels.get(i));
                })
            .toList();
  }

  /**
   * Creates the {@link ICondition condition} to apply on the given level.
   *
   * @param selectedMembersInLevel The list of members for a given level
   * @param level The level on which the condition is built
   * @return The corresponding {@link ICondition condition}
   */
  protected ICondition getLevelCondition(
      final String[] selectedMembersInLevel, final ILevelInfo level) {
    // A set keeps a discriminator matched through several given members from producing duplicate
    // conditions.
    Collection<ICondition> levelConditions = new HashSet<>();
    // For all members that should match the level.
    String[] stringPath = new String[level.getOrdinal() + 1];
    for (String memberString : selectedMembersInLevel) {
      // Find all leaves that should result of this aggregation
      stringPath[level.getOrdinal()] = memberString;
      ((IAxisHierarchy) pivot.getHierarchies().get(level.getHierarchyInfo().getOrdinal()))
          .retrieveMembers(stringPath)
          .stream()
          .map(IAxisMember::getDiscriminator)
          .distinct()
          .map(EqualCondition::new)
          .forEach(levelConditions::add);
    }
    // When no member is found, the level matches no fact instead of building an empty OR.
    return levelConditions.isEmpty() ? FalseCondition.FALSE : new OrCondition(levelConditions);
  }
}
