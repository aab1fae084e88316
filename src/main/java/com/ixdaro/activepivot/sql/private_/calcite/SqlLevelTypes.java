package com.ixdaro.activepivot.sql.private_.calcite;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.commons.lang3.ClassUtils;
import org.jspecify.annotations.Nullable;

/** Resolves the SQL representation of a level's members. */
@UtilityClass
public class SqlLevelTypes {

  /** The actual data types for some well-known classes. */
  private static final Map<Class<?>, SqlTypeName> DEDICATED_SQL_TYPES =
      Map.ofEntries(
          Map.entry(Boolean.class, SqlTypeName.BOOLEAN),
          Map.entry(Short.class, SqlTypeName.SMALLINT),
          Map.entry(Integer.class, SqlTypeName.INTEGER),
          Map.entry(Long.class, SqlTypeName.BIGINT),
          Map.entry(Float.class, SqlTypeName.REAL),
          Map.entry(Double.class, SqlTypeName.DOUBLE),
          Map.entry(Character.class, SqlTypeName.CHAR),
          Map.entry(String.class, SqlTypeName.VARCHAR),
          Map.entry(LocalDate.class, SqlTypeName.DATE),
          Map.entry(LocalTime.class, SqlTypeName.TIME),
          Map.entry(LocalDateTime.class, SqlTypeName.TIMESTAMP),
          Map.entry(ZonedDateTime.class, SqlTypeName.TIMESTAMP_TZ),
          // No Instant SQL type, but we wrap our Instant with UTC zone
          Map.entry(Instant.class, SqlTypeName.TIMESTAMP_TZ));

  /**
   * Levels whose data class has no dedicated SQL type are exposed as text.
   *
   * @param level The level to know the SQL representation of.
   * @return Whether the SQL representation of the level members is a string.
   */
  public static boolean isExposedAsText(ILevelInfo level) {
    // Primitive data classes are boxed first, so an int level matches Integer and is not exposed
    // as text.
    return !DEDICATED_SQL_TYPES.containsKey(dataClass(level));
  }

  /**
   * @param level The level to know the SQL representation of.
   * @return The SQL type of the level.
   */
  public static SqlTypeName sqlTypeName(ILevelInfo level) {
    return DEDICATED_SQL_TYPES.getOrDefault(dataClass(level), SqlTypeName.VARCHAR);
  }

  /**
   * @param level The level to know the SQL representation of.
   * @return The SQL type of the level.
   */
  public static RelDataType relDataType(ILevelInfo level, RelDataTypeFactory typeFactory) {
    SqlTypeName sqlTypeName = sqlTypeName(level);
    // A CHAR column gets length 1 because each Character member holds exactly one character.
    return sqlTypeName == SqlTypeName.CHAR
        ? typeFactory.createSqlType(sqlTypeName, 1)
        : typeFactory.createSqlType(sqlTypeName);
  }

  /**
   * Gets the Java class matching the data type for the level SQL operations.
   *
   * @param level The level to know the SQL representation of.
   * @return The Java class matching the SQL type for the level.
   */
  public static Class<?> sqlClass(ILevelInfo level) {
    // The returned class always agrees with toSqlValue, which returns text for these levels.
    return isExposedAsText(level) ? String.class : dataClass(level);
  }

  /**
   * Converts a member's value to its SQL representation.
   *
   * @param member The member to convert to SQL.
   * @param level The level to know the SQL representation of.
   * @param hasEnumerableNodes Whether the underlying pivot has enumerable nodes. It is used to
   *     adapt the representation of dates.
   * @return {@code null} if the {@code member} is {@code null}, the member converted to string if
   *     the level is exposed as text, the converted date or instant value, or the member itself
   *     otherwise.
   */
  public static @Nullable Object toSqlValue(
      @Nullable Object member, ILevelInfo level, boolean hasEnumerableNodes) {
    if (member == null) {
      return null;
    }
    if (isExposedAsText(level)) {
      return member.toString();
    }
    // With enumerable nodes, dates are returned as day counts from the Unix epoch rather than as
    // LocalDate.
    if (hasEnumerableNodes && member instanceof LocalDate localDate) {
      return GaqResultUtil.AtotiDateAndTimeResultUtil.localDateToUnixDate(localDate);
    }
    if (member instanceof Instant instant) {
      // No Instant SQL type, so the instant is wrapped with UTC zone
      return instant.atZone(ZoneOffset.UTC);
    }
    return member;
  }

  /**
   * @param level The level to know the SQL representation of.
   * @param members All the members of the level. The stream must not have nulls.
   * @return The natural comparator of level representation. Can be used when sorting/rolling up
   *     level representations.
   */
  public static Comparator<Object> sqlValueComparator(
      ILevelInfo level, Supplier<Stream<Object>> members) {
    Comparator<Object> levelComparator = level.getComparator();
    // Text levels must be ordered by their underlying members, not by their strings; for example,
    // "10" would otherwise sort before "9".
    return isExposedAsText(level) ? new TextValueComparator(levelComparator, members) : levelComparator;
  }

  private Class<?> dataClass(ILevelInfo level) {
    return ClassUtils.primitiveToWrapper(level.getDataType().getDataClass());
  }

  private static final class TextValueComparator implements Comparator<Object> {

    private final Comparator<Object> levelComparator;
    private final Supplier<Stream<Object>> members;
    private @Nullable Map<String, Object> membersByText;

    private TextValueComparator(
        Comparator<Object> levelComparator, Supplier<Stream<Object>> members) {
      this.levelComparator = levelComparator;
      this.members = members;
    }

    @Override
    public int compare(Object thisS, Object thatS) {
      // The text-to-member map is built once, on the first comparison, so later changes to the
      // member stream are not seen.
      Map<String, Object> membersByText = membersByText();
      Object thisLevel = membersByText.get(thisS);
      Object thatLevel = membersByText.get(thatS);
      if (thisLevel != null && thatLevel != null) {
        return levelComparator.compare(thisLevel, thatLevel);
      } else if (thisLevel != null) {
        return -1;
      } else if (thatLevel != null) {
        return 1;
      } else {
        return ((String) thisS).compareTo((String) thatS);
      }
    }

    /** Lazily builds the mapping from each member's text to the member itself. */
    private Map<String, Object> membersByText() {
      if (membersByText == null) {
        Map<String, Object> membersByText = new HashMap<>();
        // When several members share the same text, only the first one in the stream is kept.
        members.get().forEach(member -> membersByText.putIfAbsent(member.toString(), member));
        this.membersByText = membersByText;
      }
      return membersByText;
    }
  }
}
