/*
 * Builds drillthrough properties through a chain of calls in which each method taking a value
 * returns a fresh builder holding the current nine values with one replaced or one list extended,
 * so an intermediate builder can be reused to branch. Nothing is assembled until build() or end():
 * both go through toDrillthroughProperties, which copies each value into a new
 * DrillthroughProperties, and end() then passes that object to the stored function and returns its
 * result. The no-argument calculated-column methods open nested builders whose finished
 * description re-enters this chain through a method reference.
 */
package com.ixdaro.activepivot.core.impl.internal.context.drillthrough.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.drillthrough.DrillthroughProperties;
import com.ixdaro.activepivot.core.impl.private_.definitions.builder.impl.ResultConsumerCalculatedDrillthroughColumnDescriptionBuilder;
import com.ixdaro.activepivot.core.impl.private_.definitions.builder.impl.ResultConsumerCalculatedDrillthroughColumnSetDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.ICalculatedDrillthroughColumnDescription;
import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.ICalculatedDrillthroughColumnSetDescription;
import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.IDrillthroughProperties;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingCalculatedDrillthroughColumnDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingCalculatedDrillthroughColumnSetDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingDrillthroughProperties;
import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.internal.collections.ImmutableList;
import com.ixdaro.tech.core.internal.collections.impl.Empty;

import java.util.function.Function;

/**
 * Immutable drillthrough properties builder, whose {@link #end()} gives the built properties to a result consumer.
 *
 * @param <ParentT> Type of the result that will be given back by {@link #end()}.
 */
public final class ResultConsumerDrillthroughPropertiesBuilder<ParentT> implements ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT> {

    /**
     * Function given the finished properties by end(); it is passed unchanged to every derived
     * builder, so the one chosen at the start receives the result.
     */
    protected final Function<IDrillthroughProperties, ParentT> resultConsumer;
    protected final ImmutableList<String> hiddenColumns;
    /**
     * Null until withHeaderComparator is called; passed as-is to the properties.
     */
    protected final IComparator<String> headersComparator;
    protected final ImmutableList<ICalculatedDrillthroughColumnDescription> calculatedColumns;
    protected final ImmutableList<ICalculatedDrillthroughColumnSetDescription> calculatedColumnSets;
    /**
     * errorBehavior, unknownColumnBehavior, maxRows and ignoreQueriedMeasure start as null from
     * the one-argument constructor and stay null unless their method is called; the boxed types
     * let maxRows and ignoreQueriedMeasure hold that null, and no method here resets any of them
     * to null once set.
     */
    protected final IDrillthroughProperties.DrillthroughBehavior errorBehavior;
    protected final IDrillthroughProperties.DrillthroughBehavior unknownColumnBehavior;
    protected final Integer maxRows;
    protected final Boolean ignoreQueriedMeasure;

    public ResultConsumerDrillthroughPropertiesBuilder(Function<IDrillthroughProperties, ParentT> resultConsumer) {
        // Starting state: empty column and column-set lists, no hidden columns, and null for the
        // comparator, both behaviors, the row limit and the measure flag. Example: new
        // ResultConsumerDrillthroughPropertiesBuilder<>(f).hideColumn("a").withMaxRows(10).end()
        // calls f with properties whose hidden columns hold "a", whose maxRows is 10, and whose
        // other values are as here.
        this(resultConsumer, Empty.list(), null, Empty.list(), Empty.list(), null, null, null, null);
    }

    public ResultConsumerDrillthroughPropertiesBuilder(Function<IDrillthroughProperties, ParentT> resultConsumer, ImmutableList<String> hiddenColumns, IComparator<String> headersComparator, ImmutableList<ICalculatedDrillthroughColumnDescription> calculatedColumns, ImmutableList<ICalculatedDrillthroughColumnSetDescription> calculatedColumnSets, IDrillthroughProperties.DrillthroughBehavior errorBehavior, IDrillthroughProperties.DrillthroughBehavior unknownColumnBehavior, Integer maxRows, Boolean ignoreQueriedMeasure) {
        // Stores each argument without checks; the three list arguments must be non-null, since
        // toDrillthroughProperties calls toList on them.
        this.resultConsumer = resultConsumer;
        this.hiddenColumns = hiddenColumns;
        this.headersComparator = headersComparator;
        this.calculatedColumns = calculatedColumns;
        this.calculatedColumnSets = calculatedColumnSets;
        this.errorBehavior = errorBehavior;
        this.unknownColumnBehavior = unknownColumnBehavior;
        this.maxRows = maxRows;
        this.ignoreQueriedMeasure = ignoreQueriedMeasure;
    }

    protected IDrillthroughProperties toDrillthroughProperties() {
        // A new DrillthroughProperties is made on each call, so calling build() or end() twice
        // gives two separate objects.
        final DrillthroughProperties drillthroughProperties = new DrillthroughProperties();

        // Each ImmutableList is turned into a plain list with toList for the setter.
        drillthroughProperties.setHiddenColumns(hiddenColumns.toList());
        drillthroughProperties.setHeadersComparator(headersComparator);
        drillthroughProperties.setCalculatedColumns(calculatedColumns.toList());
        drillthroughProperties.setCalculatedColumnSets(calculatedColumnSets.toList());
        // errorBehavior is handed to setBehavior, the properties' name for it.
        drillthroughProperties.setBehavior(errorBehavior);
        drillthroughProperties.setUnknownColumnBehavior(unknownColumnBehavior);
        drillthroughProperties.setMaxRows(maxRows);
        drillthroughProperties.setIgnoreQueriedMeasure(ignoreQueriedMeasure);

        return drillthroughProperties;
    }

    @Override
    public ParentT end() {
        // Each call builds new properties and invokes the consumer again; nothing records that
        // end() has already been called.
        return resultConsumer.apply(toDrillthroughProperties());
    }

    @Override
    public IDrillthroughProperties build() {
        // Same properties that end() would pass on, returned directly without calling
        // resultConsumer.
        return toDrillthroughProperties();
    }

    @Override
    public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT> withHeaderComparator(IComparator<String> headersComparator) {
        // The parameter shadows the field, so the new builder takes the argument while every other
        // value is copied from this one; the same holds in withErrorBehavior,
        // withUnknownColumnBehavior and withMaxRows.
        return new ResultConsumerDrillthroughPropertiesBuilder<>(
                resultConsumer,
                hiddenColumns,
                headersComparator,
                calculatedColumns,
                calculatedColumnSets,
                errorBehavior,
                unknownColumnBehavior,
                maxRows,
                ignoreQueriedMeasure
        );
    }

    @Override
    public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT> withCalculatedColumn(ICalculatedDrillthroughColumnDescription calculatedColumnDescription) {
        // Appends one description with ImmutableList.add; nothing here checks for duplicate
        // columns.
        return new ResultConsumerDrillthroughPropertiesBuilder<>(
                resultConsumer,
                hiddenColumns,
                headersComparator,
                calculatedColumns.add(calculatedColumnDescription),
                calculatedColumnSets,
                errorBehavior,
                unknownColumnBehavior,
                maxRows,
                ignoreQueriedMeasure
        );
    }

    @Override
    public ICanStartBuildingCalculatedDrillthroughColumnDescription.ICalculatedDrillthroughColumnDescriptionBuilder<ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT>> withCalculatedColumn() {
        // this::withCalculatedColumn resolves to the one-argument overload, so a description
        // finished in the nested builder becomes a new builder of this class with that column
        // added, matching the nested builder's declared result type.
        return new ResultConsumerCalculatedDrillthroughColumnDescriptionBuilder<>(this::withCalculatedColumn);
    }

    @Override
    public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT> withCalculatedColumns(ICalculatedDrillthroughColumnDescription... calculatedColumns) {
        // "this." is needed because the varargs parameter has the field's name; without it the
        // name would mean the array.
        return new ResultConsumerDrillthroughPropertiesBuilder<>(
                resultConsumer,
                hiddenColumns,
                headersComparator,
                this.calculatedColumns.addAll(calculatedColumns),
                calculatedColumnSets,
                errorBehavior,
                unknownColumnBehavior,
                maxRows,
                ignoreQueriedMeasure
        );
    }

    @Override
    public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT> withCalculatedColumnSet(ICalculatedDrillthroughColumnSetDescription calculatedColumnSetDescription) {
        return new ResultConsumerDrillthroughPropertiesBuilder<>(
                resultConsumer,
                hiddenColumns,
                headersComparator,
                calculatedColumns,
                calculatedColumnSets.add(calculatedColumnSetDescription),
                errorBehavior,
                unknownColumnBehavior,
                maxRows,
                ignoreQueriedMeasure
        );
    }

    @Override
    public ICanStartBuildingCalculatedDrillthroughColumnSetDescription.ICalculatedDrillthroughColumnSetDescriptionBuilder<ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT>> withCalculatedColumnSet() {
        // Same pattern as withCalculatedColumn(): the one-argument withCalculatedColumnSet turns
        // the finished set description into a new builder of this class.
        return new ResultConsumerCalculatedDrillthroughColumnSetDescriptionBuilder<>(this::withCalculatedColumnSet);
    }

    @Override
    public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT> withCalculatedColumnSets(ICalculatedDrillthroughColumnSetDescription... calculatedColumnSetsToAdd) {
        // The parameter has its own name here, so "this." only mirrors withCalculatedColumns.
        return new ResultConsumerDrillthroughPropertiesBuilder<>(
                resultConsumer,
                hiddenColumns,
                headersComparator,
                calculatedColumns,
                this.calculatedColumnSets.addAll(calculatedColumnSetsToAdd),
                errorBehavior,
                unknownColumnBehavior,
                maxRows,
                ignoreQueriedMeasure
        );
    }

    @Override
    public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT> hideColumn(String columnName) {
        // Column names go into hiddenColumns as given; repeated names are not filtered here.
        return new ResultConsumerDrillthroughPropertiesBuilder<>(
                resultConsumer,
                hiddenColumns.add(columnName),
                headersComparator,
                calculatedColumns,
                calculatedColumnSets,
                errorBehavior,
                unknownColumnBehavior,
                maxRows,
                ignoreQueriedMeasure
        );
    }

    @Override
    public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT> withMaxRows(int maxRows) {
        // The int is boxed to Integer; this method can set a row limit but never clear it back to
        // null.
        return new ResultConsumerDrillthroughPropertiesBuilder<>(
                resultConsumer,
                hiddenColumns,
                headersComparator,
                calculatedColumns,
                calculatedColumnSets,
                errorBehavior,
                unknownColumnBehavior,
                maxRows,
                ignoreQueriedMeasure
        );
    }

    @Override
    public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT> ignoreQueriedMeasure(boolean ignore) {
        // ignore is boxed into the ignoreQueriedMeasure slot, the only value that differs from
        // this builder.
        return new ResultConsumerDrillthroughPropertiesBuilder<>(
                resultConsumer,
                hiddenColumns,
                headersComparator,
                calculatedColumns,
                calculatedColumnSets,
                errorBehavior,
                unknownColumnBehavior,
                maxRows,
                ignore
        );
    }

    @Override
    public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT> withErrorBehavior(IDrillthroughProperties.DrillthroughBehavior errorBehavior) {
        return new ResultConsumerDrillthroughPropertiesBuilder<>(
                resultConsumer,
                hiddenColumns,
                headersComparator,
                calculatedColumns,
                calculatedColumnSets,
                errorBehavior,
                unknownColumnBehavior,
                maxRows,
                ignoreQueriedMeasure
        );
    }

    @Override
    public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT> withUnknownColumnBehavior(IDrillthroughProperties.DrillthroughBehavior unknownColumnBehavior) {
        // Replaces only the unknown-column behavior; errorBehavior keeps its current value.
        return new ResultConsumerDrillthroughPropertiesBuilder<>(
                resultConsumer,
                hiddenColumns,
                headersComparator,
                calculatedColumns,
                calculatedColumnSets,
                errorBehavior,
                unknownColumnBehavior,
                maxRows,
                ignoreQueriedMeasure
        );
    }

}
