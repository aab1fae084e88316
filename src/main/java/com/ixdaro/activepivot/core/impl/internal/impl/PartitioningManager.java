package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IPartitioningManager;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.store.ISchemaSelectionSession;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.partitioning.api.HierarchicalPartitioningDescription;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.api.MultipleFieldsModuloPartitioningDescription;
import com.ixdaro.tech.partitioning.api.PartitioningDescription;
import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.IPartitioningFormat;
import com.ixdaro.tech.partitioning.internal.description.PartitioningCreator;
import com.ixdaro.tech.partitioning.internal.description.PartitioningDescriptionVisitor;
import com.ixdaro.tech.partitioning.internal.description.PartitioningNodeCreator;
import com.ixdaro.tech.partitioning.internal.impl.APartitioningWithCartesianAsSubPartitioning.CartesianSubPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.AdaptivePartitioning;
import com.ixdaro.tech.partitioning.internal.impl.CartesianProductPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.ConstantPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.HierarchicalPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.MultipleFieldsModuloPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.PartitioningUtil;
import com.ixdaro.tech.partitioning.internal.visitor.AGreatestCommonPartitioningCalculator;
import com.ixdaro.tech.partitioning.internal.visitor.APartitioningVisitorFactory.GreatestCommonPartitioningCalculatorFactory;
import com.ixdaro.tech.partitioning.internal.visitor.SinglePartitioning;
import com.ixdaro.tech.records.api.IRecordFormat;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;
import java.util.stream.IntStream;

/**
 * The partitioning manager of the cubes of a schema.
 *
 * <p>The partitioning of an aggregate provider is expressed on the fields of the cube's fact view
 * (the position of a field of the cube selection in the dictionarized record format of that view,
 * see {@code FieldFromSelection.position()}): a description names its fields by their alias in the
 * cube selection, which are the field names of that view.
 */
public class PartitioningManager implements IPartitioningManager {

  private static final Logger LOGGER = Logger.getLogger(PartitioningManager.class.getName());

  /**
   * Number of partitions given to an adaptive partitioning made real (a modulo on one field): one
   * partition per available processor, so that a partitioned query uses them all.
   */
  public static final int DEFAULT_PARTITION_COUNT =
      Math.max(1, Runtime.getRuntime().availableProcessors());

  /** The selection session of the schema, {@code null} for a schema without database. */
  protected final ISchemaSelectionSession session;

  /** Number of partitions of the partitionings created from an adaptive one. */
  protected final int partitionCount;

  /**
   * Constructor.
   *
   * @param session the selection session of the schema (may be {@code null})
   * @param partitionCount number of partitions of the partitionings created from an adaptive one
   */
  public PartitioningManager(final ISchemaSelectionSession session, final int partitionCount) {
    // The count becomes the modulo of every partitioning made real from an adaptive one, so zero
    // or a negative count is rejected here rather than when a partitioning is built.
    if (partitionCount < 1) {
      throw new IllegalArgumentException("The partition count must be positive: " + partitionCount);
    }
    this.session = session;
    this.partitionCount = partitionCount;
  }

  /**
   * Creates the partitioning manager of the cubes fed by the given session.
   *
   * @param session the selection session of the schema
   * @return the partitioning manager
   */
  public static PartitioningManager fromSession(final ISchemaSelectionSession session) {
    return new PartitioningManager(session, DEFAULT_PARTITION_COUNT);
  }

  /** @return the selection session of the schema */
  public ISchemaSelectionSession getSession() {
    return this.session;
  }

  @Override
  public IPartitioning createPartitioning(
      final IPartitioningDescription partitioningDescription,
      final ProviderCoordinate partitioningCoordinate,
      final AggregateProviderCreationContext providerEnvironment) {
    Objects.requireNonNull(partitioningDescription, "No partitioning description");
    // A missing creation context is treated the same as a context without a selection session.
    final IPivotSelectionSession pivotSession =
        providerEnvironment == null ? null : providerEnvironment.getSelectionSession();
    // Without a session no view exists to resolve field names, so only a description with no
    // partitioning field can succeed.
    if (pivotSession == null) {
      // Without a session there is no field to partition on: only a constant partitioning can be
      // built.
      if (!partitioningDescription.getPartitioningFields().isEmpty()) {
        throw new IllegalStateException(
            "The provider "
                + partitioningCoordinate
                + " has no selection session: its partitioning "
                + partitioningDescription.toHumanString()
                + " cannot be built.");
      }
      return ConstantPartitioning.INSTANCE;
    }
    final IStreamedView view = pivotSession.getCubeStreamedView();
    // The coordinate only names the format in error messages; a null coordinate shows as "null".
    return createPartitioning(
        partitioningDescription,
        new ViewPartitioningFormat(view, String.valueOf(partitioningCoordinate)),
        fieldName -> toWritableDictionary(view, fieldName));
  }

  /**
   * Creates the partitioning described on the fields of a format.
   *
   * @param description the description of the partitioning
   * @param format the format naming the fields
   * @param dictionaryProvider the dictionary of the values of a field (for the decisions of a
   *     hierarchical partitioning)
   * @return the partitioning
   */
  public IPartitioning createPartitioning(
      final IPartitioningDescription description,
      final IPartitioningFormat format,
      final java.util.function.Function<String, ? extends IWritableDictionary<?>> dictionaryProvider) {
    // Only a holder for the result of the lambdas below, which cannot assign a local variable.
    final AtomicReference<IPartitioning> result = new AtomicReference<>();
    PartitioningDescriptionVisitor.switchOnTypeConsumer(
        description,
        constant -> result.set(ConstantPartitioning.INSTANCE),
        hierarchical -> result.set(createHierarchical(hierarchical, format, dictionaryProvider)),
        multi -> result.set(createMultipleFieldsModulo(multi, format)),
        adaptive -> result.set(new AdaptivePartitioning(toFields(adaptive.getPartitioningFields(), format))),
        singleOrCartesian -> result.set(createSingleOrCartesian(singleOrCartesian, format)));
    return result.get();
  }

  @Override
  public IPartitioning createTranslatedPartitioning(
      final IPartitioning toUsedPartitioning,
      final TIntIntMap fieldsTranslatorToPartitioning,
      final boolean strict) {
    final int[] fields = toUsedPartitioning.getPartitioningFields();
    // Only fields the translator maps can be translated. For example, fields [2, 5, 7] with keys
    // {2, 7} keep [2, 7].
    final int[] present =
        Arrays.stream(fields).filter(fieldsTranslatorToPartitioning::containsKey).toArray();
    IPartitioning translatable = toUsedPartitioning;
    // The reduction happens whether or not strict is set; strict only decides whether the dropped
    // fields are reported.
    if (present.length < fields.length) {
      // The missing fields cannot be read in the target: the partitioning keeps only the fields it
      // can be reduced to (the records fall in the default partition for the others).
      if (strict) {
        // The supplier builds the message only when warnings are logged.
        LOGGER.warning(
            () ->
                "The partitioning "
                    + toUsedPartitioning
                    + " uses fields "
                    + Arrays.toString(
                        Arrays.stream(fields)
                            .filter(f -> !fieldsTranslatorToPartitioning.containsKey(f))
                            .toArray())
                    + " absent from the target: the translated partitioning only uses "
                    + Arrays.toString(present)
                    + ".");
      }
      translatable = toUsedPartitioning.createReducedPartitioning(present);
    }
    // Every field left is a key of the translator map, because absent fields were removed above.
    return translatable.translate(fieldsTranslatorToPartitioning);
  }

  @Override
  public IPartitioningSnapshot adaptPartitioningToFields(
      final IPartitioningSnapshot snapshot, final int[] fieldsIndexes, final boolean strict) {
    final IPartitioning algorithm = snapshot.getAlgorithm();
    // An adaptive partitioning has no fixed field yet; it is made real on the given fields with
    // the manager's partition count.
    if (AdaptivePartitioning.isAdaptivePartitioning(algorithm)) {
      // An adaptive partitioning becomes a modulo on the first of the fields it accepts.
      final IPartitioning real =
          ((AdaptivePartitioning) algorithm)
              .getFirstRealSinglePartitioning(fieldsIndexes, this.partitionCount);
      // The snapshot's last partition id comes from the new partitioning, not from the adapted
      // snapshot.
      return PartitioningSnapshot.from(real, lastPartitionId(real));
    }
    final int[] fields = algorithm.getPartitioningFields();
    final TIntHashSet available = new TIntHashSet(fieldsIndexes);
    // A partitioning whose fields are all available is returned unchanged, including one with no
    // field at all.
    if (available.containsAll(fields)) {
      return snapshot;
    }
    final int[] kept = Arrays.stream(fields).filter(available::contains).toArray();
    // As in the translation, strict only controls the log; the reduction below always happens.
    if (strict) {
      LOGGER.fine(
          () ->
              "The partitioning "
                  + algorithm
                  + " is reduced to the fields "
                  + Arrays.toString(kept)
                  + " among "
                  + Arrays.toString(fieldsIndexes)
                  + ".");
    }
    final IPartitioning reduced = algorithm.createReducedPartitioning(kept);
    // The identity map is built from the original fields, not the kept ones.
    return PartitioningSnapshot.from(reduced, identity(fields), snapshot);
  }

  @Override
  public IPartitioningSnapshot computeGreatestPartitioning(
      final Collection<? extends IPartitioningSnapshot> snapshots,
      final int[] newPartitioningFields) {
    // With no snapshot there is nothing to combine.
    if (snapshots.isEmpty()) {
      return PartitioningSnapshot.NONE;
    }
    final TIntHashSet targetFields = new TIntHashSet(newPartitioningFields);
    IPartitioning greatest = null;
    final TIntHashSet allFields = new TIntHashSet();
    for (final IPartitioningSnapshot snapshot : snapshots) {
      final IPartitioning algorithm = snapshot.getAlgorithm();
      // The union covers every field of every input before reduction, and feeds the identity map
      // of the result.
      allFields.addAll(algorithm.getPartitioningFields());
      // The first partitioning seeds the result, reduced to the target fields; each later one is
      // combined with the current result.
      if (greatest == null) {
        // Alone, a partitioning is its own greatest common partitioning on the target fields.
        greatest = algorithm.createReducedPartitioning(
            Arrays.stream(algorithm.getPartitioningFields()).filter(targetFields::contains).toArray());
      } else {
        // The calculator is built from the result so far and then applied to the next
        // partitioning, so the result is folded pairwise in the iteration order of the collection.
        final AGreatestCommonPartitioningCalculator<?> calculator =
            greatest.accept(new GreatestCommonPartitioningCalculatorFactory(targetFields));
        greatest = algorithm.accept(calculator);
      }
    }
    // If the combination is still adaptive, it is made real on the target fields, as in
    // adaptPartitioningToFields.
    if (AdaptivePartitioning.isAdaptivePartitioning(greatest)) {
      greatest =
          ((AdaptivePartitioning) greatest)
              .getFirstRealSinglePartitioning(newPartitioningFields, this.partitionCount);
    }
    return PartitioningSnapshot.from(greatest, identity(allFields.toArray()), snapshots);
  }

  // region creation from a description

  private static IPartitioning createSingleOrCartesian(
      final PartitioningDescription description, final IPartitioningFormat format) {
    final int[] fields = toFields(description.getPartitioningFields(), format);
    // The description must give one function per field, in the same order; the field and function
    // at the same index are paired.
    final IntIntFunction[] functions = toFunctions(description.getPartitioningFunctions());
    // A single field needs no sort and no cartesian product.
    if (fields.length == 1) {
      return new SinglePartitioning(fields[0], functions[0]);
    }
    // Fields and their functions are sorted together, so pairs stay aligned and the result does
    // not depend on the order in the description.
    PartitioningUtil.sortFieldsAndFunctions(fields, functions, 0, fields.length);
    return new CartesianProductPartitioning(fields, functions);
  }

  private static IPartitioning createMultipleFieldsModulo(
      final MultipleFieldsModuloPartitioningDescription description,
      final IPartitioningFormat format) {
    final int[] fields = toFields(description.getStandaloneFields(), format);
    final IntIntFunction[] functions = toFunctions(description.getStandaloneFunctions());
    // Same joint sort as for a cartesian partitioning, keeping each function with its field.
    PartitioningUtil.sortFieldsAndFunctions(fields, functions, 0, fields.length);
    return new MultipleFieldsModuloPartitioning(
        new CartesianSubPartitioning(fields, functions),
        PartitioningCreator.toMultipleFieldsModuloFunction(
            description.getMultiFieldsModuloFunction(), format));
  }

  private static IPartitioning createHierarchical(
      final HierarchicalPartitioningDescription description,
      final IPartitioningFormat format,
      final java.util.function.Function<String, ? extends IWritableDictionary<?>> dictionaryProvider) {
    final int[] fields = toFields(description.getStandaloneFields(), format);
    final IntIntFunction[] functions = toFunctions(description.getStandaloneFunctions());
    // Same joint sort of the standalone fields and their functions.
    PartitioningUtil.sortFieldsAndFunctions(fields, functions, 0, fields.length);
    return HierarchicalPartitioning.from(
        new CartesianSubPartitioning(fields, functions),
        PartitioningNodeCreator.createPartitioningNode(
            description.getRootNode(), format, dictionaryProvider));
  }

  private static int[] toFields(final List<String> fieldNames, final IPartitioningFormat format) {
    final int[] fields = new int[fieldNames.size()];
    for (int i = 0; i < fields.length; ++i) {
      final int field = format.getRecordFieldIndex(fieldNames.get(i));
      // A negative index marks a name unknown to the format; the first unknown name stops the
      // conversion and the message lists the valid names.
      if (field < 0) {
        throw new IllegalArgumentException(
            "The partitioning field "
                + fieldNames.get(i)
                + " is not a field of "
                + format.getName()
                + ": "
                + format.getAvailableFieldNames());
      }
      fields[i] = field;
    }
    return fields;
  }

  private static IntIntFunction[] toFunctions(final List<IPartitioningFunctionDescription> functions) {
    return functions.stream()
        .map(IPartitioningFunctionDescription::toFunction)
        .toArray(IntIntFunction[]::new);
  }

  private static IWritableDictionary<?> toWritableDictionary(
      final IStreamedView view, final String fieldName) {
    // A field with no dictionary cannot be used in a decision, since decisions work on
    // dictionarized values.
    final IDictionary<Object> dictionary =
        view.getQueryResultFormat().getDictionary(fieldName)
            .orElseThrow(
                () ->
                    new IllegalArgumentException(
                        "The field " + fieldName + " of a partitioning decision is not dictionarized."));
    // A dictionary that exists but is not writable is reported with a separate exception type from
    // a missing one.
    if (dictionary instanceof IWritableDictionary<?> writable) {
      return writable;
    }
    throw new IllegalStateException(
        "The dictionary of the field " + fieldName + " cannot map the values of a partitioning decision.");
  }

  // endregion

  /**
   * @return the id of the last partition of a partitioning just created: all its partitions exist
   *     when its cardinality is known (a modulo), else those already mapped
   */
  private static int lastPartitionId(final IPartitioning partitioning) {
    final int cardinality = partitioning.getCardinality();
    // With a known cardinality every partition exists: a modulo 8 gives 7. Otherwise only the
    // partitions already mapped count.
    return cardinality > 0 ? cardinality - 1 : partitioning.getMaxPartitionId();
  }

  private static TIntIntMap identity(final int[] fields) {
    // The capacity stays at least 1 when no field is given. Each field maps to itself, so [3, 5]
    // gives {3→3, 5→5}.
    final TIntIntMap map = new TIntIntHashMap(Math.max(fields.length, 1));
    for (final int field : fields) {
      map.put(field, field);
    }
    return map;
  }

  /** The fields of a view of the cube, by their name in its dictionarized record format. */
  protected static final class ViewPartitioningFormat implements IPartitioningFormat {

    private final IRecordFormat format;

    private final String name;

    ViewPartitioningFormat(final IStreamedView view, final String name) {
      // The dictionarized format is read once, when the format is built.
      this.format = view.getQueryResultFormat().getDictionarizedRecordFormat();
      this.name = name;
    }

    @Override
    public int getRecordFieldIndex(final String fieldName) {
      // toFields relies on a negative index here to detect an unknown name.
      return this.format.getFieldIndex(fieldName);
    }

    @Override
    public List<String> getAvailableFieldNames() {
      return this.format.getFieldNames();
    }

    @Override
    public int[] getAvailableFields() {
      // Every position of the record format is available: 4 fields give [0, 1, 2, 3].
      return IntStream.range(0, this.format.getFieldCount()).toArray();
    }

    @Override
    public String getName() {
      // The name is only used in error messages, such as the one for an unknown partitioning
      // field.
      return "provider " + this.name;
    }
  }
}
