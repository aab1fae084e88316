/*
 * Builds one analysis hierarchy description as a step in a fluent chain of cube-description
 * builders. Each customization or aggregation-procedure call returns a new builder holding the
 * same parent, plugin key and a list of description operations, so earlier builders stay
 * unchanged. Every other method first calls end(), which builds the description and passes it,
 * with any aggregation procedure, to the parent dimension builder's addHierarchy. The call is then
 * forwarded to the builder that end() returns, or to the level above it. The hierarchy is
 * therefore handed over when the chain moves past this step.
 */
package com.ixdaro.activepivot.core.impl.private_.builders.dimensions;

import com.ixdaro.activepivot.core.impl.api.description.impl.AnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescriptionProvider;
import com.ixdaro.activepivot.core.intf.api.description.IAxisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.IAggregatesCacheDescriptionCompleteBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IAggregationProcedureBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IBuildableAggregateProviderDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCommonCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingDrillthroughProperties;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingMdxContext;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingSubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.description.builder.IPluginDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IAnalysisHierarchyBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.ICanStartBuildingDimensions;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IDimensionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IEpochDimensionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IHierarchyBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IWithAnalysisHierarchyDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IWithHierarchyDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.IDataCubeDescriptionBuilder;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.registry.IPlugin;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

/**
 * Simple implementation for {@link IAnalysisHierarchyBuilder}.
 *
 */
final class SimpleAnalysisHierarchyBuilder implements IAnalysisHierarchyBuilder {

    /**
     * Parent dimension builder in the builder chain. Used to build the cube.
     */
    protected final SimpleDimensionBuilder parent;

    /** Plugin key of the AnalysisHierarchyDescriptionProvider */
    protected final String pluginKey;

    /** List of operations applied to the created {@link IHierarchyDescription}. */
    protected final List<UnaryOperator<IHierarchyDescription>> operations;

    /** Description of the aggregation procedure for this hierarchy. */
    protected final IAnalysisAggregationProcedureDescription aggregationProcedureDescription;

    /**
     * Carries state from one builder to the next. The list is stored as given and never changed
     * here: withCustomizations passes a fresh list, and withAggregationProcedure passes this
     * builder's own list.
     */
    protected SimpleAnalysisHierarchyBuilder(final SimpleDimensionBuilder parent, final String pluginKey, final List<UnaryOperator<IHierarchyDescription>> operations, final IAnalysisAggregationProcedureDescription aggregationProcedureDescription) {
        this.parent = parent;
        this.pluginKey = pluginKey;
        this.operations = operations;
        this.aggregationProcedureDescription = aggregationProcedureDescription;
    }

    /**
     * Starts with no operations and no aggregation procedure, so end() passes null for the
     * procedure unless withAggregationProcedure is used. The empty list is immutable, which is
     * harmless because withCustomizations copies it before adding.
     */
    public SimpleAnalysisHierarchyBuilder(final SimpleDimensionBuilder parent, final String pluginKey) {
        this.parent = parent;
        this.aggregationProcedureDescription = null;
        this.operations = Collections.emptyList();
        this.pluginKey = pluginKey;
    }

    @Override
    public IAnalysisHierarchyBuilder withCustomizations(final Consumer<IHierarchyDescription> customizer) {
        // The customizer gets a clone, not the incoming description, so earlier results in the
        // chain are left untouched. The cast requires the description being customized to be an
        // IAnalysisHierarchyDescription.
        final UnaryOperator<IHierarchyDescription> customizeOperation = description -> {
            try {
                final IAnalysisHierarchyDescription copy = (IAnalysisHierarchyDescription) description.clone();
                customizer.accept(copy);
                return copy;
            } catch (final Throwable e) {
                // A UnaryOperator cannot declare checked exceptions such as the one clone() may
                // declare. sneakyThrow rethrows the original throwable unchanged, and the throw
                // keyword only satisfies the compiler, since sneakyThrow never returns.
                throw sneakyThrow(e);
            }
        };

        // Copying keeps this builder's list intact. For example, if builder A holds [op1] and
        // A.withCustomizations(c2) returns B holding [op1, op2], A still holds only [op1].
        final List<UnaryOperator<IHierarchyDescription>> newOperationList = new ArrayList<>(this.operations);
        newOperationList.add(customizeOperation);

        return new SimpleAnalysisHierarchyBuilder(this.parent, this.pluginKey, newOperationList, this.aggregationProcedureDescription);
    }

    @Override
    public IDimensionBuilder withDimensionProperty(final String key, final String value) {
        // The hierarchy is registered first, so the property goes onto the dimension that now
        // contains it.
        return end().withDimensionProperty(key, value);
    }

    /**
     * Runs again on every call, so the provider is asked again each time.
     */
    protected IHierarchyDescription buildDescription() {
        IHierarchyDescription description;
        final IPlugin<IAnalysisHierarchyDescriptionProvider> plugin = Registry.getPlugin(IAnalysisHierarchyDescriptionProvider.class);

        // A registered plugin key supplies the base description from its provider. An unknown key
        // yields an AnalysisHierarchyDescription built with the key as its first argument and null
        // as its second.
        if (plugin.isValid(pluginKey)) {
            description = plugin.valueOf(pluginKey).getDescription();
        } else {
            description = new AnalysisHierarchyDescription(pluginKey, null);
        }

        // Operations run in the order they were added, each receiving the previous result. With
        // [c1, c2] the result is c2(c1(base)). The provider's object is passed on unchanged only
        // when the list is empty.
        for (final UnaryOperator<IHierarchyDescription> operation : this.operations) {
            description = operation.apply(description);
        }
        return description;
    }

    @Override
    public IAggregationProcedureBuilder.IWithAggregationProcedure<IAnalysisHierarchyBuilder> withAggregationProcedure(final String pluginKey) {

        // The pluginKey parameter names the aggregation procedure, while this.pluginKey still
        // selects the hierarchy. The procedure is tied to the parent dimension's name and the name
        // of the description built at this moment, so customizations that rename the hierarchy
        // must come before this call. When the procedure builder completes, it returns a new
        // builder with the same operations and the finished procedure description. The raw cast
        // adapts the procedure builder's type to the declared return type.
        return (IAggregationProcedureBuilder.IWithAggregationProcedure) new AnalysisAggregationProcedureBuilder<>(description -> new SimpleAnalysisHierarchyBuilder(this.parent, this.pluginKey, this.operations, description))
                .withAggregationProcedure(pluginKey)
                .handlingHierarchies(new HierarchyIdentifier(this.parent.name, buildDescription().getName()));
    }

    /**
     * Registers the hierarchy with the parent and returns that parent's result, which every
     * forwarding method below continues from.
     */
    protected SimpleDimensionBuilder end() {
        return parent.addHierarchy(buildDescription(), aggregationProcedureDescription);
    }

    @Override
    public IDimensionBuilder withMeasureGroups(final String... groups) throws IllegalArgumentException {
        // Any IllegalArgumentException comes from the dimension builder's handling of the groups,
        // after this hierarchy has already been added.
        return end().withMeasureGroups(groups);
    }

    @Override
    public IHierarchyBuilder withHierarchyOfSameName() {
        // Adds a further hierarchy in the same dimension after closing this one.
        return end().withHierarchyOfSameName();
    }

    @Override
    public IDimensionBuilder withType(final IDimension.DimensionType type) {
        return end().withType(type);
    }

    @Override
    public IActivePivotInstanceDescription build() {
        // The second end() is called on the dimension builder returned by the first, which reaches
        // the level that can build the whole instance description.
        return end().end().build();
    }

    @Override
    public ICanBuildCommonCubeDescription<IActivePivotInstanceDescription> withAggregationProcedures(final Function<ICanBuildCommonCubeDescription.IAggregationProceduresBuilder, ICanBuildCommonCubeDescription.IAggregationProceduresBuilder> builderConsumer) {
        // Aggregation procedures are cube-level settings, so both this hierarchy and its dimension
        // are closed first.
        return end().end().withAggregationProcedures(builderConsumer);
    }

    @Override
    public IBuildableAggregateProviderDescriptionBuilder.AggregateProviderBuilder<IActivePivotInstanceDescription> withAggregateProvider() {
        // This and the cube-level methods that follow call end() only once; the dimension builder
        // it returns exposes these methods itself.
        return end().withAggregateProvider();
    }

    @Override
    public ICanBuildCubeDescription<IActivePivotInstanceDescription> withAggregateProvider(final IAggregateProviderDefinition definition) {
        return end().withAggregateProvider(definition);
    }

    @Override
    public IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withDrillthroughExecutor() {
        return end().withDrillthroughExecutor();
    }

    @Override
    public IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withQueryExecutor() {
        return end().withQueryExecutor();
    }

    @Override
    public IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withAggregatesContinuousQueryEngine() {
        return end().withAggregatesContinuousQueryEngine();
    }

    @Override
    public IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<IActivePivotInstanceDescription> withAggregatesCache() {
        return end().withAggregatesCache();
    }

    @Override
    public ICanBuildCubeDescription<IActivePivotInstanceDescription> withoutAutoFactlessHierarchies() {
        return end().withoutAutoFactlessHierarchies();
    }

    @Override
    public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDefaultMeasures(final String... measures) {
        return end().withDefaultMeasures(measures);
    }

    @Override
    public IDataCubeDescriptionBuilder asDataCube() {
        return end().asDataCube();
    }

    @Override
    public ICanBuildCubeDescription<IActivePivotInstanceDescription> withSharedContextValue(final IContextValue value) {
        return end().withSharedContextValue(value);
    }

    @Override
    public ICanBuildCubeDescription<IActivePivotInstanceDescription> withSharedContextValues(final IContextValue... values) {
        return end().withSharedContextValues(values);
    }

    @Override
    public ICanStartBuildingMdxContext.IMdxContextBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withSharedMdxContext() {
        return end().withSharedMdxContext();
    }

    @Override
    public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withSharedDrillthroughProperties() {
        return end().withSharedDrillthroughProperties();
    }

    @Override
    public ICanStartBuildingSubCubeProperties.IEmptyBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withSharedSubCubeProperties() {
        return end().withSharedSubCubeProperties();
    }

    @Override
    public ICanBuildCubeDescription<IActivePivotInstanceDescription> withFactFilter(final ICondition condition) {
        // The fact filter is forwarded under the name withFilter on the dimension builder.
        return end().withFilter(condition);
    }

    @Override
    public IDimensionBuilder isVisible(final boolean visible) {
        return end().isVisible(visible);
    }

    @Override
    public IDimensionBuilder withDimension(final String name) {
        // Closes this hierarchy and its dimension, then starts a new dimension at the level above.
        return end().end().withDimension(name);
    }

    @Override
    public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDimensions(final ICanStartBuildingDimensions.DimensionsAdder adder) {
        // Any further dimensions are added at the same level, after both the hierarchy and its
        // dimension are finished.
        return end().end().withDimensions(adder);
    }

    @Override
    public IEpochDimensionBuilder<IActivePivotInstanceDescription> withEpochDimension() {
        // The epoch dimension is likewise declared from the level above the current dimension.
        return end().end().withEpochDimension();
    }

    @Override
    public IHierarchyBuilder withHierarchy(final String name) {
        // Adds a sibling hierarchy to the same dimension that now contains this one.
        return end().withHierarchy(name);
    }

    @Override
    public IWithHierarchyDescriptionBuilder withHierarchy(final IAxisHierarchyDescription description) {
        return end().withHierarchy(description);
    }

    @Override
    public IAnalysisHierarchyBuilder withAnalysisHierarchy(final String pluginKey) {
        // Starts another analysis hierarchy in the same dimension, through a new builder created
        // by the parent.
        return end().withAnalysisHierarchy(pluginKey);
    }

    @Override
    public IAnalysisHierarchyBuilder withAnalysisHierarchy(final String hierarchyName, final String pluginKey) {
        return end().withAnalysisHierarchy(hierarchyName, pluginKey);
    }

    @Override
    public IWithAnalysisHierarchyDescriptionBuilder withAnalysisHierarchy(final IAnalysisHierarchyDescription description) {
        // A complete description is added as a sibling in the same dimension, after this hierarchy
        // is registered.
        return end().withAnalysisHierarchy(description);
    }

    /** Rethrows the given throwable as is, even when it is a checked exception. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no check happens at runtime. Callers infer T
        // as RuntimeException, so a checked throwable passes without a throws clause.
        throw (T) thrown;
    }
}
