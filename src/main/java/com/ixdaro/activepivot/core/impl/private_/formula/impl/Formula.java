package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.UnderlyingMeasuresPrefetcher;
import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.internal.cellset.impl.PointListRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure;
import com.ixdaro.activepivot.core.intf.api.postprocessing.UnknownUnderlyingMeasureRuntimeException;
import com.ixdaro.activepivot.core.intf.internal.cellset.IScopedAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.formula.IOperand;
import com.ixdaro.activepivot.core.intf.internal.formula.IOperator;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesCore;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.private_.formula.IFormula;
import com.ixdaro.activepivot.core.intf.private_.formula.IOperandData;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.records.api.IRecordReader;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dynamic formula with members referring to other members (indices, measures, ...) defined in other
 * hierarchies (common dimension).<br>
 * The usage of formulas is advised in cases where there are <b>contextual</b> measures that might
 * require additional information that is not known at the moment when the query is done.<br>
 * A dynamic formula is made up of operands and operators:<br>
 *
 * <ul>
 *   <li>Operand: this component contains the reference to an Activepivot object such as a measure
 *       or an indice.
 *   <li>Operator: used to perform the operation: +,-,*,/,abs, ... A formula is a String expression
 *       with an explicit syntax to be parsed and then evaluated. Operand and operator can be nested
 *       in formula.
 * </ul>
 *
 * <p>Technical point:
 *
 * <p>The first phase is to create a parsed formula that contains as many elements as we find in the
 * formula: operands will be transformed to {@link IOperand} interpretive objects, operators will be
 * transformed to {@link com.ixdaro.activepivot.core.intf.internal.formula.IOperator}
 * interpretive objects and for each nested formula we will create {@link Formula} object. In the
 * case where the formula is used in a cellset, it will be compiled and this phase will create the
 * necessary structure to perform the final calculation in a single pass (see {@link CompiledFormula}
 * and {@link CompiledOperand}). In this case the calculation is done with a {@link
 * TransformationProcedure} (see {@link Formula#createTransformProcedure}).
 *
 * @see IOperand
 * @see com.ixdaro.activepivot.core.intf.internal.formula.IOperator
 */
public class Formula implements IFormula, Serializable {

  private static final long serialVersionUID = -6662218341709606922L;

  protected static final Logger logger = MessagesCore.getLogger(Formula.class);

  /** Pattern of an innermost expression between parentheses. */
  protected static final Pattern parenthesesPattern = Pattern.compile("\\([^\\(\\)]*\\)");
  /** Prefix in symbolic name of member that replaces strings containing parentheses */
  protected static final String MEMBER_NAME_PREFIX = "MEMBER-DESC-";
  /** Prefix in symbolic name of subformula */
  protected static final String SUB_FORMULA_PREFIX = "FORMULA-";
  /** Pattern of a symbolic name of operand that replaces a string containing parentheses */
  protected static final Pattern MEMBER_NAME_PATTERN = Pattern.compile(MEMBER_NAME_PREFIX + "[\\d]*");
  /** Pattern of a string (designating a member) containing parentheses */
  protected static final Pattern MEMBER_NAME_WITH_PARENTHESES_PATTERN =
      Pattern.compile("\\[[^\\[\\]\\(\\)]*[\\(\\)][^\\[\\]]*\\]");
  /** Pattern of a symbolic name of subformula */
  protected static final Pattern subFormulaPattern = Pattern.compile(SUB_FORMULA_PREFIX + "[\\d]*");
  /** Pattern of any member */
  protected static final Pattern anyMemberPattern = Pattern.compile("[^,]{1,}\\[[^\\[\\]]*\\]|[^,]{1,}");
  /** Pattern splitting operands elements *. */
  protected static final Pattern operandElementsSeparatorPattern = Pattern.compile("\\[|\\]|,|:{2}");

  protected final Set<Object> availableOperands;
  protected final Set<Object> availableOperators;
  protected final Pattern operandsPattern;
  protected final Pattern operatorsPattern;
  protected final List<Object> members;
  protected final String stringRepresentation;
  protected final WeakReference<IActivePivot> pivotReference;
  protected final IMeasuresProvider measuresProvider;

  protected final String[] underlyingMeasures;

  public Formula(
      final IActivePivot pivot, final IMeasuresProvider measuresProvider, final String formula) {
    // A top-level formula starts with an empty map, and the same map is then shared by every
    // nested sub-formula. This keeps FORMULA-n names unique across the whole tree.
    this(pivot, measuresProvider, formula, new HashMap<>());
  }

  protected Formula(
      final IActivePivot pivot,
      final IMeasuresProvider measuresProvider,
      final String formula,
      final Map<String, Formula> subFormulas) {
    // Operand and operator keys are read from the registry for each instance, so both patterns
    // only match plugins registered when the formula is built.
    availableOperands = Registry.getExtendedPlugin(IOperand.class).keys();
    availableOperators = Registry.getPlugin(IOperator.class).keys();
    operandsPattern = operandsPattern();
    operatorsPattern = operatorsPattern();
    this.pivotReference = new WeakReference<>(pivot);
    this.measuresProvider = measuresProvider;
    members = parse(formula, subFormulas);
    stringRepresentation = formula;

    // The underlying measures must resolve here, so an unknown measure fails at construction
    // rather than at query time. Their names are stored as returned by the provider, which may
    // differ from the requested names.
    final Set<String> underlyingMeasuresSet = getUnderlyingMeasures();
    final String[] newUnderlyingMeasures = new String[underlyingMeasuresSet.size()];
    int i = 0;
    for (final String underlyingMeasure : underlyingMeasuresSet) {
      final IMeasureMember measureMember = measuresProvider.getMeasure(underlyingMeasure);
      if (measureMember == null) {
        throw new UnknownUnderlyingMeasureRuntimeException(
            underlyingMeasure,
            "Error initializing formula "
                + stringRepresentation
                + ". The underlying measure '"
                + underlyingMeasure
                + "' is unknown. Available measures are: "
                + measuresProvider.getAllMeasureNames());
      }
      // The array order follows the iteration order of the returned set. evaluate relies on this
      // order to look up measure ids.
      newUnderlyingMeasures[i++] = measureMember.getName();
    }
    underlyingMeasures = newUnderlyingMeasures;
  }

  /**
   * Parse formula in a list of objects, Operands object are transformed in {@link IOperand} Operator
   * object are transformed in {@link
   * com.ixdaro.activepivot.core.intf.internal.formula.IOperator} Nested formula are transformed
   * in Formula.
   *
   * <p>Note that a DESC member may contain expressions in parenthesis. To prevent the parsing to be
   * troubled by these parentheses, DESC members are replaced by a placeholder (symbolic name,
   * starting with {@link #MEMBER_NAME_PREFIX}) before parsing, and then replaced back to their
   * content. It may happen that this parsing reveals one or more subFormulas.
   *
   * @param formulaExpr the full formula expression.
   * @return resulting list of objects of formula.
   */
  protected List<Object> parse(
      final String formulaExpr, final Map<String, Formula> subFormulas) {
    final List<Object> createdMembers = new ArrayList<>();
    final Map<String, String> memberDescReplacement = new HashMap<>();

    String substitutionFormulaExpr = formulaExpr;
    Matcher memberDescMatcher;

    /*
     * First parsing step: Replace all DESC members that contain parentheses (or braces) by
     * a DESC member symbolic name. These members' contents are described in a map.
     */
    while (true) {
      // Each pass rebuilds the matcher on the rewritten string, because replaceFirst gives a new
      // string and changes every later offset.
      memberDescMatcher =
          MEMBER_NAME_WITH_PARENTHESES_PATTERN.matcher(substitutionFormulaExpr);
      final boolean atLeastOneMatch = memberDescMatcher.find();
      if (!atLeastOneMatch) {
        break;
      } else {
        String groupString = memberDescMatcher.group();
        // Remove first and last characters (brackets).
        groupString = groupString.substring(1, groupString.length() - 1);

        // The size of the map is the next index, so the names go MEMBER-DESC-0, MEMBER-DESC-1 and
        // so on, with no reuse. For example, [a(b)] becomes [MEMBER-DESC-0].
        final String replacementString =
            MEMBER_NAME_PREFIX + memberDescReplacement.size();
        memberDescReplacement.put(replacementString, groupString);
        substitutionFormulaExpr =
            memberDescMatcher.replaceFirst("[" + replacementString + "]");
      }
    }

    /*
     * Second parsing step: Transform sub-formulas delimited by parentheses into symbolic references
     * Each transformed formula is recursively parsed.
     */
    while (true) {
      // The pattern only matches parentheses with no parenthesis inside, so nesting is resolved
      // from the inside out. For example, (x,(y)) first turns (y) into FORMULA-0, and then
      // (x,FORMULA-0) turns into FORMULA-1.
      final Matcher parenthesesMatcher = parenthesesPattern.matcher(substitutionFormulaExpr);
      final boolean atLeastOneMatch = parenthesesMatcher.find();
      if (!atLeastOneMatch) {
        // No more parentheses.
        break;
      }

      // Extract a subformula contained between parentheses.
      final String groupString = parenthesesMatcher.group();
      // Generate symbolic reference for the subformula.
      final String replacementString = SUB_FORMULA_PREFIX + subFormulas.size();

      // Remove first and last characters (parentheses).
      String subFormulaString = groupString.substring(1, groupString.length() - 1);
      // Replace all DESC members that have been protected by a symbolic name replacement in the first
      // step.
      while (true) {
        // The sub-formula text is recursively parsed on its own, so its protected member names
        // must be expanded back first. Its own first step then protects them again under its own
        // local map.
        memberDescMatcher = MEMBER_NAME_PATTERN.matcher(subFormulaString);
        if (!memberDescMatcher.find()) {
          break;
        } else {
          final String memberDescName = memberDescMatcher.group();
          final String memberDescValue = memberDescReplacement.get(memberDescName);
          subFormulaString = memberDescMatcher.replaceFirst(Matcher.quoteReplacement(memberDescValue));
        }
      }

      // Create the new sub-formula, store it in the map and replace the parentheses expression
      // by the symbolic reference in the formula expression.
      Formula subFormula = null;
      try {
        subFormula = createSubFormula(subFormulaString, subFormulas);
      } catch (final IxdaRoRuntimeException e) {
        throw new IxdaRoRuntimeException(
            e,
            "Formula <{0}> impossible to create sub-formula <{1}>",
            formulaExpr,
            subFormulaString);
      }
      // A sub-formula whose parenthesised text appears twice is parsed twice and stored under two
      // separate names.
      subFormulas.put(replacementString, subFormula);
      substitutionFormulaExpr = parenthesesMatcher.replaceFirst(replacementString);
    }

    /*
     * Third parsing step: Extract all members, replacing their associated DESC member back
     * to their content.
     */
    while (true) {
      // After this loop the expression has no MEMBER-DESC placeholders left. Member text is passed
      // raw to the operand parsers, brackets included.
      memberDescMatcher = MEMBER_NAME_PATTERN.matcher(substitutionFormulaExpr);
      if (!memberDescMatcher.find()) {
        break;
      } else {
        final String groupString = memberDescMatcher.group();
        final String replacementString = memberDescReplacement.get(groupString);
        substitutionFormulaExpr =
            memberDescMatcher.replaceFirst(Matcher.quoteReplacement(replacementString));
      }
    }

    // Finds all comma separated elements, each element possibly ending with a part in square
    // brackets (eg [a],b,[c] will provide [a] / b / [c] as a sequence of 3 members).
    final Matcher matcher = anyMemberPattern.matcher(substitutionFormulaExpr);
    // Each comma-separated token must be an operand, an operator or a FORMULA-n reference.
    // Anything else aborts the whole parse.
    while (matcher.find()) {
      final String strMember = matcher.group().trim();
      // ---- check strMember type: operand, operator or sub formula.
      if (Pattern.matches(operandsPattern.pattern(), strMember)) {
        // ---- create operand object.
        createdMembers.add(parseOperand(strMember));
      } else if (Pattern.matches(operatorsPattern.pattern(), strMember)) {
        // ---- create operator object.
        createdMembers.add(parseOperator(strMember));
      } else if (Pattern.matches(subFormulaPattern.pattern(), strMember)) {
        // This lookup cannot return null for a name produced in step two, because the put happens
        // before the replacement.
        createdMembers.add(subFormulas.get(strMember));
      } else {
        throw new IxdaRoRuntimeException(
            "Formula <{0}>: impossible to identify member: <{1}>", formulaExpr, strMember);
      }
    }
    return createdMembers;
  }

  protected Formula createSubFormula(
      final String subFormulaString, final Map<String, Formula> subFormulas) {
    return new Formula(pivotReference.get(), measuresProvider, subFormulaString, subFormulas);
  }

  @Override
  public void evaluate(
      final ILocation pointLocation, final IAdvancedAggregatesRetriever advancedAggregatesRetriever)
      throws IxdaRoException {

    // Compilation runs before retrieval, so operand setup errors are raised even when no
    // underlying facts exist.
    final CompiledFormula compiledFormula = compile(pointLocation, advancedAggregatesRetriever);
    final IAggregatesRetrievalResult nonNullLocations =
        advancedAggregatesRetriever.retrieveAggregates(pointLocation, underlyingMeasures);

    if (null != nonNullLocations && !nonNullLocations.isEmpty()) {
      // No need to compute anything if there are no underlying facts.
      final IMeasureMember newMeasure = advancedAggregatesRetriever.getWritingMeasure();
      // The measure ids are looked up in the same order as underlyingMeasures. The transform
      // procedure reads the count at value index 0.
      final IAggregatesRetrievalResult transformedResults =
          nonNullLocations.transform(
              newMeasure,
              nonNullLocations.getMeasureIds(Arrays.asList(underlyingMeasures)),
              createTransformProcedure(
                  compiledFormula, pointLocation, advancedAggregatesRetriever));
      advancedAggregatesRetriever.contribute(transformedResults);
    }
  }

  protected ITransformProcedure createTransformProcedure(
      final CompiledFormula compiledFormula,
      final ILocation pointLocation,
      final IAdvancedAggregatesRetriever advancedAggregatesRetriever) {
    return new TransformationProcedure(compiledFormula, pointLocation, advancedAggregatesRetriever);
  }

  @Override
  public Set<Class<? extends IContextValue>> getContextDependencies() {
    // This returns null, not an empty set, when no operand or sub-formula declares a dependency.
    // Callers must handle null.
    Set<Class<? extends IContextValue>> dependencies = null;
    for (final Object member : members) {
      if (member instanceof IOperand) {
        final IOperand operand = (IOperand) member;
        final Set<Class<? extends IContextValue>> operandDependencies =
            operand.getContextDependencies();

        if (null != operandDependencies) {
          if (dependencies == null) {
            dependencies = new HashSet<>(operandDependencies.size());
          }
          dependencies.addAll(operandDependencies);
        }
      } else if (member instanceof IFormula) {
        final IFormula subFormula = (IFormula) member;
        final Set<Class<? extends IContextValue>> subFormulaDependencies =
            subFormula.getContextDependencies();

        if (null != subFormulaDependencies) {
          if (null == dependencies) {
            dependencies = new HashSet<>(subFormulaDependencies.size());
          }
          dependencies.addAll(subFormulaDependencies);
        }
      }
    }
    // A nested formula contributes its own dependencies, so the result is the union over the whole
    // tree.
    return dependencies;
  }

  @Override
  public List<IPrefetcher<?>> getPrefetchers() {
    List<IPrefetcher<?>> prefetchers = null;
    for (final Object member : members) {
      if (member instanceof IOperand) {
        final IOperand operand = (IOperand) member;
        final IPrefetcher<?> operandScopePrefetcher = operand.getScopePrefetcher();

        if (null != operandScopePrefetcher) {
          if (null == prefetchers) {
            prefetchers = new ArrayList<>(2);
          }

          prefetchers.add(operandScopePrefetcher);
        }
      } else if (member instanceof IFormula) {
        final IFormula subFormula = (IFormula) member;
        final List<IPrefetcher<?>> subFormulaPrefetchers = subFormula.getPrefetchers();

        if (null != subFormulaPrefetchers) {
          if (null == prefetchers) {
            prefetchers = new ArrayList<>(subFormulaPrefetchers.size() + 1);
          }

          prefetchers.addAll(subFormulaPrefetchers);
        }
      }
    }

    // Add our prefetcher
    if (null == prefetchers) {
      // The list is never null from here on, even when it stays empty.
      prefetchers = new ArrayList<>(1);
    }

    // Prefetch the count measure used to decide whether the formula is evaluated.
    if (underlyingMeasures.length == 1
        && underlyingMeasures[0] != null
        && underlyingMeasures[0].contains("contributors.COUNT")) {
      prefetchers.add(new UnderlyingMeasuresPrefetcher(measuresProvider, "contributors.COUNT"));
    }
    return prefetchers;
  }

  @Override
  public Set<String> getUnderlyingMeasures() {
    // The formula's only direct underlying measure is the count. Operand measures are fetched
    // through their own scope prefetchers, and this single entry is what shouldEvaluate reads at
    // index 0.
    return Collections.singleton("contributors.COUNT");
  }

  protected CompiledFormula compile(
      final ILocation pointLocation,
      final IAdvancedAggregatesRetriever advancedAggregatesRetriever)
      throws IxdaRoException {

    // A new compiled tree is built per evaluate call, so the operand data cached in each
    // CompiledOperand is tied to one point location.
    final List<Object> compiledElements = new ArrayList<>(members.size());

    for (final Object member : members) {
      if (member instanceof IOperand) {
        final IOperand operand = (IOperand) member;
        compiledElements.add(
            new CompiledOperand(operand, operand.getScopePrefetcher(), pointLocation));
      } else if (member instanceof Formula) {
        final Formula subFormula = (Formula) member;
        compiledElements.add(subFormula.compile(pointLocation, advancedAggregatesRetriever));
      } else {
        // Operators are shared as they are, with no per-call copy.
        compiledElements.add(member);
      }
    }

    return new CompiledFormula(compiledElements);
  }

  @Override
  public String toString() {
    return stringRepresentation;
  }


  /**
   * Parse operand expression.
   *
   * @param operandExpr expression of the operand.
   */
  protected IOperand parseOperand(final String operandExpr) {
    // ---- split into operand elements
    final String[] operandElements =
        operandExpr.split(operandElementsSeparatorPattern.pattern());

    // Fill list of parameters of operand.
    final List<String> parameters = new ArrayList<>();
    // Element 0 is the plugin key, and the rest are its parameters. For example,
    // aggregatedValue[pnl.SUM] splits into "aggregatedValue" and "pnl.SUM".
    for (int i = 1; i < operandElements.length; i++) {
      parameters.add(operandElements[i]);
    }
    try {
      // ---
      // --- Create operand object
      // ---
      return Registry.getExtendedPluginValue(IOperand.class, operandElements[0])
          .create(pivotReference.get(), measuresProvider, parameters);
    } catch (final IxdaRoRuntimeException e) {
      throw new IxdaRoRuntimeException("Impossible to create operand: " + operandExpr, e);
    }
  }

  /**
   * Parse operator expression.
   *
   * @param operatorExpr expression of the operator.
   */
  protected IOperator parseOperator(final String operatorExpr) {
    return Registry.getPluginValue(IOperator.class, operatorExpr);
  }


  /** Return pattern matching all the Operand contained in a formula. */
  public Pattern operandsPattern() {
    final StringBuilder strPattern = new StringBuilder();
    for (final Object key : availableOperands) {
      final String operandPattern = Pattern.quote(key.toString()) + "\\[[^\\[\\]]*\\]";
      strPattern.append(operandPattern);
      strPattern.append("|");
    }
    // With no registered operands or operators, this substring call gets an index of -1 and
    // throws.
    final String joined = strPattern.substring(0, strPattern.length() - 1);
    return Pattern.compile(joined);
  }

  /** Return pattern matching all the Operator contained in a formula. */
  public Pattern operatorsPattern() {
    final StringBuilder strPattern = new StringBuilder();
    for (final Object key : availableOperators) {
      final String operatorPattern = Pattern.quote(key.toString());
      strPattern.append(operatorPattern);
      strPattern.append("|");
    }
    final String joined = strPattern.substring(0, strPattern.length() - 1);
    return Pattern.compile(joined);
  }

  /**
   * Return pattern that reunited other pattern.
   *
   * @param patterns patterns to add to orPattern.
   * @return orPattern matching any of the given patterns.
   */
  public Pattern orOperation(final Pattern... patterns) {
    final StringBuilder strPattern = new StringBuilder();
    for (int i = 0; i < patterns.length; i++) {
      strPattern.append(patterns[i].pattern());
      if (i < patterns.length - 1) {
        strPattern.append("|");
      }
    }
    return Pattern.compile(strPattern.toString());
  }

  /**
   * To retrieve the formula components as their original string. WARNING: Formulas are checked for
   * consistency at creation. The contextual information and options of {@link IOperand}s may be
   * kept in their inner state instead of being stored within this object. <br>
   * This method may be useful for test/validation purposes but it is not a functionality provided
   * by the API.
   */
  @Override
  public List<Object> getMembers() {
    return Collections.unmodifiableList(members);
  }

  /**
   * Compiled formula.
   *
   * <ul>
   *   <li>Perform cellset calculation.
   *   <li>This allows, at the true cellset calculation, to reuse the parsed formula and the
   *       intermediate evaluation results.
   * </ul>
   */
  protected static class CompiledFormula {
    /** Formula made up of operands, operators or CompiledFormulas. */
    protected final List<Object> compiledElements;

    /**
     * Create a compiled formula.
     *
     * @param compiledElements components of the compiled formula including {@link CompiledOperand},
     *     {@link CompiledFormula} and {@link IOperator} interpreter objects.
     */
    public CompiledFormula(final List<Object> compiledElements) {
      this.compiledElements = compiledElements;
    }

    /**
     * Evaluate the compiled formula. Recursive method that evaluates each operand and each other
     * compiled formula. Once an operand is evaluated then an operator is evaluated, starting with
     * the topmost operator that will contain in one of its arguments the result of a compiled
     * operand.
     *
     * <p>For instance, let x = operandTest.
     *
     * <p>If the compiled formula is this list:
     *
     * <ul>
     *   <li>0: operator(A)
     *   <li>1: operator(B)
     *   <li>2: operator(C)
     *   <li>3: operandX
     *   <li>4: other operand value
     * </ul>
     *
     * <p>The process is as follows:
     *
     * <ol>
     *   <li>Evaluate operandX: e.g. operandX(2016)
     *   <li>Store result into list of values (storedValues)
     *   <li>Evaluate operator(C) using the values stored: operator(C)(storedValues). The result is
     *       stored in the list of results that will continue to be evaluated.
     *   <li>other operand value is seen
     *   <li>in this case the operand other value is stored in result list
     *   <li>Now the element operator(B) is taken for evaluation.
     *   <li>Once evaluated, the result is kept in the result list
     *   <li>And then the last top level operator element will be evaluated.
     *   <li>Then one has the final result. operator(A)(operator(B)(operator(C)(operandX))))
     * </ol>
     *
     * @throws IxdaRoException in case of error during operand creation or during operand
     *     evaluation.
     */
    public List<Object> evaluate(
        final ILocation evaluationLocation,
        final IActivePivot pivot,
        final ILocation contextLocation,
        final IAdvancedAggregatesRetriever retriever)
        throws IxdaRoException {
      // A copy is used because results are pushed back onto the front of this queue. The stored
      // compiledElements list must stay unchanged for the next point.
      final LinkedList<Object> dynamicFormula = new LinkedList<>();
      dynamicFormula.addAll(compiledElements);
      final List<Object> operandsValues = new ArrayList<>();
      while (!dynamicFormula.isEmpty()) {
        final Object member = dynamicFormula.poll();
        if (member instanceof CompiledOperand) {
          final CompiledOperand compiledOperand = (CompiledOperand) member;
          // ---- return the value of the compiled operand.
          final List<Object> values =
              compiledOperand.getValues(
                  evaluationLocation, pivot, contextLocation, (IInternalAdvancedAggregatesRetriever) retriever);
          operandsValues.addAll(values);
        } else if (member instanceof CompiledFormula) {
          final CompiledFormula compiledSubFormula = (CompiledFormula) member;
          // ---- compiled subformula so get a value.
          final List<Object> values = compiledSubFormula.evaluate(evaluationLocation, pivot, contextLocation, retriever);
          operandsValues.addAll(values);
        } else if (member instanceof IOperator) {
          final IOperator operator = (IOperator) member;
          List<Object> results;
          // -1 means the operator consumes every value accumulated so far.
          if (operator.getNbOfOperands() == -1) {
            // -- evaluate operator. Pass to the operator the list of intermediate result.
            results = operator.evaluate(operandsValues);
          } else {
            // A fixed-arity operator takes the last N accumulated values. Earlier values are kept
            // in front of its results. For example, with values [a,b,c] and arity 2, the result
            // list is [a, op(b,c)].
            if (operator.getNbOfOperands() > operandsValues.size()) {
              throw new IxdaRoException(
                  MessageUtil.formMessage(
                      "Formula evaluation exception: the operator {0} takes {1} operands but the current number of evaluated operands accumulated is {2}.",
                      operator.key(),
                      operator.getNbOfOperands(),
                      operandsValues.size()));
            }
            results = new ArrayList<>();
            results.addAll(
                operandsValues.subList(0, operandsValues.size() - operator.getNbOfOperands()));
            final List<Object> subListOfOperands =
                operandsValues.subList(
                    operandsValues.size() - operator.getNbOfOperands(), operandsValues.size());
            results.addAll(operator.evaluate(subListOfOperands));
          }
          // -- reinitialize intermediate result.
          operandsValues.clear();
          if (null != results) {
            dynamicFormula.addAll(0, results);
          }
        } else {
          operandsValues.add(member);
        }
      }
      return operandsValues;
    }

    @Override
    public String toString() {
      return Objects.toString(compiledElements);
    }
  }

  /**
   * Compiled operand.
   *
   * <ul>
   *   <li>For each operand in the formula. It specifies how to perform the cellset calculation.
   *   <li>This allows to reuse the parsed formula and the intermediate evaluation results at the
   *       true cellset calculation.
   * </ul>
   */
  protected class CompiledOperand {
    /** Operand shared by the formula. */
    protected final IOperand operand;
    /** Prefetcher retrieved from the operand */
    protected final IPrefetcher<?> scopePrefetcher;

    /** Position in the formula, or simple point if the operand is not used in a formula. */
    protected final ILocation contextLocation;

    /**
     * Operand data created for the evaluated position. The same compiler operand can be used at
     * different positions.
     */
    protected IOperandData operandData;

    /**
     * Create a compiled operand.
     *
     * @param operand operand to compile.
     * @param scopePrefetcher prefetcher of the operand, may be null.
     * @param contextLocation position of the operand in formula.
     */
    public CompiledOperand(
        final IOperand operand,
        final IPrefetcher<?> scopePrefetcher,
        final ILocation contextLocation) {
      this.operand = operand;
      this.contextLocation = contextLocation;
      this.scopePrefetcher = scopePrefetcher;
    }

    /**
     * Return the value of the operand: retrieve the value of the operand based on the {@link
     * IOperandData} interface. The operand data is evaluated once, with the prefetched aggregates
     * of the operand if it has a prefetcher, and then reused.
     *
     * @param evaluationLocation Location to evaluate.
     * @param pivot Pivot.
     * @param contextLocation Context location.
     * @param retriever advancedAggregatesRetriever
     * @return Values used to create the operand's data.
     * @throws IxdaRoException in case of error during operand evaluation.
     */
    protected List<Object> getValues(
        final ILocation evaluationLocation,
        final IActivePivot pivot,
        final ILocation contextLocation,
        final IInternalAdvancedAggregatesRetriever retriever)
        throws IxdaRoException {
      // The operand data is computed once, using the context location, and then reused for every
      // evaluation location this compiled operand sees.
      if (operandData == null) {
        if (null != scopePrefetcher) {
          final Collection<? extends IPrefetchRequest<?>> prefetchRetrievals =
              scopePrefetcher.computePrefetches(
                  contextLocation, CubeFilter.getFromContext(pivot.getContext()));
          final IScopedAggregatesRetrievalResult prefetchResults =
              retriever.retrieveAggregates(prefetchRetrievals);

          operandData = operand.evaluate(contextLocation, prefetchResults);
        } else {
          operandData = operand.evaluate(contextLocation, null);
        }
      }

      return operandData.getValues(evaluationLocation);
    }

    @Override
    public String toString() {
      return Objects.toString(operand);
    }
  }

  /**
   * Transform each evaluated point into a value with the compiled formula using:
   *
   * <ul>
   *   <li>Postprocessing context location
   *   <li>PointReader
   *   <li>Future aggregates retriever
   * </ul>
   */
  protected class TransformationProcedure
      extends PointListRetrievalResult.AObjectTransformationProcedure<Object> {
    /** Compiled formula to evaluate */
    protected final CompiledFormula compiledFormula;
    /** Context location of the post-processing. */
    protected final ILocation location;
    /** advanced aggregates retriever. */
    protected final IAdvancedAggregatesRetriever retriever;

    public TransformationProcedure(
        final CompiledFormula compiledFormula,
        final ILocation location,
        final IAdvancedAggregatesRetriever retriever) {
      this.compiledFormula = compiledFormula;
      this.location = location;
      this.retriever = retriever;
    }

    @Override
    protected Object doTransform(
        final IPointLocationReader cellKey, final int pointIndex, final IRecordReader values) {
      // A count of zero or less skips evaluation and writes null for that point.
      if (shouldEvaluate(values)) {
        return evaluateFormula(cellKey);
      }
      return null;
    }

    /** @return true if formula should be evaluated, false if count = 0 to send directly null value */
    protected boolean shouldEvaluate(final IRecordReader values) {
      final long count =
          values.readLong(0); // There is only one retrieved value, the count.
      return count > 0;
    }

    /**
     * @return a object, result of the evaluation of the formula
     */
    protected Object evaluateFormula(final IPointLocationReader pointReader) {
      final List<Object> result;
      try {
        result =
            compiledFormula.evaluate(pointReader, pivotReference.get(), location, retriever);
      } catch (final IxdaRoException e) {
        throw new IxdaRoRuntimeException(e);
      }
      // The result should be contain only and only one object which is the result of evaluation.
      if (result.size() == 1) {
        return result.get(0);
      }
      throw new IxdaRoRuntimeException(
          MessageUtil.formMessage(
              "{0} results was found at the end of the dynamic formula evaluation it should be only one. "
                  + "Please review your formula: {1}",
              result.size(),
              compiledFormula.toString()));
    }
  }
}
