package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.dimension.impl.DimensionInfo;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl.HierarchyInfo;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl.LevelInfo;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.impl.PatternMatcherFactoryCaseInsensitive;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.impl.PatternMatcherFactoryCaseSensitive;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.ICubeFormatter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IDimensionInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.internal.cube.MergeException;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IMultiVersionDimension;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IAxisHierarchyCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IPatternMatcher;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IPatternMatcherFactory;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.IParentAxisMember;
import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.concurrency.api.interrupt.CancellationUtils;
import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableRecursiveTask;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.format.IFormatter;
import com.ixdaro.tech.core.internal.features.FeatureFlagUtils;
import com.ixdaro.tech.core.internal.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;

import lombok.SneakyThrows;

/** Internal utility class to deal with hierarchies. */
public class InternalHierarchiesUtil {

  /** Identifies all hierarchies that are described as alternate mapping sources. */
  public static final String ALTERNATE_MAPPING_SOURCE = "SOURCE";

  /**
   * Identifies all hierarchies where the alternate mapping {@link #ALTERNATE_MAPPING_SOURCE} are
   * to be forwarded.
   */
  public static final String ALTERNATE_MAPPING_TARGET = "TARGET";

  /** Static {@link com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy} merge util. */
  public static class RecursiveHierarchiesMerge
      extends CancellableRecursiveTask<List<IHierarchyCollector>> {
    private static final long serialVersionUID = 1L;

    /** The hierarchies to merge. */
    protected final List<IHierarchyCollector>[] hierarchyLists;
    /** Index of first hierarchies to merge in {@link #hierarchyLists}. */
    protected final int from;
    /** Index of last hierarchies to merge in {@link #hierarchyLists}. */
    protected final int to;

    /**
     * Main constructor.
     *
     * @param hierarchiesLists Lists of hierarchies to merge.
     */
    public RecursiveHierarchiesMerge(List<IHierarchyCollector>[] hierarchiesLists) {
      // An empty array fails here, because the protected constructor rejects to <= from.
      this(hierarchiesLists, 0, hierarchiesLists.length);
    }

    protected RecursiveHierarchiesMerge(
        List<IHierarchyCollector>[] hierarchiesLists, int from, int to) {
      super();
      // A range holding no list at all has nothing to merge, so it is refused rather than
      // returning null.
      if (to <= from) {
        throw new IllegalArgumentException();
      }
      this.hierarchyLists = hierarchiesLists;
      this.from = from;
      this.to = to;
    }

    @Override
    protected List<IHierarchyCollector> compute() {
      // A single list is returned as is; it is not copied.
      if (to - from == 1) {
        return hierarchyLists[from];
      }
      List<IHierarchyCollector> left;
      List<IHierarchyCollector> right;
      if (to - from == 2) {
        // Simple case: do a plain merge:
        left = hierarchyLists[from];
        right = hierarchyLists[from + 1];
      } else {
        // Several batch of hierarchies.
        // Do a fork/join to merge the batches recursively:
        final int splitPoint = (to + from) / 2;
        final RecursiveHierarchiesMerge leftTask =
            new RecursiveHierarchiesMerge(this.hierarchyLists, from, splitPoint);

        final RecursiveHierarchiesMerge rightTask =
            new RecursiveHierarchiesMerge(this.hierarchyLists, splitPoint, to);

        // Both halves are run before either is joined, so they can merge in parallel.
        ConcurrencyUtils.safeInvokeAll(leftTask, rightTask);
        left = leftTask.join();
        right = rightTask.join();
      }

      // Else perform the merge:
      if (left == null || left.isEmpty()) {
        // A null or empty side returns the other side as it stands, possibly null when both are
        // null.
        return right;
      } else if (right == null || right.isEmpty()) {
        return left;
      } else {
        // Optimized merge of 2 rows of hierarchies:
        return merge(left, right);
      }
    }

    /**
     * Do a "row by row" merge, in parallel.
     *
     * @param left Left part of the merge.
     * @param right Right part of the merge.
     * @return result of the merge.
     */
    protected List<IHierarchyCollector> merge(
        final List<IHierarchyCollector> left, final List<IHierarchyCollector> right) {
      // Slot 0 is never merged: tasks cover ordinals 1 to left.size()-1, and entries of right
      // beyond left's size are ignored.
      final ForkJoinTask<?>[] tasks = new ForkJoinTask[left.size() - 1];

      for (int i = 0; i < tasks.length; i++) {
        // Ordinals start at 1 because index 0 is skipped by design of the task array.
        final int hierOrdinal = i + 1;

        tasks[i] =
            new RecursiveAction() {
              private static final long serialVersionUID = 1L;

              @Override
              @SuppressWarnings("resource")
              protected void compute() {
                final IHierarchyCollector leftHier =
                    left.size() > hierOrdinal ? left.get(hierOrdinal) : null;
                final IHierarchyCollector rightHier =
                    right.size() > hierOrdinal ? right.get(hierOrdinal) : null;
                if (rightHier != null) {
                  if (leftHier == null) {
                    // A gap on the left is filled with the right collector itself, so left then
                    // shares that instance.
                    left.set(hierOrdinal, rightHier);
                  } else {
                    try {
                      leftHier.merge(rightHier);
                    } catch (MergeException e) {
                      // A merge failure fails only this task, and it surfaces when the tasks are
                      // invoked or joined.
                      completeExceptionally(e);
                    }
                  }
                }
              }
            };
      }

      // Outside a fork-join pool, each task runs in turn on the calling thread.
      if (ForkJoinTask.inForkJoinPool()) {
        ConcurrencyUtils.safeInvokeAllInCurrentPool(tasks);
      } else {
        for (final ForkJoinTask<?> t : tasks) {
          t.invoke();
        }
      }

      // The left list is mutated in place and returned, so the right list's collectors are
      // absorbed into it.
      return left;
    }
  }

  /** The interruption mask. */
  private static final int INTERRUPTION_MASK = (1 << 7) - 1;

  /** Private constructor for static class. */
  private InternalHierarchiesUtil() {
    super();
  }

  /**
   * Check whether members from the hierarchy with specified info should be indexed by name.
   *
   * @param hierarchyInfo Hierarchy info
   * @return {@code true} if members should be indexed by name
   */
  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  public static boolean areMembersIndexedByName(IHierarchyInfo hierarchyInfo) {
    final Properties props = hierarchyInfo.getProperties();
    if (null == props) {
      // With no properties, members are not indexed by name.
      return Boolean.FALSE;
    } else {
      return Boolean.parseBoolean(
          props.getProperty("indexMembersByName", Boolean.FALSE.toString()));
    }
  }

  /**
   * Extract the ordinals of the given hierarchies.
   *
   * @param hierarchies a collection of hierarchies
   * @return the ordinals of the given hierarchies
   */
  public static int[] extractOrdinals(final Collection<? extends IHierarchy> hierarchies) {
    int[] ordinals = null;
    final int numHierarchies;

    // A null or empty collection gives null, not an empty array.
    if (hierarchies != null && (numHierarchies = hierarchies.size()) != 0) {
      ordinals = new int[numHierarchies];

      int i = 0;
      for (final IHierarchy hierarchy : hierarchies) {
        if (hierarchy != null) {
          ordinals[i++] = hierarchy.getOrdinal();
        }
      }
      // Null hierarchies are skipped, so the array is trimmed to the count actually filled.
      if (i != numHierarchies) {
        // It can occur if hierarchies contains null values.
        ordinals = Arrays.copyOf(ordinals, i);
      }
    }

    return ordinals;
  }

  /**
   * Iterate all the hierarchies and levels to find the level of a field selection.
   *
   * @param hierarchies a collection of hierarchies
   * @param selectionField the selection field to search
   * @return the matching level or <code>null</code> if no level with such selection field is found.
   * @throws IllegalArgumentException for null or empty collection of hierarchies
   */
  public static ILevelInfo getLevelFromSelectionField(
      final List<? extends IHierarchy> hierarchies, String selectionField) {
    StringUtil.requireNonNullNorBlank(selectionField, "selectionField");

    if (hierarchies == null || hierarchies.isEmpty()) {
      // The selection field is checked before the hierarchies, so a blank field is reported first.
      throw new IllegalArgumentException("Missing hierarchies");
    }
    for (IHierarchy hierarchy : hierarchies) {
      for (ILevelInfo levelInfo : hierarchy.getLevels()) {
        if (selectionField.equals(levelInfo.getSelectionField())) {
          return levelInfo;
        }
      }
    }

    // The first match in list order wins, and null means no level uses the field.
    return null;
  }

  /**
   * Preforms a clone of {@link ILevelInfo} by replacing it's hierarchy info by newHierarchyInfo.
   *
   * @param clonedLevelInfo original level to be cloned
   * @param newHierarchyInfo new hierarchy info
   * @return newLevelInfo equals to clonedLevelInfo but with different hierarchy info
   */
  public static ILevelInfo cloneLevelInfoWithNewHierarchyInfo(
      final ILevelInfo clonedLevelInfo, final IHierarchyInfo newHierarchyInfo) {
    // @formatter:off
    return LevelInfo.from(clonedLevelInfo)
        .hierarchyInfo(newHierarchyInfo)
        .build();
    // @formatter:on
  }

  /**
   * Clones the members.
   *
   * @param members members to clone, not {@code null}
   * @return the cloned members
   */
  @SneakyThrows
  @SuppressWarnings("unchecked")
  public static <T extends IMember> List<T> cloneMembers(final List<? extends IMember> members) {
    // copy the members
    final int numLevels = members.size();
    final List<T> copies = new ArrayList<>(numLevels);
    for (IMember member : members) {
      // The unchecked cast assumes each clone is of type T, and a checked clone failure is
      // rethrown through SneakyThrows.
      final T clone = (T) member.clone();
      copies.add(clone);
    }
    return copies;
  }

  /**
   * Clone a list of LevelInfo, replacing their hierarchy with the given hierarchy.
   *
   * @param levelInfos levels to clone
   * @param newHierarchyInfo new hierarchy info
   * @return a clone of the list of LevelInfos, with the replaced hierarchy
   */
  public static List<ILevelInfo> cloneLevelInfosWithNewHierarchyInfo(
      final List<? extends ILevelInfo> levelInfos, final IHierarchyInfo newHierarchyInfo) {
    List<ILevelInfo> copies = new ArrayList<>(levelInfos.size());
    for (ILevelInfo level : levelInfos) {
      copies.add(cloneLevelInfoWithNewHierarchyInfo(level, newHierarchyInfo));
    }
    return copies;
  }

  /**
   * Extract the index of the default hierarchy using its qualified name.
   *
   * @param hierarchies list of hierarchies, one of them being the default one
   * @param defaultHierarchyName qualified name of the default hierarchy
   * @return index of the default hierarchy
   */
  public static <H extends IHierarchy> int extractDefaultHierarchyIdx(
      List<H> hierarchies, String defaultHierarchyName) {
    int defaultHierarchyIdx = -1;
    int i = 0;

    for (H h : hierarchies) {
      // Null hierarchy allowed in the list
      if (null == h) {
        continue;
      }

      // Check if the hierarchy is the default one
      if (h.getName().equals(defaultHierarchyName)) {
        // A second hierarchy with the default name is an error, not a silent override.
        if (-1 != defaultHierarchyIdx) {
          throw new IxdaRoRuntimeException(
              "The default hierarchy name is twice in the hierarchies " + hierarchies);
        }

        // Null entries are not counted, so the index refers to the list with its nulls removed.
        defaultHierarchyIdx = i;
      }

      // The result stays -1 when the default name is absent.
      i++;
    }

    return defaultHierarchyIdx;
  }

  /**
   * Find members matching a regex pattern in a given hierarchy.
   *
   * @param hierarchy Hierarchy to look for matches
   * @param pattern Pattern to match
   * @param cubeFormatter Cube formatter to get level caption from
   * @param measureAliases Alias to gather measure captions from
   * @param searchCaptions if {@code true}, will look for matches using captions; otherwise, will
   *     look using levels keys
   * @param limit Maximum number of members to retrieve. Negative value means no limit
   * @param caseInsensitive {@code true} if case-insensitive
   * @return all members matching the regex pattern in the hierarchy
   * @throws CancellationException if the current task is cancelled during the search
   */
  public static List<? extends IMember> retrieveMembersUsingPattern(
      final IHierarchy hierarchy,
      final String pattern,
      final ICubeFormatter cubeFormatter,
      final Map<String, String> measureAliases,
      final boolean searchCaptions,
      int limit,
      final boolean caseInsensitive)
      throws CancellationException {
    // A limit of zero, or a missing or empty pattern, matches nothing.
    if (limit == 0 || pattern == null || pattern.isEmpty()) {
      return Collections.emptyList();
    }

    final IPatternMatcherFactory factory =
        caseInsensitive
            ? new PatternMatcherFactoryCaseInsensitive()
            : new PatternMatcherFactoryCaseSensitive();
    final IPatternMatcher matcher = factory.create(pattern);

    // Search in measure hierarchy
    if (HierarchiesUtil.isMeasureHierarchy(hierarchy)) {
      final List<IMeasureMember> result = new LinkedList<>();
      final List<? extends IMeasureMember> hieraMbr =
          ((IMeasureHierarchy) hierarchy).retrieveMembers();

      InternalHierarchiesUtil.findMatchingMeasures(
          hieraMbr, matcher, measureAliases, searchCaptions, limit, result);

      return result;
    } else {
      final IAxisHierarchy hier = (IAxisHierarchy) hierarchy;
      final List<IAxisMember> result = new LinkedList<>();
      // A wildcard, a caption search or case-insensitive matching needs a full tree walk.
      // Otherwise an exact lookup by name at each depth is enough.
      if (searchCaptions || pattern.contains("*") || caseInsensitive) {
        // Recursive search
        final List<? extends IAxisMember> firstLevelAxisMembers = hier.retrieveMembers(0);

        // Look for matches
        InternalHierarchiesUtil.recursiveFindMatchingMembers(
            hier, firstLevelAxisMembers, matcher, cubeFormatter, searchCaptions, limit, result);
      } else {
        findMembersWithName(hier, pattern, limit, result);
      }
      return result;
    }
  }

  /**
   * Find the members with exactly the given name, at any depth of the hierarchy.
   *
   * @param hierarchy Hierarchy to look into
   * @param name Name of the members to find
   * @param limit max number of values to return. Negative value means no limit
   * @param result List of matches
   */
  public static void findMembersWithName(
      final IAxisHierarchy hierarchy, final String name, int limit, final List<IAxisMember> result)
      throws CancellationException {
    // The loop stops early once the limit is used up; a negative limit never reaches 0, so it
    // means no limit.
    for (int depth = 0;
        depth < hierarchy.getLevels().size() && limit != 0;
        depth++) {
      // Only the last path element is set and earlier ones are left null. For depth 2 the path is
      // {null, null, name}.
      final String[] stringPath = new String[depth + 1];
      stringPath[depth] = name;
      final List<? extends IAxisMember> resultTmp = hierarchy.retrieveMembers(stringPath);
      if (!resultTmp.isEmpty()) {
        // When there are more matches than are left to take, only the first `limit` are kept. For
        // example, limit=2 with 5 results adds 2.
        if (limit > 0 && limit < resultTmp.size()) {
          result.addAll(resultTmp.subList(0, limit));
          limit = 0;
        } else {
          if (limit > 0) {
            limit -= resultTmp.size();
          }
          result.addAll(resultTmp);
        }
      }
    }
  }

  /**
   * Return the unique name of a level for a given member.
   *
   * @param member Member to get the level unique name from
   * @return Unique name of level
   */
  public static String levelUniqueName(IMember member) {
    // The dimension name comes first, followed by the hierarchy name and the level name.
    return "["
        + member.getHierarchyInfo().getDimensionInfo().getName()
        + "]."
        + "["
        + member.getHierarchyInfo().getName()
        + "]."
        + "["
        + member.getLevelInfo().getName()
        + "]";
  }

  /**
   * Find the members at the specified level which satisfy the specified {@link IPatternMatcher
   * pattern} and are descendants of the given ancestors.
   *
   * @param hierarchy Hierarchy to look into
   * @param members Members of the hierarchy to start with
   * @param matcher {@link IPatternMatcher} to use for the search
   * @param cubeFormatter Cube formatter to access formatters for level caption
   * @param searchOnCaption {@code true} to search on Level caption, {@code false} to search on
   *     member name
   * @param limit max number of values to return. Set {@code < 1} to return all available
   * @param result List of matches
   * @return Number of found members.
   * @throws CancellationException if the current task is cancelled during the search
   */
  public static int recursiveFindMatchingMembers(
      final IAxisHierarchy hierarchy,
      final Collection<? extends IAxisMember> members,
      final IPatternMatcher matcher,
      final ICubeFormatter cubeFormatter,
      final boolean searchOnCaption,
      int limit,
      final List<? super IAxisMember> result)
      throws CancellationException {
    // The return value counts only the members added by this call, so the caller can subtract it
    // from its own limit.
    final int before = result.size();

    // get the level formatter
    IFormatter tempLevelFormatter = null;
    if (searchOnCaption && cubeFormatter != null) {
      final Iterator<? extends IAxisMember> it = members.iterator();
      if (it.hasNext()) {
        // The formatter comes from the first member's level, which assumes all members share one
        // level.
        tempLevelFormatter =
            cubeFormatter.getLevelFormatter(it.next().getLevelInfo().getIdentifier());
      }
    }
    final IFormatter finalLevelFormatter = tempLevelFormatter;
    int iteration = 0;
    IInterruptor interruptor = null;
    // Iterate over members
    for (final IAxisMember member : members) {
      // The interruptor is looked up lazily, only once the first check is due.
      if ((iteration++ & INTERRUPTION_MASK) == INTERRUPTION_MASK) {
        if (interruptor == null) {
          interruptor = CancellationUtils.getCurrentInterruptor();
        }
        // We check the interruption every 128 members
        interruptor.checkInterruption();
      }
      // if matching, store in results
      if (finalLevelFormatter == null
          ? matcher.match(member.getName())
          : matcher.match(finalLevelFormatter.format(member.getDiscriminator()))) {
        result.add(member);
        // A limit of 1 means this match was the last one allowed.
        if (limit == 1) {
          return result.size() - before;
        } else if (limit > 0) {
          limit--;
        }
      }
      final List<? extends IAxisMember> children = hierarchy.getChildren(member);
      if (!children.isEmpty()) {
        // Find the children typed as this criteria's level that matches the pattern
        limit -=
            recursiveFindMatchingMembers(
                hierarchy, children, matcher, cubeFormatter, searchOnCaption, limit, result);
        // A child search that used up the limit stops the whole traversal.
        if (limit == 0) {
          return result.size() - before;
        }
      }
    }

    return result.size() - before;
  }

  /**
   * Finds members that match the given pattern.
   *
   * @param members Members to look into
   * @param matcher {@link IPatternMatcher} to use for the search
   * @param measureAliases Alias to gather measure captions from
   * @param searchOnCaption if {@code true} search on measure captions; otherwise, search on
   *     measures names
   * @param limit max number of values to return. Set {@code < 1} to return all available
   * @param result List of matches
   * @throws CancellationException if the current task is cancelled during the search
   */
  public static <M extends IMeasureMember> void findMatchingMeasures(
      final Collection<M> members,
      final IPatternMatcher matcher,
      final Map<String, String> measureAliases,
      final boolean searchOnCaption,
      int limit,
      final List<? super M> result)
      throws CancellationException {
    String strToBeMatched;
    int iteration = 0;
    IInterruptor interruptor = null;
    for (M member : members) {
      if ((iteration++ & INTERRUPTION_MASK) == INTERRUPTION_MASK) {
        if (interruptor == null) {
          interruptor = CancellationUtils.getCurrentInterruptor();
        }
        // We check the interruption every 128 members
        interruptor.checkInterruption();
      }
      // Add unique name or caption
      final String memberName = member.getName();
      // An alias is used when it exists; otherwise the raw name is matched.
      if (searchOnCaption && measureAliases != null) {
        strToBeMatched = measureAliases.get(memberName);
        if (strToBeMatched == null) {
          strToBeMatched = memberName;
        }
      } else {
        strToBeMatched = memberName;
      }

      // if matching, store in results
      if (matcher.match(strToBeMatched)) {
        result.add(member);

        // The limit is counted down as in the axis search, and a limit below 1 never stops the
        // loop.
        if (limit == 1) {
          return;
        } else if (limit > 0) {
          limit--;
        }
      }
    }
  }

  /**
   * Create a {@link ILevelInfo} that correspond to the 'All' level of a given {@link IHierarchy}.
   *
   * @param hierarchyInfo - the hierarchy we want to create the 'All' level
   * @param ordinal - ordinal to use
   * @return the {@link ILevelInfo} that correspond to the 'All' level
   */
  public static ILevelInfo buildAllMemberLevelInfo(
      final IHierarchyInfo hierarchyInfo, final int ordinal) {
    // @formatter:off
    return LevelInfo.builder(IHierarchy.ALL_LEVEL, ordinal, hierarchyInfo)
        .withoutSelectionField()
        .classificationType(ILevelInfo.ClassificationType.ALL)
        .dataType(FieldType.ofString("AllMember"))
        .build();
    // @formatter:on
  }

  /**
   * Create the {@link IDimensionInfo} of the measures dimension.
   *
   * @return the {@link IDimensionInfo} of the measure dimension
   */
  public static IDimensionInfo buildMeasureDimensionInfo() {
    // @formatter:off
    return DimensionInfo.builder("Measures", 0)
        .dimensionType(IDimension.DimensionType.MEASURE)
        .build();
    // @formatter:on
  }

  /**
   * Create the {@link IHierarchyInfo} of the measures dimension.
   *
   * @param dimensionInfo the {@link IHierarchy} of the measure dimension
   * @return the {@link IHierarchyInfo} of the measures dimension
   */
  public static IHierarchyInfo buildMeasureHierarchyInfo(final IDimensionInfo dimensionInfo) {
    // @formatter:off
    return HierarchyInfo.builder("Measures", 0, dimensionInfo)
        .build();
    // @formatter:on
  }

  /**
   * Print the members of the hierarchy as a tree on the standard output.
   *
   * @param hierarchy Hierarchy to print
   */
  public static void print(final IAxisHierarchyCollector hierarchy) {
    // Retrieve member of the first level
    final List<? extends IParentAxisMember> members = hierarchy.retrieveMembers(0);
    // For each member also print children
    for (final IParentAxisMember member : members) {
      // Top-level members are printed at depth 0, with no indentation or branch marker.
      print(member, 0);
    }
  }

  /**
   * Print a member and its descendants on the standard output, indented by depth.
   *
   * @param member Member to print
   * @param i Depth of the member
   */
  public static void print(final IParentAxisMember member, int i) {
    final StringBuilder buff = new StringBuilder(32);
    // Indentation starts at depth 2, so depth-1 members show only the " |_" marker.
    for (int j = 1; j < i; j++) {
      buff.append("   ");
    }
    if (i > 0) {
      buff.append(" |_");
    }
    buff.append(member);

    i++;
    System.out.println(buff);
    // Print children member if needed
    for (Map.Entry<Object, ? extends IParentAxisMember> m : member.getChildren().entrySet()) {
      print(m.getValue(), i);
    }
  }

  /**
   * Retrieve the level type, that is the simple name of the class of the level data.
   *
   * @param levelInfo level to check
   * @return string of the java class name of the level.
   */
  public static String getLevelType(ILevelInfo levelInfo) {
    return levelInfo.getDataType().getDataClass().getSimpleName();
  }

  /**
   * Transform a list of hierarchies to the corresponding list of hierarchyInfo.
   *
   * @param hierarchies list of hierarchy
   * @return list of hierarchyInfo
   */
  public static List<IHierarchyInfo> getHierarchyInfo(List<? extends IHierarchy> hierarchies) {
    // Get the hierarchyInfo from hierarchies
    List<IHierarchyInfo> result = new ArrayList<>(hierarchies.size());
    for (IHierarchy hierarchy : hierarchies) {
      result.add(hierarchy.getHierarchyInfo());
    }
    return result;
  }

  /**
   * Extract the hierarchies from the dimensions. This method is similar to
   *
   * <pre>
   * {@code
   * for (IDimension dim : dims.values()) {
   *   hiers.addAll(dim.getHierarchies());
   * }
   * }
   * </pre>
   *
   * but retains a null value for each null dimension.
   */
  @SuppressWarnings("unchecked")
  public static <H extends IHierarchy> List<H> extractHierarchies(
      final List<? extends IDimension<? extends H>> dimensions) {
    final List<H> hiers = new ArrayList<>();
    for (IDimension<? extends H> dim : dimensions) {
      if (dim == null) {
        // A null is kept in place of each null dimension, so positions in the output line up with
        // the dimensions.
        hiers.add(null);
        continue;
      }
      hiers.<H>addAll(dim.getHierarchies());
    }
    return hiers;
  }

  /**
   * Extract the hierarchies from the dimensions, for a multiversion cube.
   *
   * @see #extractHierarchies(List)
   */
  @SuppressWarnings("unchecked")
  public static <H extends IMultiVersionHierarchy> List<H> extractMvHierarchies(
      final List<? extends IMultiVersionDimension<? extends H>> mvDimensions) {
    final List<H> hiers = new ArrayList<>();
    for (IMultiVersionDimension<? extends H> dim : mvDimensions) {
      if (dim == null) {
        hiers.add(null);
        continue;
      }
      hiers.<H>addAll(dim.getHierarchies());
    }
    return hiers;
  }

  /**
   * Is the given dimension description visible? A dimension is visible if it isn't hidden and has
   * at least one visible hierarchy.
   *
   * @param axisDimensionDescription Description
   * @return whether the description is visible
   */
  public static boolean isDimensionVisible(IAxisDimensionDescription axisDimensionDescription) {
    // A hidden dimension is invisible even when it has visible hierarchies.
    if (axisDimensionDescription.isVisible()) {
      for (IHierarchyDescription hier : axisDimensionDescription.getHierarchies()) {
        if (hier.isVisible()) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Count the number of hierarchies in the given map.
   *
   * @param dimensions the map of dimensions, themselves mapping hierarchy names to their sizes.
   * @return the number of hierarchies
   */
  public static int countHierarchies(final Map<String, Map<String, Integer>> dimensions) {
    int count = 0;
    for (final Map<String, Integer> hiers : dimensions.values()) {
      count += hiers.size();
    }
    return count;
  }

  /**
   * Add the given element to the map in argument.
   *
   * @param doubleMap A map
   * @param dimension A dimension
   * @param hierarchy A hierarchy
   * @param value A value
   * @param <T> The type of values in the given map
   */
  public static <T> void addToMap(
      final Map<String, Map<String, T>> doubleMap,
      final String dimension,
      final String hierarchy,
      final T value) {
    // The inner map is created when the dimension is first seen, and an existing value for the
    // hierarchy is replaced.
    final Map<String, T> hierarchies = doubleMap.computeIfAbsent(dimension, k -> new HashMap<>());
    hierarchies.put(hierarchy, value);
  }

  /**
   * Check if a hierarchy description is for a virtual hierarchy.
   *
   * @param hierarchy The description to check
   * @return {@code true} if the description is an {@link IAxisHierarchyDescription} marked as
   *     virtual
   */
  public static boolean isVirtual(final IHierarchyDescription hierarchy) {
    return hierarchy instanceof IAxisHierarchyDescription
        && ((IAxisHierarchyDescription) hierarchy).isVirtual();
  }

  /**
   * Check if the given hierarchy is configured as an alternate hierarchy.
   *
   * <p>The check is made on the existence of the properties {@code ALTERNATE_MAPPING_SOURCE_ROOT}
   * and {@code ALTERNATE_MAPPING_TARGET_ROOT} under the hierarchy info, and only when the FPNA mode
   * is enabled.
   *
   * @param hierarchyInfo The hierarchy info
   * @return If the given hierarchy is configured as an alternate hierarchy.
   */
  public static boolean isAlternate(IHierarchyInfo hierarchyInfo) {
    // With the feature flag off, no hierarchy counts as alternate, whatever its properties say.
    if (FeatureFlagUtils.Features.FPNA_MODE.isEnabled()) {
      final var properties = hierarchyInfo.getProperties();
      return properties != null
          && properties.get("ALTERNATE_MAPPING_SOURCE_ROOT") != null
          && properties.get("ALTERNATE_MAPPING_TARGET_ROOT") != null;
    } else {
      return false;
    }
  }

  /**
   * Parses a description string into its field caption components, with a special interpretation of
   * escaped and unescaped '@' characters.
   *
   * @param description Description string
   * @return An array containing each field of the description
   */
  public static String[] parseDescription(String description) {
    // The string is split on '@', and '/' is passed as the escape character.
    return StringUtil.splitAndUnescape(description, '@', '/');
  }

  /**
   * Only retain the deepest {@link ILevelInfo} per {@link IHierarchyInfo}.
   *
   * @param levels Original levels.
   * @return The deepest level of each hierarchy.
   */
  public static Collection<ILevelInfo> keepDeepestLevels(final Collection<ILevelInfo> levels) {
    final Map<IHierarchyInfo, ILevelInfo> map = new HashMap<>(levels.size());
    for (final ILevelInfo level : levels) {
      map.compute(
          level.getHierarchyInfo(),
          (__, v) -> {
            // When two levels have equal ordinals, the one seen first is kept. A higher ordinal is
            // treated as deeper.
            if (v == null || level.getOrdinal() > v.getOrdinal()) {
              // First or deepest level for this hierarchy.
              return level;
            } else {
              return v;
            }
          });
    }
    return map.values();
  }
}
