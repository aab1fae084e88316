package com.ixdaro.activepivot.core.impl.internal.postprocessing;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.IMdxContext;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.private_.ITopologyChecker;
import com.ixdaro.activepivot.dist.impl.api.postprocessing.IDistributedPostProcessor;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.internal.util.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Base class for MemberListSearchPostProcessors
 */
public abstract class AMemberListSearchPostProcessor extends AAdvancedPostProcessor implements ITopologyChecker, IDistributedPostProcessor {

  public static final String PATTERN_PROPERTY = "pattern";
  /**
   * Kept as a string so it can serve as a default when reading a properties value.
   */
  public static final String DEFAULT_MAX_NB_RESULTS = "1000";

  /**
   * Value produced for a member that matches the search; the output type is int.
   */
  public static final int RESULT_VALUE = 1;
  /**
   * The pattern to look for in the filtered level.
   */
  String pattern;

  /**
   * The property name for the hierarchy to filter
   */
  public static final String FILTERED_HIERARCHY_PROPERTY = "filteredHierarchy";
  /**
   * The filtered hierarchy.
   */
  protected IHierarchyInfo filteredHierarchyInfo;
  /**
   * The property name for the maximum number of results.
   */
  public static final String MAX_NUMBER_OF_RESULTS_PROPERTY = "maxNumberOfResults";
  /**
   * Filled by subclasses during initialization; nothing in this class sets it.
   */
  protected int maxNumberOfResults;
  /**
   * The property name for the underlying measures.
   */
  public static final String MEASURE_PROPERTY = "measure";
  /**
   * The property name for hierarchies to expand
   */
  public static final String HIERARCHIES_TO_EXPAND_PROPERTY = "hierarchiesToExpand";
  /**
   * The hierarchies to expand
   */
  protected List<IHierarchyInfo> hierarchiesToExpand;

  protected AMemberListSearchPostProcessor(final String name, final IPostProcessorCreationContext context) {
    super(name, context);
  }

  @Override
  protected Set<Class<? extends IContextValue>> initializeContextDependencies(final Properties properties) {
    // Extends the parent's dependencies instead of replacing them, so contexts required by the
    // base class stay registered.
    final Set<Class<? extends IContextValue>> contextValues = super.initializeContextDependencies(properties);

    //For List of members we need the MDX context
    contextValues.add(IMdxContext.class);

    return contextValues;
  }

  @Override
  protected List<String> initializeUnderlyingMeasures(
      final Properties properties) throws PostProcessorInitializationException {
    // A missing measure property yields no underlying measures rather than an error.
    final String underlyingMeasureString = properties.getProperty(MEASURE_PROPERTY, null);
    if (underlyingMeasureString == null) {
      return Collections.emptyList();
    } else {
      // Measures are separated by ';', and '/' escapes a literal separator within a name.
      return Arrays.stream(StringUtil.splitAndUnescape(underlyingMeasureString, ';', '/'))
          .toList();
    }
  }

  @Override
  protected int computeOutputType(final Properties properties) throws PostProcessorInitializationException {
    // The result is always an int, matching RESULT_VALUE for each found member.
    return Types.TYPE_INT;
  }
}
