package com.ixdaro.activepivot.core.impl.private_.context.subcube.visitor.impl;

import com.ixdaro.activepivot.core.impl.internal.context.subcube.impl.SubCubeNode;
import com.ixdaro.activepivot.core.impl.internal.context.subcube.impl.SubCubeTree;
import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IDimensionInfo;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.visitor.ISubCubeVisitor;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.tech.concurrency.api.interrupt.CancellationUtils;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.filtering.impl.EqualCondition;
import com.ixdaro.tech.core.api.filtering.impl.FalseCondition;
import com.ixdaro.tech.core.api.filtering.impl.GreaterCondition;
import com.ixdaro.tech.core.api.filtering.impl.GreaterEqualCondition;
import com.ixdaro.tech.core.api.filtering.impl.InCondition;
import com.ixdaro.tech.core.api.filtering.impl.LikeCondition;
import com.ixdaro.tech.core.api.filtering.impl.LowerCondition;
import com.ixdaro.tech.core.api.filtering.impl.LowerEqualCondition;
import com.ixdaro.tech.core.api.filtering.impl.MatchingCondition;
import com.ixdaro.tech.core.api.filtering.impl.NotCondition;
import com.ixdaro.tech.core.api.filtering.impl.ToStringEqualCondition;
import com.ixdaro.tech.core.api.filtering.impl.TrueCondition;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;
import com.ixdaro.tech.core.internal.filtering.impl.IsInStringCondition;
import com.ixdaro.tech.core.internal.function.Option;
import com.ixdaro.tech.core.internal.util.EnvTest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.stream.Stream;

/**
 * This is the base class to walk and apply a {@link ISubCubeVisitor} on a subcube by a wrapping
 * visitor.
 *
 * @param <T> See {@link ISubCubeVisitor#<T>}
 */
public class SubCubeWalker<T> {

  /**
   * Sentinel coordinate for the All level of a hierarchy; it is negative so it never collides with
   * a real mapping coordinate, and every visitor call site checks it first so the wrapped visitor
   * never receives it.
   */
  protected static final int ALL_LEVEL = -2;

  /** The actual visitor (wrapped) that will be called by this wrapper depending on the subcube. */
  protected final ISubCubeVisitor<T> visitor;

  /** Mapping of the locations (hierarchies/levels) available in the current cube */
  protected final IInternalHierarchicalMapping mapping;

  /** Hierarchies in the usual hierarchy coordinate", giving access to the members of the cube. */
  protected final List<? extends IHierarchy> hierarchies;

  /**
   * Sole constructor of the {@link SubCubeWalker}
   *
   * @param visitor The actual visitor (wrapped) that will be called by this wrapper depending on
   *     the subcube.
   * @param hierarchies Hierarchies in the usual hierarchy coordinate", giving access to the members
   *     of the cube.
   * @param mapping The mapping of hierarchies and levels of the cube.
   */
  public SubCubeWalker(
      ISubCubeVisitor<T> visitor,
      List<? extends IHierarchy> hierarchies,
      IInternalHierarchicalMapping mapping) {
    // The caller's visitor is always wrapped, so every call made by this walker goes through
    // OptimizingSubCubeVisitor rather than straight to the supplied visitor.
    this.visitor = new OptimizingSubCubeVisitor<>(visitor);
    this.mapping = mapping;
    this.hierarchies = hierarchies;
  }

  protected static String getDimensionName(IHierarchy hierarchy) {
    final IDimensionInfo dimensionInfo = hierarchy.getHierarchyInfo().getDimensionInfo();
    if (dimensionInfo == null) {
      // A hierarchy without dimension info is accepted only inside tests; the hierarchy name then
      // stands in as the dimension name for the subcube lookup.
      EnvTest.ensureCalledWithinTests();
      return hierarchy.getHierarchyInfo().getName();
    } else {
      return dimensionInfo.getName();
    }
  }

  /**
   * Applies the {@link #visitor} on the provided subcube.
   *
   * @param subcube to explore
   * @return visitor's return type, usually something that denotes the logical expression "should
   *     this record be kept?"
   */
  public T walkSubCube(ISubCubeProperties subcube) {
    // A null subcube restricts nothing, so every record is kept.
    if (subcube == null) {
      return visitor.alwaysTrue();
    }
    // Denied access wins over any tree content: nothing is kept, and no hierarchy is walked.
    if (!subcube.isAccessGranted()) {
      return visitor.alwaysFalse();
    }

    final List<T> targets = new ArrayList<>();
    for (final IHierarchy hierarchy : hierarchies) {
      // Null slots in the hierarchy list are skipped rather than failing, so the list may be
      // sparse.
      if (hierarchy == null) {
        continue;
      }
      final SubCubeTree tree =
          (SubCubeTree)
              CubeFilterUtil.getSubCubeTree(subcube, getDimensionName(hierarchy), hierarchy.getName());
      // A hierarchy with no tree in the subcube adds no term, leaving it unrestricted.
      if (tree == null) {
        continue;
      }

      final int hierOrdinal = mapping.getHierarchyOrdinal(hierarchy.getHierarchyInfo());
      // A hierarchy is a OR of trees.
      for (final SubCubeNode node : tree.getNodes()) {
        // A tree is a root node with identifiers to the next level as keys and subtrees as values.
        final List<T> nodePatterns = new ArrayList<>();
        // The walk starts at level ordinal 1 with a neutral TRUE prefix, so each path result is
        // the AND of the equalities met on the way down.
        walkNode(node, hierOrdinal, 1, visitor.alwaysTrue(), nodePatterns);
        targets.add(visitor.or(nodePatterns));
      }
    }
    // Hierarchies are ANDed together; if no hierarchy has a tree the result is the visitor's AND
    // of an empty list.
    return visitor.and(targets);
  }

  /**
   * Get the visitor result by going down the tree and combining on the intersection of hierarchies.
   *
   * @param node The current subCubeNode being discovered (not necessarily a Node but can be a Leaf,
   *     in this case the children ate mutually exclusive).
   * @param hierOrdinal ordinal of the hierarchy in the hierarchy coordinate
   * @param levelOrdinal Harmonized depth of the node. A root level is 1. Once equals to the
   *     hierarchy depth (including All leve), then we know we have reached a leaf. This is used to
   *     properly map on the locations.
   * @param currentResult (=target) left side of the leaf's target (leaf is a char in the pattern).
   * @param visitResults a list for results to be accumulated
   */
  protected void walkNode(
      final SubCubeNode node,
      final int hierOrdinal,
      final int levelOrdinal,
      final T currentResult,
      final List<T> visitResults) {
    // A FALSE prefix is emitted at once instead of descending, since no deeper term can make it
    // true. The check is by identity, so it only fires if alwaysFalse returns the same instance
    // each time.
    if (node.getChildren().size() == 0 || currentResult == visitor.alwaysFalse()) {
      // We are on a leaf
      visitResults.add(currentResult);
      return;
    }

    final int mappingCoord = getMappingCoordinate(hierOrdinal, levelOrdinal);

    // Condition children and value children are both walked and their results go into the same
    // list, which the caller ORs.
    walkConditions(node, hierOrdinal, levelOrdinal, mappingCoord, currentResult, visitResults);
    walkValues(node, hierOrdinal, levelOrdinal, mappingCoord, currentResult, visitResults);
  }

  /**
   * Get the visitor result by going down the tree by following conditions at the current level.
   * Conditions are not mutually exclusive, so they must be OR'ed.
   *
   * @param node The current subCubeNode being discovered (not necessarily a Node but can be a Leaf,
   *     in this case the children ate mutually exclusive).
   * @param levelOrdinal Harmonized depth of the node. A root level is 1. Once equals to the
   *     hierarchy depth (including All level), then we know we have reached a leaf. This is used to
   *     properly map on the locations.
   * @param currentResult See {@link #walkSubCube}
   * @param visitResults a list for results to be accumulated
   * @see #walkNode
   */
  protected void walkConditions(
      SubCubeNode node,
      int hierOrdinal,
      int levelOrdinal,
      int mappingCoord,
      T currentResult,
      List<T> visitResults) {

    // Computed once for the whole node because it depends only on the level, not on the condition.
    final boolean shouldNotVisitLevel = shouldNotVisitLevel(mappingCoord);

    for (final ICondition condition : node.getConditions()) {
      final T mergedResult =
          shouldNotVisitLevel
              ? currentResult
              : visitor.and(
                  currentResult, walkCondition(hierOrdinal, levelOrdinal, mappingCoord, condition));

      walkNode(node.getChildren().get(condition), hierOrdinal, levelOrdinal + 1, mergedResult, visitResults);
    }
  }

  /**
   * Get the visitor result by going down the tree by following values at the current level.
   * Discriminator values are mutually exclusive, so they must be AND'ed with the <code>LEVEL == #
   * VALUE#</code> visit result.
   *
   * @param node The current subCubeNode being discovered (not necessarily a Node but can be a Leaf,
   *     in this case the children ate mutually exclusive).
   * @param hierOrdinal ordinal of the hierarchy in the hierarchy coordinate
   * @param levelOrdinal Harmonized depth of the node. A root level is 1. Once equals to the
   *     hierarchy depth (including All level), then we know we have reached a leaf. This is used to
   *     properly map on the locations.
   * @param mappingCoord unique identifier of the current level used by the visitor
   * @param currentResult See {@link #walkSubCube}
   * @param visitResults a list for results to be accumulated
   */
  protected void walkValues(
      SubCubeNode node,
      int hierOrdinal,
      int levelOrdinal,
      int mappingCoord,
      T currentResult,
      List<T> visitResults) {
    // When the tree stops at the first real level, all value children are folded into one IN term
    // and their subtrees are not walked.
    if (shouldStopWalkAtThisLevel(hierOrdinal, levelOrdinal, mappingCoord, node)) {
      // The stream is lazy and is consumed only if the level is visited; it must not be read
      // twice.
      final Stream<Object> acceptedValues =
          collectAcceptedValuesSingleLevel(hierOrdinal, levelOrdinal, mappingCoord, node);

      final T visitResult =
          computeIfLevelShouldBeVisited(mappingCoord, c -> walkInDiscriminators(c, acceptedValues.iterator()));
      visitResults.add(visitResult);
    } else {
      final Set<Map.Entry<Object, SubCubeNode>> children = node.getChildren().entrySet();
      for (final Map.Entry<Object, SubCubeNode> child : children) {
        final Object value = child.getKey();
        // Condition keys were handled by walkConditions, and null keys are skipped here.
        if (value instanceof ICondition || value == null) {
          continue;
        }

        // Keep only the values of level #levelOrdinal
        final T equalsResult =
            computeIfLevelShouldBeVisited(
                mappingCoord,
                c -> {
                  // String keys are member names that must be turned into discriminators; other
                  // keys are used as discriminators directly.
                  if (value instanceof String s) {
                    return walkEqualString(hierOrdinal, levelOrdinal, c, s);
                  } else {
                    return walkEqualDiscriminator(c, value);
                  }
                });

        walkNode(child.getValue(), hierOrdinal, levelOrdinal + 1, visitor.and(currentResult, equalsResult), visitResults);
      }
    }
  }

  protected T computeIfLevelShouldBeVisited(int mappingCoord, IntFunction<T> supplier) {
    // Ignored analysis levels give TRUE, which is neutral under AND, so the supplier is never
    // called for them.
    if (shouldNotVisitLevel(mappingCoord)) {
      return visitor.alwaysTrue();
    }
    return supplier.apply(mappingCoord);
  }

  /**
   * Whether to stop the walk of the tree at this level
   *
   * @param hierOrdinal ordinal of the hierarchy in the hierarchy coordinate
   * @param levelOrdinal Harmonized depth of the node. A root level is 1. Once equals to the
   *     hierarchy depth (including All level), then we know we have reached a leaf. This is used to
   *     properly map on the locations.
   * @param mappingCoord the identifier of the level coordinate being visited
   * @param node The current subCubeNode being discovered (not necessarily a Node but can be a Leaf,
   *     in this case the children ate mutually exclusive).
   * @return true iff the walk must stop (no collect of values on higher levels), false otherwise
   */
  protected boolean shouldStopWalkAtThisLevel(
      int hierOrdinal, int levelOrdinal, int mappingCoord, SubCubeNode node) {
    // With an All level the first real level is at index 1, otherwise at index 0. Level ordinals
    // are one-based, so levelOrdinal - 1 is compared to this index.
    final int firstLvlIndex = mapping.hierarchyHasAll(hierOrdinal) ? 1 : 0;
    if (levelOrdinal - 1 != firstLvlIndex) {
      return false;
    } else if (mapping.isAnalysisLevel(mappingCoord)) {
      return false;
    } else if (mapping.getLevels(hierOrdinal).size() == 1 + firstLvlIndex) {
      return true;
    } else {
      // Otherwise folding is done only when the restriction goes no deeper than this level.
      return node.getRestrictionMaximumDepth() == firstLvlIndex;
    }
  }

  protected Stream<Object> collectAcceptedValuesSingleLevel(
      int hierOrdinal, int levelOrdinal, int mappingCoord, SubCubeNode node) {
    return node.getChildren().keySet().stream()
        .filter(o -> !(o instanceof ICondition) && o != null)
        .map(
            value -> {
              if (value instanceof String s) {
                return getDiscriminatorFromString(hierOrdinal, levelOrdinal, mappingCoord, s);
              }
              return value;
            })
        .filter(Objects::nonNull);
  }

  /**
   * Dispatch the transformation of the supplied condition into a visitor call.
   *
   * <p>The unprocessed conditions are referenced by the root nodes. In this case the several
   * conditions are considered as OR'ed at the level of an hierarchy, but AND'ed at the whole hyper
   * cube level
   *
   * @param hierOrdinal ordinal of the hierarchy in the hierarchy coordinate
   * @param levelOrdinal the identifier of the level coordinate being visited
   * @param condition to transform
   * @return transformed visit result for this condition
   */
  protected T walkCondition(int hierOrdinal, int levelOrdinal, int mappingCoord, ICondition condition) {
    if (condition instanceof EqualCondition eqCondition) {
      final Object param = eqCondition.getMatchingParameter();
      return walkEqualDiscriminator(mappingCoord, param);
    } else if (condition instanceof NotCondition notCondition) {
      // Only the first inner condition is taken, so the negation assumes a single operand.
      final ICondition underlying = notCondition.getConditions()[0];
      return visitor.not(walkCondition(hierOrdinal, levelOrdinal, mappingCoord, underlying));
    } else if (condition instanceof ToStringEqualCondition stringEqCondition) {
      final String param = stringEqCondition.getMatchingParameter();
      return walkEqualString(hierOrdinal, levelOrdinal, mappingCoord, param);
    } else if (condition instanceof InCondition inCondition) {
      // Unchecked cast: the parameter of an InCondition is assumed to be a collection.
      final Collection<Object> param = (Collection<Object>) inCondition.getMatchingParameter();
      return walkInDiscriminators(mappingCoord, param.iterator());
    } else if (condition instanceof FalseCondition) {
      return visitor.alwaysFalse();
    } else if (condition instanceof TrueCondition) {
      return visitor.alwaysTrue();
    } else if (condition instanceof LikeCondition likeCondition) {
      return walkLikeCondition(mappingCoord, likeCondition);
    } else if (condition instanceof IsInStringCondition isInStrCondition) {
      return walkIsInStrCondition(
          hierOrdinal, levelOrdinal, mappingCoord, condition, isInStrCondition);
    } else if (condition instanceof LowerEqualCondition leqCondition) {
      return walkComparisonCondition(mappingCoord, leqCondition, visitor::lessOrEqual);
    } else if (condition instanceof LowerCondition ltCondition) {
      return walkComparisonCondition(mappingCoord, ltCondition, visitor::less);
    } else if (condition instanceof GreaterEqualCondition geqCondition) {
      return walkComparisonCondition(mappingCoord, geqCondition, visitor::greaterOrEqual);
    } else if (condition instanceof GreaterCondition gtCondition) {
      return walkComparisonCondition(mappingCoord, gtCondition, visitor::greater);
    } else if (condition == null) {
      // A null condition is treated as an equality on null, which gives TRUE.
      return walkEqualDiscriminator(mappingCoord, null);
    } else {
      return walkUnknownCondition(hierOrdinal, levelOrdinal, mappingCoord, condition);
    }
  }

  private T walkLikeCondition(int mappingCoord, LikeCondition likeCondition) {
    if (mappingCoord == ALL_LEVEL) {
      // On the All level the pattern is tested against the literal "AllMember", so the result is a
      // constant.
      return likeCondition.evaluate("AllMember") ? visitor.alwaysTrue() : visitor.alwaysFalse();
    }
    return visitor.like(mappingCoord, likeCondition.getPattern());
  }

  private T walkIsInStrCondition(
      int hierOrdinal,
      int levelOrdinal,
      int mappingCoord,
      ICondition condition,
      IsInStringCondition isInStrCondition) {
    if (mappingCoord == ALL_LEVEL) {
      return isInStrCondition.evaluate("AllMember") ? visitor.alwaysTrue() : visitor.alwaysFalse();
    }
    final Option<T> result = visitor.isInStr(mappingCoord, isInStrCondition.getValues());
    // When the visitor cannot express the string set, the walker falls back to evaluating the
    // condition member by member.
    return result.isOk() ? result.get() : walkUnknownCondition(hierOrdinal, levelOrdinal, mappingCoord, condition);
  }

  private T walkComparisonCondition(
      int mappingCoord, MatchingCondition condition, BiFunction<Integer, Object, T> visitorFunction) {
    if (mappingCoord == ALL_LEVEL) {
      // Ordering comparisons never match the All member.
      return visitor.alwaysFalse();
    }
    return visitorFunction.apply(mappingCoord, condition.getMatchingParameter());
  }

  /**
   * Transform an unknown condition into a visit result by evaluating it on every member of the
   * current level and combine every thing in an <code>IN([members matching the condition])
   * </code>.
   *
   * @param hierOrdinal ordinal of the hierarchy in the hierarchy coordinate
   * @param levelOrdinal Harmonized depth of the node. A root level is 1. Once equals to the
   *     hierarchy depth (including All level), then we know we have reached a leaf. This is used to
   *     properly map on the locations.
   * @param condition Tho transform in visit result
   * @return transformed visit result for this condition
   */
  protected T walkUnknownCondition(
      int hierOrdinal, int levelOrdinal, int mappingCoord, ICondition condition) {
    // levelOrdinal - 1 gives the zero-based level index. The condition is applied to
    // discriminators, and the iterator is consumed lazily by the visitor's in().
    final Iterator<? extends IAxisMember> members =
        ((IAxisHierarchy) hierarchies.get(hierOrdinal)).membersIterator(levelOrdinal - 1);
    final Iterator<Object> acceptedValues =
        StreamUtil.toStream(members)
            .map(IAxisMember::getDiscriminator)
            .filter(condition::evaluate)
            .iterator();
    return walkInDiscriminators(mappingCoord, acceptedValues);
  }

  /**
   * Transform a {@link String} in discriminator and build the corresponding visitor call
   *
   * @param hierOrdinal ordinal of the hierarchy in the hierarchy coordinate
   * @param levelOrdinal Harmonized depth of the node. A root level is 1. Once equals to the
   *     hierarchy depth (including All level), then we know we have reached a leaf. This is used to
   *     properly map on the locations.
   * @param mappingCoord unique identifier of the current level used by the visitor
   * @param param the {@link String} value of the query
   */
  protected T walkEqualString(
      int hierOrdinal, int levelOrdinal, int mappingCoord, String param) {
    // A null name puts no restriction on the level.
    if (param == null) {
      return visitor.alwaysTrue();
    }
    final Object allowedValue =
        getDiscriminatorFromString(hierOrdinal, levelOrdinal, mappingCoord, param);
    // A name with no discriminator (for example a converter returning null) cannot match, so the
    // result is FALSE rather than TRUE.
    if (allowedValue == null) {
      return visitor.alwaysFalse();
    } else {
      return walkEqualDiscriminator(mappingCoord, allowedValue);
    }
  }

  /**
   * Build the {@link #visitor} callback for {@link IFilterVisitor#equals(int, Object)}, this is the
   * default behavior in case of a {@link EqualCondition}.
   *
   * @param mappingCoord unique identifier of the current level used by the visitor
   * @param param Expected discriminator value for this comparison
   */
  protected T walkEqualDiscriminator(int mappingCoord, Object param) {
    // A null discriminator puts no restriction, which differs from the FALSE given for an
    // unresolved name.
    if (param == null) {
      return visitor.alwaysTrue();
    } else if (mappingCoord == ALL_LEVEL) {
      if ("AllMember".equals(param)) {
        return visitor.alwaysTrue();
      } else {
        return visitor.alwaysFalse();
      }
    } else {
      return visitor.equals(mappingCoord, param);
    }
  }

  /**
   * Build the {@link #visitor} callback for {@link IFilterVisitor#in} combining the value of <code>
   * acceptedValues</code> in an "OR" fashion.
   *
   * @param mappingCoord unique identifier of the current level used by the visitor
   * @param acceptedValues Expected discriminator values for this comparison
   */
  protected T walkInDiscriminators(int mappingCoord, Iterator<Object> acceptedValues) {
    // A null iterator means unrestricted; an empty iterator is not the same: on the All level it
    // gives FALSE, otherwise it goes to in().
    if (acceptedValues == null) {
      return visitor.alwaysTrue();
    } else if (mappingCoord == ALL_LEVEL) {
      if (!acceptedValues.hasNext()) {
        return visitor.alwaysFalse();
      }

      boolean allMemberSelected = false;
      // Stops as soon as "AllMember" is seen, so the rest of the iterator may be left unread.
      while (!allMemberSelected && acceptedValues.hasNext()) {
        allMemberSelected = "AllMember".equals(acceptedValues.next());
      }

      if (allMemberSelected) {
        return visitor.alwaysTrue();
      } else {
        return visitor.alwaysFalse();
      }
    } else {
      return visitor.in(mappingCoord, acceptedValues);
    }
  }

  /** Transforms a {@link String} representation of a subcube into its corresponding value. */
  protected Object getDiscriminatorFromString(
      int hierOrdinal, int levelOrdinal, int mappingCoord, String param) {
    if (param == null) {
      return null;
    } else if (mappingCoord == ALL_LEVEL) {
      return param;
    }

    final Function<String, Object> converter =
        mapping.getLevelInfo(mappingCoord).getNameToDiscriminatorConverter();
    // The level's own name-to-discriminator converter is preferred over a member lookup.
    if (converter != null) {
      return converter.apply(param);
    }

    // Fall back on first value of hierarchy looked up by name
    CancellationUtils.checkCurrentInterruption();
    // The path is null-padded except at the current depth; for example, with levelOrdinal 3 it is
    // [null, null, name], leaving the upper levels open.
    final String[] path = new String[levelOrdinal];
    path[levelOrdinal - 1] = param;
    final Iterator<? extends IAxisMember> matchingMembers =
        ((IAxisHierarchy) hierarchies.get(hierOrdinal)).membersIterator(path);

    if (!matchingMembers.hasNext()) {
      // An unknown name is returned as-is, so the equality built from it matches no member.
      return param; // we'll have no match anyway
    }
    // If several members share the name, only the first one's discriminator is used.
    return matchingMembers.next().getDiscriminator();
  }

  /**
   * Does the visitor ignore the analysis levels when it is constructed?
   *
   * @param mappingCoord identifier of the current level used by the visitor
   * @return whether an analysis hierarchy should be ignored
   */
  protected boolean shouldNotVisitLevel(final int mappingCoord) {
    return visitor.shouldIgnoreAnalysisLevels() && isAnalysisLevel(mappingCoord);
  }

  protected boolean isAnalysisLevel(int mappingCoord) {
    return mapping.isAnalysisLevel(mappingCoord);
  }

  protected int getMappingCoordinate(int hierOrdinal, int levelOrdinal) {
    // Ordinal 1 on a hierarchy with an All level maps to the sentinel; all other ordinals map
    // through the zero-based level index.
    if (mapping.hierarchyHasAll(hierOrdinal) && levelOrdinal == 1) {
      return ALL_LEVEL;
    } else {
      return mapping.getCoordinate(hierOrdinal, levelOrdinal - 1);
    }
  }
}
