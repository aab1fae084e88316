/*
 * Translates drillthrough properties to and from a flat string map, and lists the property keys
 * this translator accepts. encode writes each non-null property; calculated columns and column
 * sets are each written twice, as a flat plugin-key list and as a JSON array of DTOs. decode reads
 * the JSON first, then adds plain plugin-key entries for keys the JSON did not cover. The DTOs and
 * their custom deserializers pass through one shared Jackson mapper, set up in the static block.
 * The map of available properties is built lazily once and cached in a volatile field.
 */
package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.drillthrough.DrillthroughProperties;
import com.ixdaro.activepivot.core.impl.api.description.impl.CalculatedDrillthroughColumnDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.CalculatedDrillthroughColumnSetDescription;
import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.ICalculatedDrillthroughColumnDescription;
import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.ICalculatedDrillthroughColumnSetDescription;
import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.IDrillthroughProperties;
import com.ixdaro.activepivot.core.intf.api.description.IPluginDefinition;
import com.ixdaro.activepivot.core.intf.api.query.result.ICalculatedDrillthroughColumn;
import com.ixdaro.activepivot.core.intf.api.query.result.ICalculatedDrillthroughColumnSet;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * {@link MultipleContextValueTranslator} implementation for {@link IDrillthroughProperties}.
 *
 */
public class DrillthroughPropertiesTranslator
    extends MultipleContextValueTranslator<IDrillthroughProperties> {

  /**
   * Used only by the two decode helpers, to log at INFO level a JSON description that fails to
   * parse, after which decoding goes on with the plain plugin keys.
   */
  private static final Logger LOGGER =
      Logger.getLogger(DrillthroughPropertiesTranslator.class.getName());

  /**
   * Shared instance; the class holds no per-call state beyond the lazily cached
   * available-properties map.
   */
  public static final DrillthroughPropertiesTranslator INSTANCE =
      new DrillthroughPropertiesTranslator();

  /**
   * Passed to the superclass as this translator's key, and also used as the "drillthrough." prefix
   * of every entry in computeAvailableProperties.
   */
  public static final String KEY = "drillthrough";

  /**
   * key for {@link IDrillthroughProperties#getHiddenColumns()}
   */
  public static final String HIDDEN_COLUMNS = "hiddencolumns";
  /**
   * key for {@link IDrillthroughProperties#getCalculatedColumns()}
   *
   * @deprecated Use {@link #CALCULATED_COLUMN_DESCRIPTIONS} instead.
   */
  @Deprecated(since = "6.1.3")
  public static final String CALCULATED_COLUMNS = "calculatedcolumns";
  /**
   * key for {@link IDrillthroughProperties#getCalculatedColumnSets()}
   *
   * @deprecated Use {@link #CALCULATED_COLUMN_SET_DESCRIPTIONS} instead.
   */
  @Deprecated(since = "6.1.3")
  public static final String CALCULATED_COLUMN_SET = "calculatedcolumnsets";
  /**
   * key for {@link IDrillthroughProperties#getCalculatedColumns()}
   */
  public static final String CALCULATED_COLUMN_DESCRIPTIONS = "calculatedcolumndescriptions";
  /**
   * key for {@link IDrillthroughProperties#getCalculatedColumnSets()}
   */
  public static final String CALCULATED_COLUMN_SET_DESCRIPTIONS =
      "calculatedcolumnsetdescriptions";
  /**
   * key for {@link IDrillthroughProperties#getMaxRows()}
   */
  public static final String MAX_ROWS = "maxrows";
  /**
   * key for {@link IDrillthroughProperties#getBehavior()}
   */
  public static final String BEHAVIOR = "behavior";
  /**
   * key for {@link IDrillthroughProperties#getUnknownColumnBehavior()}
   */
  public static final String UNKNOWN_COLUMN_BEHAVIOR = "unknowncolumnbehavior";
  /**
   * key for {@link IDrillthroughProperties#getIgnoreQueriedMeasure()}
   */
  public static final String IGNORE_QUERIED_MEASURE = "ignorequeriedmeasure";

  /**
   * Configured once in the static block before any encode or decode can use it; a Jackson
   * ObjectMapper is safe to share across threads once configuration is done.
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  static {
    // Custom deserializers are needed because both DTOs have only final fields and a Lombok
    // all-args constructor, which Jackson cannot bind on its own; serialization needs no help
    // because Lombok generates getters.
    final SimpleModule module =
        new SimpleModule(DrillthroughPropertiesTranslator.class.getSimpleName());
    module.addDeserializer(
        CalculatedColumnDto.class, new CalculatedColumnDto.CalculatedColumnDtoDeserializer());
    module.addDeserializer(
        CalculatedColumnSetDto.class,
        new CalculatedColumnSetDto.CalculatedColumnSetDtoDeserializer());
    OBJECT_MAPPER.registerModule(module);
  }

  /**
   * Constructor.
   */
  public DrillthroughPropertiesTranslator() {
    super(KEY);
  }

  @Override
  public Class<IDrillthroughProperties> getContextInterface() {
    return IDrillthroughProperties.class;
  }

  @Override
  public void encode(final IDrillthroughProperties value, final Map<String, String> repository) {
    // The adapter scopes every putInRepository call below to this translator's key within the
    // shared repository.
    final StringMapRepositoryAdapter codec = new StringMapRepositoryAdapter(this.key, repository);
    final List<String> hiddenColumns = value.getHiddenColumns();
    // Null properties are not written at all, so on decode the matching key is absent and that
    // property stays unset.
    if (hiddenColumns != null) {
      codec.putInRepository(HIDDEN_COLUMNS, codec.flattenList(hiddenColumns));
    }
    final List<ICalculatedDrillthroughColumnDescription> calculatedColumns =
        value.getCalculatedColumns();
    // Each description feeds two parallel lists in the same order: its plugin key for the legacy
    // flat entry and a DTO for the JSON entry.
    if (calculatedColumns != null) {
      final List<String> calculatedColumnsPluginKeys = new LinkedList<>();
      final List<CalculatedColumnDto> calculatedColumnsDtos = new LinkedList<>();
      for (final ICalculatedDrillthroughColumnDescription pd : calculatedColumns) {
        calculatedColumnsPluginKeys.add(pd.getPluginKey());
        calculatedColumnsDtos.add(CalculatedColumnDto.from(pd));
      }
      // The plain key list is written next to the JSON, so decodeCalculatedColumns can still build
      // key-only descriptions when the JSON is missing, empty or unreadable.
      codec.putInRepository(CALCULATED_COLUMNS, codec.flattenList(calculatedColumnsPluginKeys));
      try {
        // Produces a JSON array whose field names come from the Lombok getters (pluginKey, name,
        // underlyingFields, properties). A serialization failure is rethrown here, whereas the
        // same failure on decode is only logged.
        codec.putInRepository(
            CALCULATED_COLUMN_DESCRIPTIONS, OBJECT_MAPPER.writeValueAsString(calculatedColumnsDtos));
      } catch (Exception e) {
        throw new IxdaRoRuntimeException(
            "Failed to serialize calculated drillthrough column descriptions", e);
      }
    }
    final List<ICalculatedDrillthroughColumnSetDescription> calculatedColumnSets =
        value.getCalculatedColumnSets();
    // Same two-entry scheme as for calculated columns, without the name and underlying fields.
    if (calculatedColumnSets != null) {
      final List<String> calculatedColumnSetPluginKeys = new LinkedList<>();
      final List<CalculatedColumnSetDto> calculatedColumnSetDtos = new LinkedList<>();
      for (final ICalculatedDrillthroughColumnSetDescription pd : calculatedColumnSets) {
        calculatedColumnSetPluginKeys.add(pd.getPluginKey());
        calculatedColumnSetDtos.add(CalculatedColumnSetDto.from(pd));
      }
      codec.putInRepository(
          CALCULATED_COLUMN_SET, codec.flattenList(calculatedColumnSetPluginKeys));
      try {
        codec.putInRepository(
            CALCULATED_COLUMN_SET_DESCRIPTIONS,
            OBJECT_MAPPER.writeValueAsString(calculatedColumnSetDtos));
      } catch (Exception e) {
        throw new IxdaRoRuntimeException(
            "Failed to serialize calculated drillthrough column set descriptions", e);
      }
    }
    final Integer maxRows = value.getMaxRows();
    if (maxRows != null) {
      codec.putInRepository(MAX_ROWS, maxRows.intValue());
    }
    final IDrillthroughProperties.DrillthroughBehavior behavior = value.getBehavior();
    if (behavior != null) {
      // Enums are stored by name() and read back with valueOf, so renaming a DrillthroughBehavior
      // constant makes previously encoded values fail to decode.
      codec.putInRepository(BEHAVIOR, behavior.name());
    }
    final IDrillthroughProperties.DrillthroughBehavior unknownColumnBehavior =
        value.getUnknownColumnBehavior();
    if (unknownColumnBehavior != null) {
      codec.putInRepository(UNKNOWN_COLUMN_BEHAVIOR, unknownColumnBehavior.name());
    }
    final Boolean ignoreQueriedMeasure = value.getIgnoreQueriedMeasure();
    if (ignoreQueriedMeasure != null) {
      codec.putInRepository(IGNORE_QUERIED_MEASURE, ignoreQueriedMeasure.booleanValue());
    }
  }

  @Override
  public IDrillthroughProperties decode(Map<String, String> repository) {
    final StringMapRepositoryAdapter codec = new StringMapRepositoryAdapter(this.key, repository);
    // When the adapter reports nothing to decode, the result is null rather than an empty
    // properties object.
    if (!codec.needToDecode()) {
      return null;
    }
    final DrillthroughProperties dp = new DrillthroughProperties();
    final String hiddenColumnsFlat = codec.getString(HIDDEN_COLUMNS);
    if (hiddenColumnsFlat != null) {
      // An empty string is mapped directly to an empty list, which is kept distinct from an absent
      // key that leaves hidden columns unset.
      if (hiddenColumnsFlat.isEmpty()) {
        dp.setHiddenColumns(Collections.emptyList());
      } else {
        dp.setHiddenColumns(codec.expandList(hiddenColumnsFlat));
      }
    }
    // Both helpers return null when they find nothing, so the setters receive null in that case.
    dp.setCalculatedColumns(decodeCalculatedColumns(codec));
    dp.setCalculatedColumnSets(decodeCalculatedColumnSets(codec));
    final Integer maxRows = codec.getInteger(MAX_ROWS);
    if (maxRows != null) {
      dp.setMaxRows(maxRows);
    }
    final String behavior = codec.getString(BEHAVIOR);
    if (behavior != null) {
      // valueOf throws IllegalArgumentException for a name that is not a constant; it is not
      // caught here, so decode fails.
      dp.setBehavior(IDrillthroughProperties.DrillthroughBehavior.valueOf(behavior));
    }
    final String unknownColumnBehavior = codec.getString(UNKNOWN_COLUMN_BEHAVIOR);
    if (unknownColumnBehavior != null) {
      dp.setUnknownColumnBehavior(
          IDrillthroughProperties.DrillthroughBehavior.valueOf(unknownColumnBehavior));
    }
    final Boolean ignoreQueriedMeasure = codec.getBoolean(IGNORE_QUERIED_MEASURE);
    if (ignoreQueriedMeasure != null) {
      dp.setIgnoreQueriedMeasure(ignoreQueriedMeasure);
    }

    return dp;
  }

  @Override
  public Map<String, String> getAvailableProperties() {
    // Double-check locking idiom
    if (null == this.availableProperties) {
      synchronized (this) {
        if (null == this.availableProperties) {
          this.availableProperties = computeAvailableProperties();
        }
      }
    }
    return this.availableProperties;
  }

  private List<ICalculatedDrillthroughColumnDescription> decodeCalculatedColumns(
      StringMapRepositoryAdapter codec) {
    List<ICalculatedDrillthroughColumnDescription> result = new LinkedList<>();
    final String calculatedColumnsDescriptions = codec.getString(CALCULATED_COLUMN_DESCRIPTIONS);
    // Any exception while parsing or converting is logged and swallowed. If the failure happens
    // midway through the loop, the descriptions already added are kept.
    if (calculatedColumnsDescriptions != null && !calculatedColumnsDescriptions.isEmpty()) {
      try {
        final List<CalculatedColumnDto> calculatedColumnDtos =
            OBJECT_MAPPER.readValue(
                calculatedColumnsDescriptions, CalculatedColumnDto.LIST_TYPE);
        for (CalculatedColumnDto dto : calculatedColumnDtos) {
          result.add(dto.toDescription());
        }
      } catch (Exception e) {
        LOGGER.log(Level.INFO, "Failed to deserialize calculated drillthrough column descriptions", e);
      }
    }
    final String calculatedColumnsFlat = codec.getString(CALCULATED_COLUMNS);
    // Plugin keys already described by the JSON are skipped in the flat list. For example, JSON
    // holding A plus a flat list expanding to [A, B] yields A with its full fields, followed by a
    // key-only B. The set is not updated while streaming, so a key repeated in the flat list is
    // appended each time.
    final Set<String> usedPluginKeys = result.stream()
        .map(IPluginDefinition::getPluginKey)
        .collect(Collectors.toSet());
    if (calculatedColumnsFlat != null && !calculatedColumnsFlat.isEmpty()) {
      final List<String> calculatedColumns = codec.expandList(calculatedColumnsFlat);
      calculatedColumns.stream()
          .filter(pluginKey -> !usedPluginKeys.contains(pluginKey))
          .map(CalculatedDrillthroughColumnDescription::new)
          .forEach(result::add);
    }
    // Returns null rather than an empty list, so an empty result and absent keys decode the same
    // way.
    return result.isEmpty() ? null : result;
  }

  private List<ICalculatedDrillthroughColumnSetDescription> decodeCalculatedColumnSets(
      StringMapRepositoryAdapter codec) {
    // Same JSON-first, then flat-key fallback as decodeCalculatedColumns, applied to column sets.
    List<ICalculatedDrillthroughColumnSetDescription> result = new LinkedList<>();
    final String calculatedColumnSetsDescriptions = codec.getString(CALCULATED_COLUMN_SET_DESCRIPTIONS);
    if (calculatedColumnSetsDescriptions != null && !calculatedColumnSetsDescriptions.isEmpty()) {
      try {
        final List<CalculatedColumnSetDto> calculatedColumnSetDtos =
            OBJECT_MAPPER.readValue(
                calculatedColumnSetsDescriptions, CalculatedColumnSetDto.LIST_TYPE);
        for (CalculatedColumnSetDto dto : calculatedColumnSetDtos) {
          result.add(dto.toDescription());
        }
      } catch (Exception e) {
        LOGGER.log(Level.INFO, "Failed to deserialize calculated drillthrough column set descriptions", e);
      }
    }
    final String calculatedColumnSetsFlat = codec.getString(CALCULATED_COLUMN_SET);
    // As for columns, keys covered by the JSON are dropped from the flat list; duplicates within
    // the flat list itself are kept.
    final Set<String> usedPluginKeys = result.stream()
        .map(IPluginDefinition::getPluginKey)
        .collect(Collectors.toSet());
    if (calculatedColumnSetsFlat != null && !calculatedColumnSetsFlat.isEmpty()) {
      final List<String> calculatedColumnSets = codec.expandList(calculatedColumnSetsFlat);
      calculatedColumnSets.stream()
          .filter(pluginKey -> !usedPluginKeys.contains(pluginKey))
          .map(CalculatedDrillthroughColumnSetDescription::new)
          .forEach(result::add);
    }
    // Empty becomes null, matching the behaviour for calculated columns.
    return result.isEmpty() ? null : result;
  }

  /**
   * The "available properties" cached map.
   */
  protected volatile Map<String, String> availableProperties;

  /**
   * Computes all available properties with their type. After computation, this map is stored in
   * {@link #availableProperties}. If the method is overriden, make sure the calls to
   * {@link #getAvailableProperties()} still works properly.
   *
   * @return same as {@link #getAvailableProperties()}
   */
  protected Map<String, String> computeAvailableProperties() {
    // Maps each prefixed key to a type label, either a fixed string or a value derived from
    // ContextValueTranslatorUtil for plugin and enum types.
    final Map<String, String> properties = new HashMap<>();
    // Every key gets the form "drillthrough.<name>", for example "drillthrough.maxrows".
    final String prefix = KEY + ".";
    properties.put(prefix + HIDDEN_COLUMNS, "ALL");
    properties.put(
        prefix + CALCULATED_COLUMNS,
        ContextValueTranslatorUtil.computeExtendedPluginValueKeys(
            ICalculatedDrillthroughColumn.class));
    // The JSON description keys are listed alongside their deprecated plugin-key counterparts, so
    // both can be supplied.
    properties.put(prefix + CALCULATED_COLUMN_DESCRIPTIONS, "ALL");
    properties.put(
        prefix + CALCULATED_COLUMN_SET,
        ContextValueTranslatorUtil.computeExtendedPluginValueKeys(
            ICalculatedDrillthroughColumnSet.class));
    properties.put(prefix + CALCULATED_COLUMN_SET_DESCRIPTIONS, "ALL");
    properties.put(prefix + MAX_ROWS, "INTEGER");
    // BEHAVIOR and UNKNOWN_COLUMN_BEHAVIOR share one enum, so they get the same value list.
    properties.put(
        prefix + BEHAVIOR,
        ContextValueTranslatorUtil.computeEnumKeys(
            IDrillthroughProperties.DrillthroughBehavior.class));
    properties.put(
        prefix + UNKNOWN_COLUMN_BEHAVIOR,
        ContextValueTranslatorUtil.computeEnumKeys(
            IDrillthroughProperties.DrillthroughBehavior.class));
    properties.put(prefix + IGNORE_QUERIED_MEASURE, "BOOL");
    return properties;
  }

  /**
   * Jackson-facing copy of a calculated column set description, holding only its plugin key and
   * properties.
   */
  @AllArgsConstructor
  @ToString
  @EqualsAndHashCode
  @Getter
  public static class CalculatedColumnSetDto {

    /**
     * The TypeReference keeps the List element type at runtime, so readValue builds a list of DTOs
     * through the registered deserializer instead of a list of maps.
     */
    public static final TypeReference<List<CalculatedColumnSetDto>> LIST_TYPE =
        new TypeReference<>() {
        };

    private final String pluginKey;
    private final Properties properties;

    public static CalculatedColumnSetDto from(ICalculatedDrillthroughColumnSetDescription description) {
      // Keeps the description's Properties reference; toDescription hands the same object back.
      return new CalculatedColumnSetDto(description.getPluginKey(), description.getProperties());
    }

    public ICalculatedDrillthroughColumnSetDescription toDescription() {
      return new CalculatedDrillthroughColumnSetDescription(pluginKey, properties);
    }

    public static class CalculatedColumnSetDtoDeserializer
        extends StdDeserializer<CalculatedColumnSetDto> {

      public CalculatedColumnSetDtoDeserializer() {
        // A null handled type is passed to StdDeserializer; the static block registers this
        // deserializer explicitly for CalculatedColumnSetDto.
        this(null);
      }

      public CalculatedColumnSetDtoDeserializer(Class<?> vc) {
        super(vc);
      }

      @Override
      public CalculatedColumnSetDto deserialize(JsonParser p, DeserializationContext ctx) throws IOException {
        ObjectCodec codec = p.getCodec();
        // The whole object is read as a tree so that its fields can be looked up by name in any
        // order.
        JsonNode root = codec.readTree(p);

        // A missing pluginKey field makes get return null and throws NullPointerException; a
        // non-text value yields a null key. Either way the caller's catch logs the failure.
        String pluginKey = root.get("pluginKey").textValue();
        final Properties properties = new Properties();
        // The properties field is optional. When it is absent the DTO gets an empty Properties,
        // never null.
        final JsonNode propertiesNode = root.get("properties");
        if (propertiesNode != null) {
          // Converts the JSON object into a Properties through the same codec, then copies its
          // entries into the fresh instance.
          properties.putAll(codec.treeToValue(propertiesNode, Properties.class));
        }

        return new CalculatedColumnSetDto(pluginKey, properties);
      }

    }
  }

  /**
   * Jackson-facing copy of a calculated column description: plugin key, name, underlying fields
   * and properties.
   */
  @AllArgsConstructor
  @ToString
  @EqualsAndHashCode
  @Getter
  public static class CalculatedColumnDto {

    /**
     * Element type for readValue in decodeCalculatedColumns, routed through
     * CalculatedColumnDtoDeserializer.
     */
    public static final TypeReference<List<CalculatedColumnDto>> LIST_TYPE =
        new TypeReference<>() {
        };

    private final String pluginKey;
    private final String name;
    private final String underlyingFields;
    private final Properties properties;

    /**
     * Copies the four description fields as they are, including any nulls.
     */
    public static CalculatedColumnDto from(ICalculatedDrillthroughColumnDescription description) {
      return new CalculatedColumnDto(
          description.getPluginKey(),
          description.getName(),
          description.getUnderlyingFields(),
          description.getProperties());
    }

    public ICalculatedDrillthroughColumnDescription toDescription() {
      // Rebuilds a description with the four-argument constructor, unlike the key-only constructor
      // used for flat-list entries.
      return new CalculatedDrillthroughColumnDescription(
          pluginKey, name, underlyingFields, properties);
    }

    public static class CalculatedColumnDtoDeserializer
        extends StdDeserializer<CalculatedColumnDto> {

      public CalculatedColumnDtoDeserializer() {
        // Registered with a null handled type; the static block binds it to CalculatedColumnDto.
        this(null);
      }

      public CalculatedColumnDtoDeserializer(Class<?> vc) {
        super(vc);
      }

      @Override
      public CalculatedColumnDto deserialize(JsonParser p, DeserializationContext ctx)
          throws IOException {
        ObjectCodec codec = p.getCodec();
        JsonNode root = codec.readTree(p);

        String pluginKey = root.get("pluginKey").textValue();
        // name and underlyingFields are read like pluginKey. If either is missing,
        // NullPointerException is thrown; if either is a JSON null or a non-text value, textValue
        // gives null.
        String name = root.get("name").textValue();
        String underlyingFields = root.get("underlyingFields").textValue();
        final Properties properties = new Properties();
        final JsonNode propertiesNode = root.get("properties");
        // Same optional handling as for column sets: no properties field leaves an empty
        // Properties.
        if (propertiesNode != null) {
          properties.putAll(codec.treeToValue(propertiesNode, Properties.class));
        }

        return new CalculatedColumnDto(pluginKey, name, underlyingFields, properties);
      }
    }
  }
}
