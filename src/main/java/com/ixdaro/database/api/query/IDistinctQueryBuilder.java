package com.ixdaro.database.api.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.records.api.ICursor;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeoutException;

/**
 * Builder for distinct queries (select distinct lines only).
 *
 * @see IDistinctQueryBuilder.IDistinctQueryRunner
 */
public interface IDistinctQueryBuilder {

  /**
   * Builds a query targeted to a given table.
   *
   * @param baseTable Name of targeted table.
   *
   * @return Object for continuing the creation by building the condition.
   */
  IBuilderForCondition<IDistinctQueryCompiler> forTable(String baseTable);

  /**
   * Object for continuing the creation by building the condition.
   *
   * @see IBuilderForCondition#withCondition(ICondition)
   * @see IBuilderForCondition#withoutCondition()
   */
  interface IBuilderForCondition<R> {

    /**
     * Adds a condition to the query.
     *
     * @param condition Condition of query.
     *
     * @return Object for building target fields.
     */
    IBuilderForFields<R> withCondition(ICondition condition);

    /**
     * Creates a query without a condition.
     *
     * @return Object for building target fields.
     */
    IBuilderForFields<R> withoutCondition();
  }

  /**
   * Object for continuing the creation by building target fields.
   * @param <R> The expected return type of the method call
   *
   * @see IBuilderForFields#withAliasedFields(AliasedField...)
   * @see IBuilderForFields#withAliasedFields(List)
   * @see IBuilderForFields#withTableFields(String...)
   * @see IBuilderForFields#withTableFields(List)
   * @see IBuilderForFields#withFieldsWithoutAlias(FieldPath...)
   * @see IBuilderForFields#withFieldsWithoutAlias(List)
   */
  interface IBuilderForFields<R> {

    /**
     * Creates a query using the specified aliased fields of the table.
     *
     * @param fields Fields of query. Note that the order of the fields in the query is not guaranteed
     * to match the order of the given list.
     *
     * @return Object for further configuration steps.
     */
    R withAliasedFields(List<AliasedField> fields);

    /**
     * Creates a query using the specified aliased fields of the table.
     *
     * @param fields Fields of query. Note that the order of the fields in the query is not guaranteed
     * to match the order of the given list.
     *
     * @return Object for further configuration steps.
     */
    default R withAliasedFields(AliasedField... fields) {
      // Arrays.asList wraps the varargs array without copying it, so the array is shared with the
      // list.
      return withAliasedFields(Arrays.asList(fields));
    }

    /**
     * Creates a query using the specified field names of the table.
     *
     * @param fieldNames Fields of query. Note that the order of the fields in the query is not
     * guaranteed to match the order of the given list.
     *
     * @return Object for further configuration steps.
     */
    default R withTableFields(List<String> fieldNames) {
      // Each plain field name becomes an AliasedField through fromFieldName; the resulting list is
      // unmodifiable.
      final List<AliasedField> fields = fieldNames
          .stream()
          .map(AliasedField::fromFieldName)
          .toList();

      // All field overloads funnel into withAliasedFields, so an implementation only has to handle
      // that one form.
      return withAliasedFields(fields);
    }

    /**
     * Creates a query using the specified field names of the table.
     *
     * @param fieldNames Fields of query. Note that the order of the fields in the query is not
     * guaranteed to match the order of the given list.
     *
     * @return Object for further configuration steps.
     */
    default R withTableFields(String... fieldNames) {
      // The varargs form goes through the List form, so both share the same name-to-field
      // conversion.
      return withTableFields(Arrays.asList(fieldNames));
    }

    /**
     * Creates a query using the specified field paths, without aliases.
     *
     * @param fields Fields of query. Note that the order of the fields in the query is not guaranteed
     * to match the order of the given list.
     *
     * @return Object for further configuration steps.
     */
    R withFieldsWithoutAlias(List<FieldPath> fields);

    /**
     * Creates a query using the specified field paths, without aliases.
     *
     * @param fields Fields of query. Note that the order of the fields in the query is not guaranteed
     * to match the order of the given list.
     *
     * @return Object for further configuration steps.
     */
    default R withFieldsWithoutAlias(FieldPath... fields) {
      // The array is wrapped as a list without copying.
      return withFieldsWithoutAlias(Arrays.asList(fields));
    }
  }

  /**
   * @see IDistinctQueryCompiler#compile()
   */
  interface IDistinctQueryCompiler extends ListQueryOptionsBuilders.IBuilderForTags<IDistinctQueryCompiler>,
      ListQueryOptionsBuilders.IBuilderWithResultLimit<IDistinctQueryCompiler> {

    /**
     * @return prepared distinct query
     */
    IPreparedDistinctQuery compile();

    /**
     * Returns an object that represents this query. This is a way to reuse a query that was created
     * using a builder lambda without having to use the builder lambda one more time.
     *
     * @return The {@link DistinctQuery} object.
     */
    DistinctQuery toQuery();
  }

  /**
   * Allows to choose between calling {@link #run()}, or {@link
   * #withAcceptor(IAsyncResultAcceptor)} to treat the results with an async acceptor. It can also be
   * used to run the query on the current thread.
   *
   */
  interface IDistinctQueryRunner {

    /**
     * Sets a timeout on the query.
     *
     * @param timeout The timeout.
     *
     * @return Object to continue building the call.
     */
    IDistinctQueryRunnerWithTimeout withTimeout(Duration timeout);

    /**
     * Runs the query synchronously.
     *
     * @return A blocking cursor with the result set.
     *
     * @see #withTimeout(Duration)
     */
    ICursor run();

    /**
     * Runs the query synchronously on current thread.
     *
     * @return A blocking cursor with the result set.
     *
     * @see #run()
     */
    ICursor runCurrentThread();

    /**
     * Configures the acceptor to be called with the results of this query.
     * <p>
     * The query is run by {@link IDistinctQueryBuilderWithAcceptor#run()} or {@link
     * IDistinctQueryBuilderWithAcceptor#runAsync(CountedCompleter)}.
     *
     * @param acceptor The acceptor called with a cursor on the result set.
     *
     * @return Object to continue building the call.
     */
    IDistinctQueryBuilderWithAcceptor withAcceptor(IAsyncResultAcceptor<ICursor> acceptor);
  }

  /**
   * Offers the choice to finally {@link #run()} the query or to set a {@link IAsyncResultAcceptor
   * listener} for async processing.
   *
   * @see #withAcceptor(IAsyncResultAcceptor)
   */
  interface IDistinctQueryRunnerWithTimeout {

    /**
     * Runs the query synchronously.
     *
     * @return A blocking cursor with the result set.
     *
     * @throws TimeoutException If the results don't arrive before the timeout
     */
    ICursor run() throws TimeoutException;

    /**
     * Configures the listener associated with this query: its {@link IAsyncResultAcceptor#onResult
     * onResult} method will be called once the query is executed.
     * <p>
     * The query is run by {@link IDistinctQueryBuilderWithAcceptor#run()} or {@link
     * IDistinctQueryBuilderWithAcceptor#runAsync(CountedCompleter)}.
     *
     * @param acceptor the listener that should be called
     *
     * @return an object to continue building the call
     */
    IDistinctQueryBuilderWithAcceptor withAcceptor(IAsyncResultAcceptor<ICursor> acceptor);
  }

  /**
   * Offers the choice to finally {@link #run()} the query or to run it asynchronously using
   * {@link #runAsync}.
   *
   * @see #runAsync(CountedCompleter)
   */
  interface IDistinctQueryBuilderWithAcceptor {

    /**
     * Runs the query, passing its results to the acceptor.
     *
     * @return An object which acts as an identifier of the task and may be used to wait for it.
     *
     * @see #runAsync(CountedCompleter)
     */
    ICompletionSync run();

    /**
     * Runs the query asynchronously. The call returns immediately and results will arrive later, into
     * {@link IAsyncResultAcceptor#onResult acceptor.onResult}.
     *
     * @param completer the completer on which the result task will be executed
     *
     * @see #run()
     */
    void runAsync(CountedCompleter<?> completer);
  }

  /*=======================================*
   * Miscellaneous
   *=======================================*/

  /**
   * Offers the choice to continue without parameters or to add parameters with {@link
   * #withParameters(Map)}.
   */
  interface INeedValues<R> {

    /**
     * Continues without parameters.
     *
     * @return an object to continue building the call.
     */
    R withoutParameters();

    /**
     * Creates the query runner from the given parameters.
     *
     * @param parameters Values of the parameters, by parameter name.
     *
     * @return Object to continue building the call.
     */
    R withParameters(Map<String, Object> parameters);
  }
}
