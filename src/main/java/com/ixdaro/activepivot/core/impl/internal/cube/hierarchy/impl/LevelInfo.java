package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.StandardTypes;
import com.ixdaro.tech.core.api.format.IParser;
import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.internal.util.StringUtil;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;
import com.ixdaro.tech.core.private_.ordering.ComparableComparator;
import com.ixdaro.tech.core.private_.ordering.DoubleComparator;
import com.ixdaro.tech.core.private_.ordering.FloatComparator;
import com.ixdaro.tech.core.private_.ordering.IntComparator;
import com.ixdaro.tech.core.private_.ordering.LongComparator;
import com.ixdaro.tech.core.private_.ordering.NaturalOrderComparator;
import com.ixdaro.tech.core.private_.ordering.StringComparator;

import jakarta.annotation.Nullable;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Generated;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Base implementation of {@link ILevelInfo}.
 */
@EqualsAndHashCode
public class LevelInfo implements ILevelInfo {

  private static final Logger LOGGER = Logger.getLogger(LevelInfo.class.getName());

  /** Key of the level property holding the plugin key of the member name parser. */
  public static final String MEMBER_NAME_PARSER_PLUGIN_KEY = "memberNameParser";

  /** UID for serialization. */
  private static final long serialVersionUID = 1691067552494160831L;

  /** The default comparator for any level. Just a {@link NaturalOrderComparator}. */
  protected static final IComparator<Object> defaultComparator = new NaturalOrderComparator();

  /** The name of the level in this hierarchy. */
  protected final String name;

  /** Alias of the field which provides members for this level. */
  @Getter
  private final String selectionField;

  /** The properties of this level. */
  protected final Properties properties;

  /** The ordinal of this level in this hierarchy. */
  protected final int ordinal;

  /** The comparator for this level. */
  protected final IComparator<Object> comparator;

  /** The formatter for this level. */
  protected final String formatter;

  /** The comparator of the members. */
  protected IComparator<IAxisMember> memberComparator;

  /** The classification type of this level. */
  protected final ILevelInfo.ClassificationType classificationType;

  /** The type of this level. */
  protected final ILevelInfo.LevelType levelType;

  /** The data type of the members of this level. */
  @Getter private final IFieldType dataType;

  /** The properties on the members of this level. */
  protected final Map<String, IProperty> memberProperties;

  /** The information about the hierarchy owning this level. */
  protected final IHierarchyInfo hierarchyInfo;
  /** Function to convert a String representation of the level member to its discriminator. */
  @EqualsAndHashCode.Exclude
  @Nullable protected final Function<String, Object> nameToDiscriminatorConverter;

  /**
   * @param name Name of the level. Must be non-null and not blank.
   * @param selectionField Name of the database field containing the actual data used by Apex to
   *     generate the members and qualify the facts.
   * @param properties Properties of the level, can be <code>null</code>.
   * @param ordinal The ordinal of the level. Must not be negative.
   * @param dataType The data type of the level. Must be non-null.
   * @param comparator Members comparator for this level.
   * @param formatter Default formatter for this level. For a {@link NumberFormat} the format
   *     parameters must be as specified in {@link DecimalFormat#applyPattern}.
   * @param classificationType Classification of this level.
   * @param levelType Type of the level.
   * @param memberProperties Member properties for this level.
   * @param hierarchyInfo Parent hierarchy info. Must be non-null.
   */
  public LevelInfo(
      final String name, final String selectionField, final Properties properties,
      final int ordinal, final IFieldType dataType,
      final IComparator<?> comparator, final String formatter,
      final ClassificationType classificationType, final ILevelInfo.LevelType levelType,
      final Map<String, IProperty> memberProperties,
      @NonNull final IHierarchyInfo hierarchyInfo) {

    this.name = StringUtil.requireNonNullNorBlank(name, "level name");
    this.selectionField = validateAndGetSelectionField(selectionField);

    if (ordinal < 0) {
      throw new IllegalArgumentException("Invalid ordinal for level " + name + ": " + ordinal);
    }
    this.ordinal = ordinal;

    // Set data type
    if (dataType.isNullable()) {
      throw new IllegalArgumentException(
          "Invalid fieldType for level " + name + ": fieldType should not be nullable.");
    }
    this.dataType = dataType;

    // Set comparator according to dataType
    if (comparator == null) {
      this.comparator = getDefaultComparator(this.dataType);
    } else if (defaultComparator.equals(comparator)) {
      this.comparator = defaultComparator;
    } else {
      this.comparator = new DiscriminatorComparator(comparator);
    }

    this.formatter = formatter;
    this.classificationType = classificationType;
    this.properties = properties;

    // Set level type from parameters
    if (levelType != null) {
      this.levelType = levelType;
    } else if (ClassificationType.ALL == classificationType) {
      this.levelType = LevelType.ALL;
    } else {
      this.levelType = LevelType.REGULAR;
    }

    // Null check for memberProperties
    this.memberProperties = null != memberProperties ? memberProperties : Collections.emptyMap();

    this.hierarchyInfo = hierarchyInfo;

    // Get converter from name to discriminator type component
    nameToDiscriminatorConverter =
        createNameToDiscriminatorConverter(
            hierarchyInfo,
            name,
            this.dataType,
            properties != null ? properties.getProperty(MEMBER_NAME_PARSER_PLUGIN_KEY) : null);

    if (nameToDiscriminatorConverter == null
        && !HierarchiesUtil.isMeasureHierarchy(hierarchyInfo)
        && hierarchyInfo.isVirtual()) {
      LOGGER.log(
          Level.SEVERE,
          () ->
              """
      Hierarchy %s is virtual and one of its level, named %s, contains regular Java Objects.
      This level does not define any nameToDiscriminatorConverter, and comparison between
      location coordinates and level members will fail.
      This can be defined through in the IAxisLevelDescription implementation describing this level,
      or through the level fluent builder's method withMemberNameParserPluginKey.
      This can result in exceptions at query time, or in erroneous query results, depending on
      your post-processor implementations.
      """
              .formatted(hierarchyInfo.getName(), this.name));
    }
  }

  private static String validateAndGetSelectionField(String selectionField) {
    if (LevelInfoBuilder.LEVEL_WITHOUT_UNDERLYING_FIELD.equals(selectionField)) {
      selectionField = null;
    } else if (selectionField == null) {
      throw new NullPointerException(
          "Use LevelInfoBuilder#withoutSelectionField to create a level without underlying field");
    } else {
      selectionField = StringUtil.requireNotBlank(selectionField, "level selection field");
    }
    return selectionField;
  }

  /**
   * Creates the converter from a {@link String} representation of the level member to its
   * discriminator.
   *
   * <p>If <code>specifiedParser</code> is <code>null</code>, we try to provide one according to the
   * type of the level.
   *
   * <p>types supported: any java {@link Object}, {@link String}, {@link Boolean}, {@link Integer},
   * {@link Long}, {@link Double}, {@link Float}
   *
   * @param hierarchy The owning hierarchy.
   * @param levelName The owned level.
   * @param dataType Level data type.
   * @param specifiedParser Specified level member parser.
   * @return A {@link Function} to convert a {@link String}representation of the level member to its
   *     discriminator.
   */
  @Nullable
  protected static Function<String, Object> createNameToDiscriminatorConverter(
      final IHierarchyInfo hierarchy,
      final String levelName,
      final IFieldType dataType,
      @Nullable final String specifiedParser) {
    if (specifiedParser != null) {
      return customConvertor(specifiedParser);
    } else {
      return switch (dataType.getContentType()) {
        case OBJECT -> null;
        case BOOLEAN -> booleanConverter();
        case STRING -> input -> input;
        case INTEGER -> intConverter();
        case LONG -> longConverter();
        case DOUBLE -> doubleConverter();
        case FLOAT -> floatConverter();
        default -> throw new IllegalArgumentException(
            "The level "
                + levelName
                + " on hierarchy "
                + hierarchy.getName()
                + " contains member of unsupported type : "
                + dataType
                + ". "
                + "The supported types are Object, String, boolean, int, long, double, float.");
      };
    }
  }

  /**
   * Look for {@link IParser} with given key
   *
   * @param specifiedParser name of parser
   * @return Function for name to descriminator
   */
  protected static Function<String, Object> customConvertor(final String specifiedParser) {
    if (specifiedParser == null) {
      return null;
    }
    final IParser<Object> parser = IParser.create(specifiedParser);
    if (parser == null) {
      throw new IllegalArgumentException("The parser " + specifiedParser + " does not exist.");
    }
    return parser::parse;
  }

  /**
   * @return Function for name to discriminator for floats
   */
  protected static Function<String, Object> floatConverter() {
    return s -> {
      try {
        return Float.valueOf(s);
      } catch (final NumberFormatException e) {
        return null;
      }
    };
  }

  /**
   * @return Function for name to discriminator for double
   */
  protected static Function<String, Object> doubleConverter() {
    return s -> {
      try {
        return Double.valueOf(s);
      } catch (final NumberFormatException e) {
        return null;
      }
    };
  }

  /**
   * @return Function for name to discriminator for long
   */
  protected static Function<String, Object> longConverter() {
    return s -> {
      try {
        return Long.valueOf(s);
      } catch (final NumberFormatException e) {
        return null;
      }
    };
  }

  /**
   * @return Function for name to discriminator for int
   */
  protected static Function<String, Object> intConverter() {
    return s -> {
      try {
        return Integer.valueOf(s);
      } catch (final NumberFormatException e) {
        return null;
      }
    };
  }

  /**
   * @return Function for name to discriminator for boolean
   */
  protected static Function<String, Object> booleanConverter() {
    return s -> {
      if ("true".equalsIgnoreCase(s)) {
        return Boolean.TRUE;
      } else if ("false".equalsIgnoreCase(s)) {
        return Boolean.FALSE;
      } else {
        return null;
      }
    };
  }

  /**
   * Get proper String representation of given value
   *
   * @param value Object to be represented
   * @return String representation of the object
   */
  public static String getValueAsString(final Object value) {
    if (value != null && value.getClass().isArray()) {
      final int len = Array.getLength(value);
      final StringBuilder sb = new StringBuilder("[");
      for (int i = 0; i < len; i++) {
        sb.append(Array.get(value, i)).append((i + 1 < len) ? ", " : "");
      }
      return sb.append("]").toString();
    } else {
      return String.valueOf(value);
    }
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public Properties getProperties() {
    return this.properties;
  }

  @Override
  public int getOrdinal() {
    return this.ordinal;
  }

  @Override
  public IComparator<Object> getComparator() {
    return this.comparator;
  }

  @Override
  public String getDefaultFormatter() {
    return this.formatter;
  }

  @Override
  public ILevelInfo.ClassificationType getClassificationType() {
    return this.classificationType;
  }

  @Override
  public ILevelInfo.LevelType getLevelType() {
    return this.levelType;
  }

  @Override
  public Map<String, IProperty> getMemberProperties() {
    return this.memberProperties;
  }

  @Override
  public IHierarchyInfo getHierarchyInfo() {
    return this.hierarchyInfo;
  }

  @Override
  public Object getUnknownMemberDiscriminator() {
    return dataType.getDefaultValue();
  }

  @Override
  @Nullable
  public Function<String, Object> getNameToDiscriminatorConverter() {
    return nameToDiscriminatorConverter;
  }

  @Override
  public LevelIdentifier getIdentifier() {
    return new LevelIdentifier(
        getHierarchyInfo().getDimensionInfo().getName(),
        getHierarchyInfo().getName(),
        getName());
  }

  /**
   * This class is the base comparator for members: it is used to sort the unknown data member first.
   */
  @SuppressWarnings("serial")
  public static class DiscriminatorComparator implements IComparator<Object> {

    /** UID for Serialization. */
    private static final long serialVersionUID = 5278718609153482244L;

    /** Convenience constant. */
    public static final String type = "DiscriminatorComparator";

    /** The wrapped comparator, to call to find the order. */
    protected final IComparator<Object> underlyingComparator;

    /**
     * Build a DiscriminatorComparator.
     *
     * @param underlying The wrapped comparator.
     */
    @SuppressWarnings("unchecked")
    public DiscriminatorComparator(final IComparator<?> underlying) {
      this.underlyingComparator = (IComparator<Object>) unwrap(underlying);
    }

    /**
     * If the given comparator is a {@link DiscriminatorComparator}, extract its underlying
     * comparator.
     *
     * @param c The comparator to unwrap.
     * @return The unwrapped comparator.
     */
    protected static IComparator<?> unwrap(final IComparator<?> c) {
      if (c.getClass() == DiscriminatorComparator.class) {
        return unwrap(((DiscriminatorComparator) c).underlyingComparator);
      }
      return c;
    }

    /**
     * @return The wrapped comparator.
     */
    public IComparator<Object> getUnderlyingComparator() {
      return this.underlyingComparator;
    }

    @Override
    public String getType() {
      return type;
    }

    @Override
    public int compare(final Object o1, final Object o2) {
      if ("_DATAMEMBER_".equals(o1)) {
        if ("_DATAMEMBER_".equals(o2)) {
          return 0;
        }

        return -1;
      } else if ("_DATAMEMBER_".equals(o2)) {
        return 1;
      }

      return this.underlyingComparator.compare(o1, o2);
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = prime + this.underlyingComparator.hashCode();
      return result;
    }

    @Override
    public boolean equals(final Object obj) {
      if (this == obj) {
        return true;
      }

      if (obj == null) {
        return false;
      }

      if (getClass() != obj.getClass()) {
        return false;
      }

      final DiscriminatorComparator other = (DiscriminatorComparator) obj;
      if (!this.underlyingComparator.equals(other.underlyingComparator)) {
        return false;
      }

      return true;
    }
  }

  @Override
  public String toString() {
    return ToStringBuilder.describe(this)
        .append("id", LevelIdentifier.toDescription(hierarchyInfo.getDimensionInfo().getName(), hierarchyInfo.getName(), this.name))
        .append("ordinal", Integer.valueOf(this.ordinal))
        .toString();
  }

  /** Serialization Method. */
  private Object writeReplace() throws ObjectStreamException {
    return new SerializedLevelInfo(
        this.name,
        Objects.requireNonNullElse(selectionField, LevelInfoBuilder.LEVEL_WITHOUT_UNDERLYING_FIELD),
        this.properties,
        this.ordinal,
        this.comparator,
        this.formatter,
        this.memberComparator,
        this.classificationType,
        this.levelType,
        this.dataType.getDataClass(),
        this.dataType.getContentType(),
        this.dataType.isNullable(),
        this.dataType.supportEmptyString(),
        this.dataType.getDefaultValue(),
        this.memberProperties,
        this.hierarchyInfo);
  }

  /**
   * @return the default comparator for given type of level.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  protected static IComparator<Object> getDefaultComparator(final IFieldType type) {
    switch (type.getContentType()) {
      case OBJECT:
        return Comparable.class.isAssignableFrom(type.getDataClass())
            ? new ComparableComparator()
            : defaultComparator;
      case STRING:
        return (IComparator<Object>) (IComparator) new StringComparator();
      case INTEGER:
        return new IntComparator();
      case LONG:
        return new LongComparator();
      case DOUBLE:
        return new DoubleComparator();
      case FLOAT:
        return new FloatComparator();
      case BOOLEAN:
      default:
        return defaultComparator;
    }
  }

  /** Serialized form of the level info. */
  @RequiredArgsConstructor
  @Data
  private static final class SerializedLevelInfo implements Serializable {

    /** Serial version UID. */
    private static final long serialVersionUID = 60100L;

    /** See {@link LevelInfo#name}. */
    private final String name;

    /** See {@link LevelInfo#selectionField}. */
    private final String selectionField;

    /** See {@link LevelInfo#properties}. */
    private final Properties properties;

    /** See {@link LevelInfo#ordinal}. */
    private final int ordinal;

    /** See {@link LevelInfo#comparator}. */
    private final IComparator<Object> comparator;

    /** See {@link LevelInfo#formatter}. */
    private final String formatter;

    /** See {@link LevelInfo#memberComparator}. */
    private final IComparator<IAxisMember> memberComparator;

    /** See {@link LevelInfo#classificationType}. */
    private final ILevelInfo.ClassificationType classificationType;

    /** See {@link LevelInfo#levelType}. */
    private final ILevelInfo.LevelType levelType;

    /** See {@link LevelInfo#dataType}. */
    private final Class<?> dataClass;

    /** See {@link LevelInfo#dataType}. */
    private final ContentType contentType;

    /** See {@link LevelInfo#dataType}. */
    private final boolean nullable;

    /** See {@link LevelInfo#dataType}. */
    private final boolean supportEmptyString;

    /** See {@link LevelInfo#dataType}. */
    private final Object defaultValue;

    /** See {@link LevelInfo#memberProperties}. */
    private final Map<String, IProperty> memberProperties;

    /** See {@link LevelInfo#hierarchyInfo}. */
    private final IHierarchyInfo hierarchyInfo;

    /** Rebuild the level info. */
    private Object readResolve() throws ObjectStreamException {
      return new LevelInfo(
          name,
          selectionField,
          properties,
          ordinal,
          FieldType.builder()
              .dataClass(dataClass)
              .contentType(contentType)
              .nullable(nullable)
              .supportEmptyString(supportEmptyString)
              .defaultValue(defaultValue)
              .build(),
          comparator,
          formatter,
          classificationType,
          levelType,
          memberProperties,
          hierarchyInfo);
    }
  }

  public static class LevelInfoBuilder {
    @Generated
    private String name;

    @Generated
    private String selectionField;

    @Generated
    private Properties properties;

    @Generated
    private int ordinal;

    @Generated
    private IComparator<?> comparator;

    @Generated
    private String formatter;

    @Generated
    private ILevelInfo.LevelType levelType;

    @Generated
    private Map<String, IProperty> memberProperties;

    @Generated
    private IHierarchyInfo hierarchyInfo;

    /** Marker value for a level without underlying field. */
    private static final String LEVEL_WITHOUT_UNDERLYING_FIELD = "this is not the field alias you are looking for /?\\";

    private ILevelInfo.ClassificationType classificationType = ILevelInfo.ClassificationType.STANDARD;
    private IFieldType dataType = StandardTypes.OBJECT;

    public LevelInfoBuilder withoutSelectionField() {
      return selectionField(LEVEL_WITHOUT_UNDERLYING_FIELD);
    }

    LevelInfoBuilder() {}

    public LevelInfoBuilder name(final String name) {
      this.name = name;
      return this;
    }

    public LevelInfoBuilder selectionField(final String selectionField) {
      this.selectionField = selectionField;
      return this;
    }

    public LevelInfoBuilder properties(final Properties properties) {
      this.properties = properties;
      return this;
    }

    public LevelInfoBuilder ordinal(final int ordinal) {
      this.ordinal = ordinal;
      return this;
    }

    public LevelInfoBuilder dataType(final IFieldType dataType) {
      this.dataType = dataType;
      return this;
    }

    public LevelInfoBuilder comparator(final IComparator<?> comparator) {
      this.comparator = comparator;
      return this;
    }

    public LevelInfoBuilder formatter(final String formatter) {
      this.formatter = formatter;
      return this;
    }

    public LevelInfoBuilder classificationType(
        final ILevelInfo.ClassificationType classificationType) {
      this.classificationType = classificationType;
      return this;
    }

    public LevelInfoBuilder levelType(final ILevelInfo.LevelType levelType) {
      this.levelType = levelType;
      return this;
    }

    public LevelInfoBuilder memberProperties(final Map<String, IProperty> memberProperties) {
      this.memberProperties = memberProperties;
      return this;
    }

    public LevelInfoBuilder hierarchyInfo(@NonNull final IHierarchyInfo hierarchyInfo) {
      this.hierarchyInfo = hierarchyInfo;
      return this;
    }

    public LevelInfo build() {
      return new LevelInfo(
          name,
          selectionField,
          properties,
          ordinal,
          dataType,
          comparator,
          formatter,
          classificationType,
          levelType,
          memberProperties,
          hierarchyInfo);
    }

    @Override
    public String toString() {
      return "LevelInfo.LevelInfoBuilder(name=" + name
          + ", selectionField=" + selectionField
          + ", properties=" + properties
          + ", ordinal=" + ordinal
          + ", dataType=" + dataType
          + ", comparator=" + comparator
          + ", formatter=" + formatter
          + ", classificationType=" + classificationType
          + ", levelType=" + levelType
          + ", memberProperties=" + memberProperties
          + ", hierarchyInfo=" + hierarchyInfo + ")";
    }
  }

  public static LevelInfoBuilder builder(
      final String name, final int ordinal, final IHierarchyInfo info) {
    return new LevelInfoBuilder().name(name).ordinal(ordinal).hierarchyInfo(info);
  }

  /**
   * Creates a builder initialized with all the values of the given level definition.
   */
  public static LevelInfoBuilder from(final ILevelInfo info) {
    return builder(info.getName(), info.getOrdinal(), info.getHierarchyInfo())
        .selectionField(Objects.requireNonNullElse(info.getSelectionField(), LevelInfoBuilder.LEVEL_WITHOUT_UNDERLYING_FIELD))
        .properties(info.getProperties())
        .dataType(info.getDataType())
        .comparator(info.getComparator())
        .formatter(info.getDefaultFormatter())
        .classificationType(info.getClassificationType())
        .levelType(info.getLevelType())
        .memberProperties(info.getMemberProperties());
  }
}
