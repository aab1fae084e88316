/*
 * Replaces specific catalog-query fragments with constants or NULL in the raw SQL text before
 * parsing, so the parser never sees functions it cannot handle.
 */
package com.ixdaro.activepivot.postgre.private_.parser;

import com.ixdaro.activepivot.sql.private_.calcite.parser.IQueryRewriter;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class PostgresQueryRewriter implements IQueryRewriter {

  @Override
  public String rewrite(final String sqlQuery) {
    // The replacements are applied in sequence and match exact text, including spacing and table
    // aliases such as c.oid. " E'" turns an escape-string prefix into a plain literal. The regex
    // forms stop at the first ')', so "pg_catalog.pg_get_expr(d.adbin, d.adrelid)" becomes NULL.
    return sqlQuery
        .replace(
            "format_type(nullif(t" + ".typbasetype, 0), t.typtypmod)",
            "''")
        .replace(
            "(information_schema"
                + "._pg_expandarray(i.indkey)).n ",
            "0 ")
        .replace(
            "information_schema"
                + "._pg_expandarray(i.indkey) ",
            "'' ")
        .replace("(result.KEYS).x", "-123")
        .replace(" E'", " '")
        .replace("pg_catalog.pg_total_relation_size(c.oid)", "0")
        .replace("pg_catalog.pg_relation_size(c.oid)", "0")
        .replaceAll("pg_catalog.pg_get_expr\\([^\\\\)]*+\\)", "NULL")
        .replaceAll("pg_catalog.pg_get_partkeydef\\([^\\\\)]*+\\)", "NULL");
  }
}
