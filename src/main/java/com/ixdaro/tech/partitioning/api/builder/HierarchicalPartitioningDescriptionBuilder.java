package com.ixdaro.tech.partitioning.api.builder;

import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.partitioning.api.HierarchicalPartitioningDescription;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.impl.ConstantFunctionDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Logger;

/** Builder to create a new {@link HierarchicalPartitioningDescription}. */
public final class HierarchicalPartitioningDescriptionBuilder
    extends PartitioningDescriptionBuilder {

  /**
   * Warnings are sent to both this logger and OLD_LOGGER through LoggerSwitcher.
   */
  private static final Logger LOGGER = TechLoggerConstants.PARTITIONING_LOGGER;

  private static final Logger OLD_LOGGER =
      Logger.getLogger(HierarchicalPartitioningDescriptionBuilder.class.getName());

  /**
   * The built root node, set if {@link HierarchicalPartitioningDescriptionBuilder#withRootNode()}
   * or {@link HierarchicalPartitioningDescriptionBuilder#withRootNode(Supplier)} was called prior
   * to building the {@link HierarchicalPartitioningDescription}.
   */
  private PartitioningNodeDescriptionBuilder<?> rootNode;

  /**
   * The partitioning fields specific to the declared branches. This list is filled lazily from the
   * {@link HierarchicalPartitioningDescriptionBuilder#rootNode}.
   */
  private final List<String> hierarchyFields = new ArrayList<>();
  /** The partitioning fields specific to the standalone partitioning. */
  private final List<String> standaloneFields = new ArrayList<>();
  /**
   * The list of fields available as keys for multiple modulo partitioning when building the root
   * node.
   */
  private final List<String> availableKeyFields = new ArrayList<>();

  /**
   * Creates a new instance. Should be used only when the first method called on the builder is
   * {@link HierarchicalPartitioningDescriptionBuilder#withRootNode()} or {@link
   * HierarchicalPartitioningDescriptionBuilder#withRootNode(Supplier)}.
   *
   * @param availableKeyFields The fields available for partitioning.
   */
  public HierarchicalPartitioningDescriptionBuilder(final List<String> availableKeyFields) {
    this.availableKeyFields.addAll(availableKeyFields);
  }

  /**
   * Creates a new instance based on an existing partitioning description builder.
   *
   * <p>The fields of the provided partitioning description builder will be declared as
   * standalone fields here, and are no longer available as key fields.
   *
   * @param srcDesc The existing partitioning description builder.
   * @param availableKeyFields The fields available for partitioning.
   */
  public HierarchicalPartitioningDescriptionBuilder(
      final PartitioningDescriptionBuilder srcDesc, final List<String> availableKeyFields) {
    // Calls the source builder's getters, which are overridable; a hierarchical or multiple-modulo
    // source throws from getPartitioningFunctions.
    this.standaloneFields.addAll(srcDesc.getPartitioningFields());
    this.functions.addAll(srcDesc.getPartitioningFunctions());
    this.availableKeyFields.addAll(availableKeyFields);
    // Standalone fields are removed so that the root node cannot use them again as modulo keys.
    this.availableKeyFields.removeAll(standaloneFields);
  }

  @Override
  public IPartitioningDescription build() {
    // The hierarchy fields must be collected before looking for candidates, because that search
    // fills an array sized on them.
    computeHierarchyPartitioningFields();
    proposePartialPartitioningCandidates();
    // Throws NullPointerException if withRootNode was never called.
    return new HierarchicalPartitioningDescription(
        getPartitioningFields(),
        standaloneFields,
        functions,
        rootNode.toDescription(),
        hierarchyFields);
  }

  /**
   * Adds the root node of the builder, returning to this builder once the root node is declared.
   *
   * @return the builder of the root node.
   */
  public PartitioningNodeDescriptionBuilder<HierarchicalPartitioningDescriptionBuilder> withRootNode() {
    var typedRootNode = new PartitioningNodeDescriptionBuilder<HierarchicalPartitioningDescriptionBuilder>(
        () -> this,
        this,
        availableKeyFields
    );
    // Calling withRootNode again replaces the earlier root node.
    this.rootNode = typedRootNode;
    return typedRootNode;
  }

  /**
   * Adds the root node of the builder.
   *
   * @param resultConsumer Supplier of the parent builder to return to.
   * @return the builder of the root node.
   */
  public <ParentBuilderT> PartitioningNodeDescriptionBuilder<ParentBuilderT> withRootNode(final Supplier<ParentBuilderT> resultConsumer) {
    var typedRootNode = new PartitioningNodeDescriptionBuilder<ParentBuilderT>(
        resultConsumer,
        this,
        availableKeyFields
    );
    this.rootNode = typedRootNode;
    return typedRootNode;
  }

  @Override
  protected List<IPartitioningFunctionDescription> getPartitioningFunctions() {
    throw new UnsupportedOperationException(
        "Could not get the partitioning functions of a hierarchical partitioning.");
  }

  @Override
  public HierarchicalPartitioningDescriptionBuilder addSubPartitioning(
      final String field, final IPartitioningFunctionDescription function) {
    if (standaloneFields.contains(field)) {
      throw new ConfigurationException(
          "The field " + field + " is used in two sub-partitionings.",
          "Remove the field from one of the partitioning.");
    }

    this.standaloneFields.add(field);
    this.functions.add(function);

    return this;
  }

  @Override
  protected List<String> getPartitioningFields() {
    // Done lazily because the root node is only complete after the fluent declaration has
    // finished.
    computeHierarchyPartitioningFields();

    // The inherited list is rebuilt on every call, standalone fields first, so repeated calls
    // never add duplicates.
    fields.clear();
    fields.addAll(this.standaloneFields);
    fields.addAll(this.hierarchyFields);
    return fields;
  }

  /**
   * Computes the list of fields used in the partitioning hierarchy. This constructs the {@link
   * HierarchicalPartitioningDescriptionBuilder#hierarchyFields} field from the {@link
   * HierarchicalPartitioningDescriptionBuilder#rootNode} if not already done.
   */
  private void computeHierarchyPartitioningFields() {
    // Computed only once; if the tree has no partitioning fields, the tree is walked again on
    // every call.
    if (hierarchyFields.isEmpty()) {
      rootNode.getAllPartitioningFields(hierarchyFields);
    }
  }

  /**
   * Warns about hierarchy fields that could be declared as standalone partitionings instead, i.e.
   * those with a non-constant candidate function found in the partitioning tree.
   */
  private void proposePartialPartitioningCandidates() {
    // One entry per hierarchy field, at the same index; findStandalonePartitioningCandidates is
    // expected to fill every entry.
    var shouldBeStandalone = new IPartitioningFunctionDescription[hierarchyFields.size()];
    Arrays.fill(shouldBeStandalone, null);
    rootNode.findStandalonePartitioningCandidates(hierarchyFields, shouldBeStandalone);
    var candidates = new ArrayList<String>();
    var candidateFunctions = new ArrayList<IPartitioningFunctionDescription>();
    for (var i = 0; i < hierarchyFields.size(); ++i) {
      var function = shouldBeStandalone[i];
      assert function != null;
      // Compared by identity with the singleton; a constant function gives no reason to move the
      // field to the standalone part.
      if (function != ConstantFunctionDescription.INSTANCE) {
        candidates.add(hierarchyFields.get(i));
        candidateFunctions.add(function);
      }
    }

    if (!candidates.isEmpty()) {
      // This only warns; the description is built the same way either way.
      LoggerSwitcher.warning(OLD_LOGGER, LOGGER, () -> "These partitioning fields " + candidates
          + " are present in all the branches of the partitioning hierarchy with the same partitioning functions " + candidateFunctions
          + ". They can be instead used to define partial partitionings of this partitioning scheme."
      );
    }
  }
}
