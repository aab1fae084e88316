package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.internal.impl.DataCubeContext;
import com.ixdaro.activepivot.core.intf.api.copper.CopperElement;
import com.ixdaro.activepivot.core.intf.api.copper.CopperLevel;
import com.ixdaro.activepivot.core.intf.api.copper.CopperLevelValues;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.LevelInformation;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.CopperHierarchyMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperLevel;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.function.SerializableBiFunction;
import com.ixdaro.tech.core.api.function.SerializableFunction;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.records.api.IWritableRecord;
import com.ixdaro.tech.records.internal.impl.RecordFormat;
import com.ixdaro.tech.records.internal.impl.Records;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Describes the values of a Copper hierarchy level as an ordered list of levels and measures plus
 * a mapper that turns one row of their values into a member.
 */
public class InternalCopperLevelValues implements CopperLevelValues {
	public static final String MISSING_MEMBER_LIST_ERROR_MESSAGE = "A member list, or store and field name, must be specified when creating a Copper single-level hierarchy involving more than just one level. See CopperSingleLevelHierarchy#withMemberList().";
	// constantes
	protected static final Map<SerializableFunction<Object, Object>, SerializableFunction<IArrayReader, Object>> SINGLE_VALUE_LAMBDA_CACHE = new ConcurrentHashMap<>();
  protected static final Map<BucketerFunction, SerializableFunction<Object, Object>> VALUES_SUPPLIER_CACHE = new ConcurrentHashMap<>();

  // fields
  /**
   * List of first order elements used in this hierarchy. Can contain either internal representations
   * of {@link CopperLevel} or {@link CopperMeasure} in any order.
   */
  protected final List<CopperElement> elements;

  protected final SerializableFunction<IArrayReader, Object> mapper;

  protected BucketerFunction bucketerFunction;

	public InternalCopperLevelValues(final CopperLevel level, final SerializableFunction<Object, Object> mapper) {
		// The single-level mapper is wrapped to read slot 0 and is cached per mapper, so equal
		// mappers give the same wrapper and the wrapped functions compare equal.
		this(Collections.singletonList(level), SINGLE_VALUE_LAMBDA_CACHE.computeIfAbsent(mapper, k -> a -> mapper.apply(a.read(0))));
	}

	public InternalCopperLevelValues(List<CopperElement> elements, SerializableFunction<IArrayReader, Object> mapper) {
		this.elements = elements;
		this.mapper = mapper;
	}

	/**
	 * True for an empty element list, because allMatch on an empty stream is true.
	 */
	protected boolean isLevelOnly() {
		return elements.stream().allMatch(CopperLevel.class::isInstance);
	}

	public List<IInternalCopperMeasure> getMeasuresToExport() {
		return elements.stream()
				.filter(CopperMeasure.class::isInstance)
				.map(IInternalCopperMeasure.class::cast)
				.collect(Collectors.toList());
	}

  /**
   * Unlike getMeasuresToExport, each measure is swapped for its published instance, so the result
   * depends on the context's publisher.
   */
  public List<IInternalCopperMeasure> getMeasuresToUseInProcedure(DataCubeContext context) {
    return elements.stream()
        .filter(CopperMeasure.class::isInstance)
        .map(IInternalCopperMeasure.class::cast)
        .map(m -> context.getMeasurePublisher().getPublishedInstance(m))
        .collect(Collectors.toList());
  }

	public List<IInternalCopperLevel> getLevels() {
		return elements.stream()
				.filter(CopperLevel.class::isInstance)
				.map(IInternalCopperLevel.class::cast)
				.collect(Collectors.toList());
	}

	/**
	 * Fails if a level identifier appears twice; level existence is checked first, so a missing
	 * level is reported before a duplicate.
	 */
	protected void validate(IInternalCopperContext context, String hierarchyName) {
		var levels = getLevels();
		levels.forEach(context::ensureExist);
    List<LevelIdentifier> levelIDs =
        levels.stream()
            .map(IInternalCopperLevel::getIdentifier)
            .toList();

    // A set smaller than the list means at least one identifier is repeated.
    if (levelIDs.size() != new HashSet<>(levelIDs).size()) {
			throw new UserErrorException("A level was used twice in the Copper hierarchy " + hierarchyName + ". Used levels: " + levelIDs);
		}
	}

  /**
   * Built once and then reused; later calls ignore a new context or levelReorder and return the
   * first function.
   */
  public BucketerFunction getOrCreateBucketerFunction(DataCubeContext context, Map<Integer, Integer> levelReorder) {
    if (bucketerFunction == null) {
      final List<CopperElement> publishedElements = new ArrayList<>();
      for (CopperElement element : elements) {
        if (element instanceof IInternalCopperMeasure internalCopperMeasure) {
          // if the element is a measure, we store its published instance
          publishedElements.add(context.getMeasurePublisher().getPublishedInstance(internalCopperMeasure));
        } else {
          publishedElements.add(element);
        }
      }

      bucketerFunction = new BucketerFunction(context, publishedElements, mapper, levelReorder);
    }

    return bucketerFunction;
  }

  /**
   * Picks a value source by priority: explicit members, then store plus field path, then the
   * product of the levels' own values; mixing measures without either of the first two is
   * rejected.
   */
  protected SerializableFunction<IDatabaseVersion, Iterator<Object>> getValueSupplier(
			final CopperHierarchyMetadata metadata,
			final CopperLevelMetadata levelMetadata,
			final DataCubeContext context) {
    int outputType = getLevelOutputType(metadata, levelMetadata, context);

    if (levelMetadata.isUserSpecified(CopperLevelMetadata.UserSpecific.MEMBERS)) {
			return new SetValuesSupplier(levelMetadata.getMembers(), outputType);
		} else if (metadata.isUserSpecified(CopperHierarchyMetadata.UserSpecific.STORE_NAME)
				&& levelMetadata.isUserSpecified(CopperLevelMetadata.UserSpecific.FIELD_PATH)) {
			// store and field paths are specified. The supplier goes to DB to fetch distinct values
			return new StoreSingleFieldDistinctValuesSupplier(
					new ReachableField(metadata.getStoreName(), levelMetadata.getFieldPath()), outputType
			);
		} else if (isLevelOnly()) {
      // We have only copper levels here (either classic or calculated).
      // Two cases: 1 or several levels.

      final List<IDistinctValuesSupplier> valuesSuppliers =
          new ArrayList<>();

      for (CopperElement level : elements) {
        if (level instanceof CopperLevel) {
          IDistinctValuesSupplier supplier =
              createSupplierForLevel(context, (IInternalCopperLevel) level)
                  .orElseThrow(
                      () ->
                          new UserErrorException(
                              "Cannot create custom %s that relies on a classic analysis %s"
                                  .formatted(
                                      new HierarchyIdentifier(
                                          metadata.getDimensionName(),
                                          metadata.getHierarchyName()
                                      ),
                                      ((IInternalCopperLevel) level)
                                          .getIdentifier()
                                          .getHierarchy()
                                  )
                          )
                  );

          valuesSuppliers.add(supplier);
        }
      }

      // This is to be able to reorder elements if CopperLevel/CopperMeasure are unordered and the growth direction is not trivial
      Map<Integer, Integer> levelReorderingMap = new HashMap<>();
      final List<IDistinctValuesSupplier> optimizedSuppliers =
          optimizeSuppliers(valuesSuppliers, levelReorderingMap);

      // The reordering map is passed only if the function is not built yet, so a previously built
      // function keeps its first mapping.
      BucketerFunction func = getOrCreateBucketerFunction(context, levelReorderingMap);
      // Caching by function keeps one mapper per equal BucketerFunction, which lets equal
      // suppliers compare equal.
      SerializableFunction<Object, Object> bucketingMapper = VALUES_SUPPLIER_CACHE.computeIfAbsent(func, k -> o ->  func.apply((Object[]) o, null));
      return new CartesianProductValuesSupplier(optimizedSuppliers)
        .map(bucketingMapper);
		} else {
			throw new IllegalStateException(MISSING_MEMBER_LIST_ERROR_MESSAGE);
		}
	}

  /**
   * Without a field path the level values have no known store type, so the generic object type is
   * used.
   */
  private int getLevelOutputType(final CopperHierarchyMetadata metadata, CopperLevelMetadata levelMetadata, DataCubeContext context) {
    if (levelMetadata.getFieldPath() != null) {
      return context.dbHelper().getType(new ReachableField(metadata.getStoreName(), levelMetadata.getFieldPath()));
    } else {
      return Types.TYPE_OBJECT;
    }
  }

  /**
   * Empty when the level's hierarchy is neither standard, a join ("Axis" with a "storeName"
   * property) nor a calculated one; the caller turns that into a user error.
   */
  private Optional<IDistinctValuesSupplier> createSupplierForLevel(DataCubeContext context, IInternalCopperLevel internalCopperLevel) {
    LevelInformation lvlInfo = context.cubeHelper().getLevelInformation(internalCopperLevel.getIdentifier());
    IHierarchyDescription desc = lvlInfo.hierarchyInformation.hierarchyDescription;

    if (!desc.isAnalysisHierarchyDescription()) {
      // If this is not an analysis hierarchy, this means this is a standard level,
      // therefore the underlying store should be used.
      IDistinctValuesSupplier supplier =
          createStandardLevelValueSupplier(context, lvlInfo);
      return Optional.of(supplier);
    } else if (desc.isAnalysisHierarchyDescription()
        && ((IAnalysisHierarchyDescription) desc).getPluginKey().equals("Axis")
        && desc.getProperties() != null
        && desc.getProperties().getProperty("storeName") != null) {
      // A Join hierarchy has always a "storeName" in its properties
      IDistinctValuesSupplier supplier =
          createJoinLevelValueSupplier(context, lvlInfo);
      return Optional.of(supplier);
    } else if (desc.isAnalysisHierarchyDescription()
        && ((IAnalysisHierarchyDescription) desc)
            .getPluginKey()
            .equals("CopperII.CalculatedMember")) {
      // It's a calculated analysis, we want to use its member value supplier
      IDistinctValuesSupplier supplier =
          createBucketingValueSupplier(lvlInfo);
      return Optional.of(supplier);
    }
    return Optional.empty();
  }

  /**
   * The selection field is checked before it is resolved, so a missing field fails here rather
   * than in the path lookup.
   */
  private IDistinctValuesSupplier createStandardLevelValueSupplier(DataCubeContext context, LevelInformation lvlInfo) {
    String selectionField = lvlInfo.levelDescription.getSelectionField();

    context.dbSelectionHelper().ensureFieldExists(selectionField);

    String storeName = context.dbSelectionHelper().getBaseStore();
    FieldPath fieldPath =
        context
            .dbSelectionHelper()
            .getSelectionField(selectionField)
            .toFieldPath();

    return new StoreSingleFieldDistinctValuesSupplier(
        new ReachableField(storeName, fieldPath),
        lvlInfo.getLevelOutputType()
    );
  }

  private IDistinctValuesSupplier createJoinLevelValueSupplier(DataCubeContext context, LevelInformation lvlInfo) {
    // This will get all the distinct values of the corresponding join's reachableTable.

    String storeName =
        lvlInfo
            .hierarchyInformation
            .hierarchyDescription
            .getProperties()
            .getProperty("storeName");

    FieldPath fieldPath =
        (FieldPath)
            lvlInfo.levelDescription.getProperties().get("fieldPath");

    ReachableField field = new ReachableField(storeName, fieldPath);

    context.dbHelper().ensureFieldExists(field);

    return new StoreSingleFieldDistinctValuesSupplier(
        field, lvlInfo.getLevelOutputType()
    );
  }

	/**
	 * Expects the "memberSupplier" property to hold an IDistinctValuesSupplier; any other value
	 * fails the cast.
	 */
	private IDistinctValuesSupplier createBucketingValueSupplier(LevelInformation lvlInfo) {
		// a bucketing uses the member supplier stored in its hierarchy properties
		return (IDistinctValuesSupplier) lvlInfo.hierarchyInformation.hierarchyDescription
        .getProperties()
        .get("memberSupplier");
	}

  /**
   * Merges store-backed suppliers of the same store into one multi-field supplier, keeps mapped
   * suppliers as they are, and fills levelReorderingMap from original supplier index to output
   * column.
   */
  public List<IDistinctValuesSupplier> optimizeSuppliers(List<IDistinctValuesSupplier> suppliers,
                                                         Map<Integer, Integer> levelReorderingMap) {
    final List<IDistinctValuesSupplier> cleanedList = new ArrayList<>();
    // We'll group them by store.
    // The right side of the pair is the output type shared by all fields in that store.
    final Map<String, Pair<List<FieldPath>, Integer>> suppliersByStore = new HashMap<>();
    suppliers.forEach(s -> {
      if (s instanceof StoreSingleFieldDistinctValuesSupplier storeSingleFieldDistinctValuesSupplier) {
        var storeFields =
            suppliersByStore.computeIfAbsent(
                storeSingleFieldDistinctValuesSupplier.field.getBaseStore(), k -> new Pair<>(new ArrayList<>(), s.getOutputType()));

        storeFields.getLeft().add(storeSingleFieldDistinctValuesSupplier.field.toFieldPath());

        // fields of different types in the same store fall back to the object type
        if (s.getOutputType() != storeFields.getRight()) {
          storeFields.setRight(Types.TYPE_OBJECT);
        }
      } else if (s instanceof MapValuesSupplier) {
        cleanedList.add(s);
      } else {
        throw new IllegalStateException(
            "Received an unexpected type of values supplier : this class is not supported : "
                + s.getClass().getSimpleName()
        );
      }
    });
    suppliersByStore.forEach(
        (store, fields) -> {
          // Store order follows HashMap iteration, so output positions are not tied to input
          // order; the reordering map records the difference.
          if (fields.getLeft().size() == 1) {
            // One field in that store: we need a StoreSingleFieldDistinctValuesSupplier
            // which does not create a record which is expensive.
            cleanedList.add(
                new StoreSingleFieldDistinctValuesSupplier(
                    new ReachableField(store, fields.getLeft().iterator().next()), fields.getRight()));
          } else {
            cleanedList.add(
                new StoreMultipleFieldDistinctValuesSupplier(
                    store, fields.getLeft().toArray(new FieldPath[0]), fields.getRight()));
          }
        });

    // We now need to provide a "mapping" to know in which order the data is going to match with the input elements.
    // The suppliers can sort the data, but CopperElement can still be unsorted (e.g. a sort order correspond to the output of m1,m2,m3 but it's h3,h2,h1,m2,m1)
    // We can't just take the index of the supplier anymore, they might contain multiple CopperElement each.
    levelReorderingMap.clear();
    int pos = 0;
    for (int i = 0; i < cleanedList.size(); i++) {
      IDistinctValuesSupplier supplier = cleanedList.get(i);
      // The supplier was not merged: the level corresponding to this supplier is the Nth element
      if (suppliers.contains(supplier)) {
        levelReorderingMap.put(suppliers.indexOf(supplier), pos);
        pos = pos + 1;
      } else {
        assert supplier instanceof StoreMultipleFieldDistinctValuesSupplier;
        StoreMultipleFieldDistinctValuesSupplier newSupplier =
           (StoreMultipleFieldDistinctValuesSupplier) supplier;

        // We store the values in the map by reconstructing the StoreSingleFieldDistinctValuesSupplier based on what was optimized.
        // Then look for the index in the original list of CopperElements
        // And increase the position for each element added, they are considered 'consecutive' in the table.
        for (FieldPath field : newSupplier.fieldPaths) {
          // Looks up the original index by store and field path only, so a store whose type fell
          // back to object still finds its inputs.
          levelReorderingMap.put(indexOfStoreField(suppliers, newSupplier.storeName, field), pos);
          pos++;
        }
      }
    }
    // An identity mapping is cleared so that BucketerFunction skips the lookup.
    if (levelReorderingMap.entrySet().stream().allMatch(e -> e.getValue().equals(e.getKey()))) {
      levelReorderingMap.clear();
    }
    return cleanedList;
  }

  private static int indexOfStoreField(List<IDistinctValuesSupplier> suppliers, String store, FieldPath field) {
    for (int i = 0; i < suppliers.size(); i++) {
      if (suppliers.get(i) instanceof StoreSingleFieldDistinctValuesSupplier s
          && s.field.getBaseStore().equals(store)
          && s.field.toFieldPath().equals(field)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Builds a bucketer function to perform the binning when a calculated level is involved in the hierarchy.
   * <p>
   * This function receives all the values needed to fill a line in the procedure and build the associated object.
   * <p>
   * Caches (via a thread local) a {@link IWritableRecord} to reuse while performing the binning to construct
   * the single {@link Object} required.
   */
  public static class BucketerFunction implements SerializableBiFunction<Object[], Object[], Object> {
    private static final long serialVersionUID = 60000L;

    protected final SerializableFunction<IArrayReader, Object> mapper;
    protected final int[] levelMapping;
    protected final int[] measureMapping;
    protected final int[] types;
    protected final transient ThreadLocal<IWritableRecord> recordBuffer;
    protected final RecordFormat format;
    protected final Map<Integer, Integer> levelReordering;

    /**
     * Creates a {@link BucketerFunction}.
     *
     * @param context      {@link DataCubeContext}.
     * @param elements     Ordered {@link CopperElement}.
     * @param mapper       Binning function.
     * @param levelReordering The reordering to be performed on level's position. Empty if not required.
     */
    public BucketerFunction(DataCubeContext context, final List<CopperElement> elements, final SerializableFunction<IArrayReader, Object> mapper, Map<Integer, Integer> levelReordering) {
      this.mapper = mapper;

      // Level and measure counts size the mappings from their own order to the position in the
      // element list.
      final int nbLevels = (int) elements.stream().filter(CopperLevel.class::isInstance).count();
      levelMapping = new int[nbLevels];
      final int nbMeasures = (int) elements.stream().filter(CopperMeasure.class::isInstance).count();
      measureMapping = new int[nbMeasures];
      this.levelReordering = levelReordering;
      final String[] names = new String[elements.size()];
      int elementIndex = 0, levelIndex = 0, measureIndex = 0;
      for (final CopperElement element : elements) {
        if (element instanceof CopperMeasure) {
          measureMapping[measureIndex++] = elementIndex;
          names[elementIndex] = context.getMeasureName((IInternalCopperMeasure) element);
        } else if (element instanceof CopperLevel) {
          levelMapping[levelIndex++] = elementIndex;
          names[elementIndex] = ((IInternalCopperLevel) element).getLevelName();
        } else {
          throw new IllegalArgumentException("Unsupported " + CopperElement.class.getSimpleName() + " type: " + element.getClass().getSimpleName());
        }
        elementIndex += 1;
      }
      types = createTypeArray(elements, context);
      format = new RecordFormat(names, types);
      recordBuffer = ThreadLocal.withInitial(format::newRecord);
    }

    @Override
    public Object apply(Object[] levelValues, Object[] measureValues) {
      // Fill the record buffer
      fillBuffer(levelValues, measureValues);
      return mapper.apply(recordBuffer.get());
    }

    protected void fillBuffer(
        Object[] levelValues, Object[] measureValues) {
      final IWritableRecord localRecord = recordBuffer.get();
      if (null != levelValues) {
        for (int i = 0; i < levelValues.length; ++i) {
          int elementIndex;
          // With a reordering, levelValues[i] is written to the column given for element
          // levelMapping[i]; a missing key would fail on unboxing.
          if (!levelReordering.isEmpty()) {
            elementIndex = levelReordering.get(levelMapping[i]);
          } else {
            elementIndex = levelMapping[i];
          }
          Records.writeTypedValue(localRecord, elementIndex, levelValues[i], types[elementIndex]);
        }
      }
      if (null != measureValues) {
        for (int i = 0; i < measureValues.length; ++i) {
          int elementIndex = measureMapping[i];
          Records.writeTypedValue(
              localRecord, elementIndex, measureValues[i], types[elementIndex]);
        }
      }
    }

    /**
     * Creates types for each copper element in the hierarchy
     * @param elements List of {@link CopperElement}: {@link CopperLevel} and {@link CopperMeasure}
     * @param context {@link DataCubeContext}
     * @return int[]
     */
    protected int[] createTypeArray(final List<CopperElement> elements, final DataCubeContext context) {
      int[] typeArray = new int[elements.size()];
      for (int i = 0; i < elements.size(); ++i) {
        CopperElement copperElement = elements.get(i);
        if (copperElement instanceof CopperMeasure) {
          // Measure columns are nullable because a measure may have no value for a row.
          typeArray[i] = Types.setNullable(context.getMeasureType((IInternalCopperMeasure) copperElement));
        } else if (copperElement instanceof CopperLevel) {
          IInternalCopperLevel copperLevel = (IInternalCopperLevel) copperElement;
          typeArray[i] = context.cubeHelper().getLevelInformation(copperLevel.getIdentifier()).getLevelOutputType();
        }
      }
      return typeArray;
    }

    /**
     * Equality uses the mapper and record format only; the reordering map is left out.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      BucketerFunction that = (BucketerFunction) o;
      return mapper.equals(that.mapper) && format.equals(that.format);
    }

    @Override
    public int hashCode() {
      return Objects.hash(mapper, format);
    }
  }
}
