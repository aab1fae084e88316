package com.ixdaro.database.api.query;

import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.Optional;

/**
 * Describes the format of the records returned by a query execution.
 *
 * <p>Each instance of this class provides two formats: {@link #getPlainRecordFormat()} and {@link
 * #getDictionarizedRecordFormat()}.
 */
public interface IQueryResultFormat {

  /**
   * @return The format of the records read when reading plain values.
   */
  IRecordFormat getPlainRecordFormat();

  /**
   * @return The format of the records when reading dictionarized values.
   *     <p>The dictionaries associated with the dictionarized fields can be retrieved using {@link
   *     #getDictionary(String)}.
   */
  IRecordFormat getDictionarizedRecordFormat();

  /**
   * @param fieldName The name of a dictionarized field in the query.
   * @return The dictionary for the specified field.
   */
  Optional<IDictionary<Object>> getDictionary(String fieldName);
}
