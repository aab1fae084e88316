/*
 * Represents one keyword as a table row: the word, a category and a bare-label setting. toArray
 * flattens these into five values for the columns named in COLUMN_NAMES and typed in COLUMN_TYPES.
 * Both category and setting supply a value and a description column.
 */
package com.ixdaro.activepivot.postgre.private_.parser;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.calcite.sql.type.SqlTypeName;

/** A PostgreSQL keyword with its category and whether it can be used as a bare label. */
public class Keyword {

  public static final List<String> COLUMN_NAMES =
      List.of("word", "catcode", "barelabel", "catdesc", "baredesc");

  /**
   * Matched to COLUMN_NAMES by position. barelabel is the one BOOLEAN column because it holds the
   * boolean from Bare.label().
   */
  public static final List<SqlTypeName> COLUMN_TYPES =
      List.of(
          SqlTypeName.VARCHAR,
          SqlTypeName.VARCHAR,
          SqlTypeName.BOOLEAN,
          SqlTypeName.VARCHAR,
          SqlTypeName.VARCHAR);

  @Getter private final String word;
  private final Category category;
  private final Bare bare;

  public Keyword(String word, Category category, Bare bare) {
    this.word = word;
    this.category = category;
    this.bare = bare;
  }

  public Object[] toArray() {
    // Order of columns must match the order of COLUMN_NAMES
    return new Object[] {
      word,
      category.code(),
      this.bare.label(),
      this.category.description(),
      this.bare.description()
    };
  }

  @RequiredArgsConstructor
  @Getter
  @Accessors(fluent = true)
  public enum Category {
    /**
     * The single-letter code fills the catcode column. The description fills catdesc.
     */
    RESERVED("R", "reserved"),
    RESERVED_CAN("T", "reserved (can be function or type name)"),
    UNRESERVED("U", "unreserved"),
    UNRESERVED_CANNOT("C", "unreserved (cannot be function or type name)");

    private final String code;
    private final String description;
  }

  @RequiredArgsConstructor
  @Getter
  @Accessors(fluent = true)
  public enum Bare {
    /**
     * The boolean fills barelabel, and the text fills baredesc.
     */
    CAN_BE_BARE_LABEL(true, "can be bare label"),
    REQUIRE_AS(false, "requires AS");

    private final boolean label;
    private final String description;
  }
}
