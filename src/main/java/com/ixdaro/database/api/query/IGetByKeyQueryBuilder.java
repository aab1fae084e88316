package com.ixdaro.database.api.query;

import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Arrays;
import java.util.List;

/**
 * Fluent API for building get by key queries.
 * <p>
 * The fields are given like {@link IListQueryBuilder list queries}.
 * </p>
 * <p>
 * A dictionarized key ({@code int[]}) can be given through {@link INeedDictionarizedValues}.
 * </p>
 *
 * @see IGetByKeyQueryRunner
 */
public interface IGetByKeyQueryBuilder<R> {

  /**
   * Builds a query targeted to a given table.
   *
   * @param baseTable Name of targeted table.
   *
   * @return Object for continuing the creation by the building the targeted fields.
   */
  IGetByKeyQueryBuilderWithTable<R> forTable(String baseTable);

  /**
   * Object for continuing the creation by the building of targeted fields.
   *
   * @see IListQueryBuilder.IBuilderForFields#withAliasedFields(AliasedField...)
   * @see IListQueryBuilder.IBuilderForFields#withAliasedFields(List)
   */
  interface IGetByKeyQueryBuilderWithTable<R> extends IListQueryBuilder.IBuilderForFields<R> {
  }

  /**
   * {@link #run() Runs} the query.
   */
  interface IGetByKeyQueryRunner {

    /**
     * Executes the query.
     *
     * @return the matching record if any, the empty record otherwise.
     */
    IRecordReader run();
  }

  /**
   * Object to give the key of the record to read.
   */
  interface INeedValues {

    /**
     * Calls {@link #withKey(List)} with the current varargs.
     *
     * @param key key of the record to read
     *
     * @return Object to {@link IGetByKeyQueryRunner#run() run} the query
     *
     * @see #withKey(List)
     */
    default IGetByKeyQueryRunner withKey(Object... key) {
      // A null key array would fail inside Arrays.asList; the wrapped list shares the varargs
      // array.
      return withKey(Arrays.asList(key));
    }

    /**
     * Creates a query runner from base table, given values, and target fields.
     *
     * @param key key of the record to read
     *
     * @return Object to {@link IGetByKeyQueryRunner#run() run} the query.
     */
    IGetByKeyQueryRunner withKey(List<Object> key);
  }

  /**
   * Same as {@link INeedValues} but can accept dictionarized values.
   */
  interface INeedDictionarizedValues extends INeedValues {

    /**
     * Creates a query runner from base table, given dictionarized values, and target fields.
     *
     * @param key key of the record to read, dictionarized
     *
     * @return Object to {@link IGetByKeyQueryRunner#run() run} the query.
     */
    IGetByKeyQueryRunner withDictionarizedKey(int[] key);
  }

  /**
   * @see IGetByKeyQueryBuilder.IGetByKeyCompiler#compile()
   */
  interface IGetByKeyCompiler extends ListQueryOptionsBuilders.IBuilderForTags<IGetByKeyCompiler> {

    /**
     * @return the prepared query
     */
    IPreparedGetByKeyQuery compile();

    /**
     * Returns an object that represents this query. This is a way to reuse a query that was created
     * using a builder lambda without having to use the builder lambda one more time.
     *
     * @return the {@link GetByKeyQuery} object.
     */
    GetByKeyQuery toQuery();
  }
}
