package com.ixdaro.activepivot.core.impl.internal.postprocessing;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.database.api.types.impl.LiteralType;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.core.api.function.SerializableConsumer;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Utility class for postprocessor implementation.
 *
 */
public class PostProcessorUtils {
  /**
   * Each coalesce mapper writes the first non-null position of the reader, scanning from position
   * 0, and stops there. If every position is null, or the reader is empty, the cell gets null. For
   * example, positions [null, 3, 5] give 3.
   */
  static final SerializableBiConsumer<IArrayReader, IWritableCell> BOOLEAN_COALESCE_MAPPER =
      (reader, resultCell) -> {
        // The typed mappers test isNull before reading, because a primitive read cannot return
        // null.
        int n = reader.size();
        for (int i = 0; i < n; ++i) {
          if (!reader.isNull(i)) {
            resultCell.writeBoolean(reader.readBoolean(i));
            return;
          }
        }
        resultCell.writeNull();
      };

  static final SerializableBiConsumer<IArrayReader, IWritableCell> INTEGER_COALESCE_MAPPER =
      (reader, resultCell) -> {
        int n = reader.size();
        for (int i = 0; i < n; ++i) {
          if (!reader.isNull(i)) {
            resultCell.writeInt(reader.readInt(i));
            return;
          }
        }
        resultCell.writeNull();
      };

  static final SerializableBiConsumer<IArrayReader, IWritableCell> LONG_COALESCE_MAPPER =
      (reader, resultCell) -> {
        int n = reader.size();
        for (int i = 0; i < n; ++i) {
          if (!reader.isNull(i)) {
            resultCell.writeLong(reader.readLong(i));
            return;
          }
        }
        resultCell.writeNull();
      };

  static final SerializableBiConsumer<IArrayReader, IWritableCell> FLOAT_COALESCE_MAPPER =
      (reader, resultCell) -> {
        int n = reader.size();
        for (int i = 0; i < n; ++i) {
          if (!reader.isNull(i)) {
            resultCell.writeFloat(reader.readFloat(i));
            return;
          }
        }
        resultCell.writeNull();
      };

  static final SerializableBiConsumer<IArrayReader, IWritableCell> DOUBLE_COALESCE_MAPPER =
      (reader, resultCell) -> {
        int n = reader.size();
        for (int i = 0; i < n; ++i) {
          if (!reader.isNull(i)) {
            resultCell.writeDouble(reader.readDouble(i));
            return;
          }
        }
        resultCell.writeNull();
      };

  static final SerializableBiConsumer<IArrayReader, IWritableCell> DEFAULT_COALESCE_MAPPER =
      (reader, resultCell) -> {
        int n = reader.size();
        for (int i = 0; i < n; ++i) {
          // This fallback reads boxed values, so null is detected on the returned object rather
          // than through isNull.
          final Object readerValue = reader.read(i);
          if (readerValue != null) {
            resultCell.write(readerValue);
            return;
          }
        }
        resultCell.writeNull();
      };

  private PostProcessorUtils() {
    // private
  }

  /**
   * Creates a BiConsumer which copies the value at the first position of the reader to the
   * destination cell.
   *
   * @param cellType the type used in the destination cell
   * @param <R> the type of reader
   * @return the consumer
   */
  public static <R extends IPositionalReader>
      SerializableBiConsumer<R, IWritableCell> createReaderToCellAggregateCopier(int cellType) {
    // Always copies position 0, so it suits readers whose relevant value sits first.
    return createPrimitiveTypeBiConsumerAtSpecificIndex(0, cellType);
  }

  /**
   * Creates a BiConsumer which copies the value at an arbitrary index in the reader to the
   * destination cell.
   *
   * @param readIndex the index in the reader to read from for the value
   * @param cellType the type used in the destination cell
   * @param <R> the type of reader
   * @return the consumer
   */
  public static <R extends IPositionalReader>
      SerializableBiConsumer<R, IWritableCell> createPrimitiveTypeBiConsumerAtSpecificIndex(
          int readIndex, int cellType) {
    // The type is resolved once, when the consumer is created, so each call runs a single branch.
    // The primitive branches check isNull first, because primitive reads cannot carry null.
    switch (ContentType.fromType(cellType)) {
      case BOOLEAN:
        return (reader, cell) -> {
          if (reader.isNull(readIndex)) {
            cell.writeNull();
          } else {
            cell.writeBoolean(reader.readBoolean(readIndex));
          }
        };
      case DOUBLE:
        return (reader, cell) -> {
          if (reader.isNull(readIndex)) {
            cell.writeNull();
          } else {
            cell.writeDouble(reader.readDouble(readIndex));
          }
        };
      case FLOAT:
        return (reader, cell) -> {
          if (reader.isNull(readIndex)) {
            cell.writeNull();
          } else {
            cell.writeFloat(reader.readFloat(readIndex));
          }
        };
      case INTEGER:
        return (reader, cell) -> {
          if (reader.isNull(readIndex)) {
            cell.writeNull();
          } else {
            cell.writeInt(reader.readInt(readIndex));
          }
        };
      case LONG:
        return (reader, cell) -> {
          if (reader.isNull(readIndex)) {
            cell.writeNull();
          } else {
            cell.writeLong(reader.readLong(readIndex));
          }
        };
      default:
        // Whatever read returns, null included, is written unchanged.
        return (reader, cell) -> cell.write(reader.read(readIndex));
    }
  }

  /**
   * @param value the constant value
   * @param cellType the type used in the destination cell
   * @return a consumer that will write the constant value in the destination cell
   * @throws PostProcessorInitializationException when the value is neither of the cell's primitive
   *     type nor a string
   */
  public static SerializableConsumer<IWritableCell> createConstantValueWriter(
      Object value, int cellType) throws PostProcessorInitializationException {
    // A null constant writes null for any cell type, so it never reaches the type checks below.
    if (value == null) {
      return ICellWriter::writeNull;
    }
    switch (ContentType.fromType(cellType)) {
      case BOOLEAN:
        // Only the exact boxed type or a String is accepted. An Integer given for a LONG or DOUBLE
        // cell throws.
        if (value instanceof Boolean) {
          // The value is unboxed or parsed once, so every call writes the same primitive.
          final boolean boolValue = (boolean) value;
          return (cell) -> cell.writeBoolean(boolValue);
        } else if (value instanceof String) {
          // parseBoolean never throws: any string other than "true", ignoring case, becomes false.
          final boolean boolValue = Boolean.parseBoolean((String) value);
          return (cell) -> cell.writeBoolean(boolValue);
        } else {
          throw new PostProcessorInitializationException(
              "Trying to create a boolean constant measure but specified as value: " + value);
        }
      case DOUBLE:
        if (value instanceof Double) {
          final double doubleValue = (double) value;
          return (cell) -> cell.writeDouble(doubleValue);
        } else if (value instanceof String) {
          // The numeric parsers throw NumberFormatException for text they cannot parse, not
          // PostProcessorInitializationException.
          final double doubleValue = Double.parseDouble((String) value);
          return (cell) -> cell.writeDouble(doubleValue);
        } else {
          throw new PostProcessorInitializationException(
              "Trying to create a double constant measure but specified as value: " + value);
        }
      case FLOAT:
        if (value instanceof Float) {
          final float floatValue = (float) value;
          return (cell) -> cell.writeFloat(floatValue);
        } else if (value instanceof String) {
          final float floatValue = Float.parseFloat((String) value);
          return (cell) -> cell.writeFloat(floatValue);
        } else {
          throw new PostProcessorInitializationException(
              "Trying to create a float constant measure but specified as value: " + value);
        }
      case INTEGER:
        if (value instanceof Integer) {
          final int intValue = (int) value;
          return (cell) -> cell.writeInt(intValue);
        } else if (value instanceof String) {
          final int intValue = Integer.parseInt((String) value);
          return (cell) -> cell.writeInt(intValue);
        } else {
          throw new PostProcessorInitializationException(
              "Trying to create an integer constant measure but specified as value: " + value);
        }
      case LONG:
        if (value instanceof Long) {
          final long longValue = (long) value;
          return (cell) -> cell.writeLong(longValue);
        } else if (value instanceof String) {
          final long longValue = Long.parseLong((String) value);
          return (cell) -> cell.writeLong(longValue);
        } else {
          throw new PostProcessorInitializationException(
              "Trying to create a long constant measure but specified as value: " + value);
        }
      default:
        // Non-primitive cell types get the value written as given, with no check.
        return (cell) -> cell.write(value);
    }
  }

  /**
   * @param type the type of value
   * @return a postprocessor procedure that simply copies the value from input to output
   */
  public static ITransformProcedure defaultPrimitiveTypeTransformationProcedure(int type) {
    return new PrimitiveTypeTransformationProcedure(type);
  }

  /**
   * Copies position 0 of the underlying values into the result cell. The point location and rowId
   * are not used.
   */
  private static final class PrimitiveTypeTransformationProcedure implements ITransformProcedure {
    private final SerializableBiConsumer<IArrayReader, IWritableCell> copier;
    private final int type;

    private PrimitiveTypeTransformationProcedure(int type) {
      // The copier is built once per procedure, from the same type that getTransformedType
      // reports.
      this.copier = createReaderToCellAggregateCopier(type);
      this.type = type;
    }

    @Override
    public int getTransformedType() {
      return type;
    }

    @Override
    public void doTransform(
        IPointLocationReader pointReader,
        int rowId,
        IRecordReader underlyingValues,
        IWritableCell resultCell) {
      copier.accept(underlyingValues, resultCell);
    }
  }

  /**
   * Get the mapper function based on underlying type of measure.
   *
   * @param type Type of the Measure
   * @return Mapper function based on the type of the measure
   */
  public static SerializableBiConsumer<IArrayReader, IWritableCell> getCoalesceTypeBasedMapper(
      String type) {
    // The mapper returned is one of the shared static instances, not a new one per call.
    final ContentType contentType =
        ContentType.fromType(LiteralType.checkAndGetType(type).getType());
    final SerializableBiConsumer<IArrayReader, IWritableCell> readerCellMapperFunction;
    switch (contentType) {
      case BOOLEAN:
        readerCellMapperFunction = BOOLEAN_COALESCE_MAPPER;
        break;
      case DOUBLE:
        readerCellMapperFunction = DOUBLE_COALESCE_MAPPER;
        break;
      case FLOAT:
        readerCellMapperFunction = FLOAT_COALESCE_MAPPER;
        break;
      case INTEGER:
        readerCellMapperFunction = INTEGER_COALESCE_MAPPER;
        break;
      case LONG:
        readerCellMapperFunction = LONG_COALESCE_MAPPER;
        break;
      default:
        readerCellMapperFunction = DEFAULT_COALESCE_MAPPER;
        break;
    }
    return readerCellMapperFunction;
  }

  /**
   * @param props the properties from which to load values
   * @param key key that identifies the property
   * @return the list of {@link LevelIdentifier} present as the {@code key}'s value
   */
  public static List<LevelIdentifier> getLevels(Properties props, String key) {
    // Collection values are already LevelIdentifier, so identity is enough there.
    return getLevels(
        props, key, LevelIdentifier::fromDescription, Function.<LevelIdentifier>identity());
  }

  /**
   * @param props the properties from which to load values
   * @param key key that identifies the property
   * @param pivot the pivot used to find the level
   * @return the list of {@link ILevelInfo} present as the {@code key}'s value
   */
  public static List<ILevelInfo> getLevels(
      Properties props, String key, IActivePivot pivot) {
    // Both descriptions and identifiers are resolved against the pivot, so each one must name one
    // of its levels.
    return getLevels(
        props,
        key,
        (levelDescription) -> HierarchiesUtil.getLevel(pivot, levelDescription),
        (levelIdentifier) -> HierarchiesUtil.getLevel(pivot, levelIdentifier));
  }

  private static <T> List<T> getLevels(
      Properties props,
      String key,
      Function<String, T> levelDescriptionConvertor,
      Function<LevelIdentifier, T> identifierConvertor) {
    // Uses get rather than getProperty, so non-String values such as the list stored by putLevels
    // are seen.
    final Object value = props.get(key);
    if (value == null) {
      return Collections.emptyList();
    } else if (value instanceof String) {
      // Splits on commas with no trimming. Each piece goes to the convertor exactly as written, so
      // "x,y" yields two descriptions.
      return Arrays.stream(((String) value).split(","))
          .map(levelDescriptionConvertor)
          .collect(Collectors.toList());
    } else if (value instanceof Collection) {
      // The cast is unchecked. Elements that are not LevelIdentifier only fail when the convertor
      // receives them.
      return ((Collection<LevelIdentifier>) value).stream().map(identifierConvertor).toList();
    } else {
      // Any other value type, such as a single LevelIdentifier stored without a list, is rejected
      // here.
      throw new IllegalStateException(
          "Unexpected value type: " + value.getClass() + " for key: " + key);
    }
  }

  /**
   * Gives a list {@link LevelIdentifier} to the properties.
   *
   * @param props the properties to which to assign new value
   * @param key key that identifies the property
   * @param levels the levels to set
   * @return the level previous identifiers, {@code null} if they were not set before
   */
  public static Object putLevels(Properties props, Object key, List<LevelIdentifier> levels) {
    // Null or empty input stores an empty list, so the key is always present afterwards and
    // getLevels returns an empty list for it.
    if (levels != null && !levels.isEmpty()) {
      return props.put(key, levels);
    } else {
      return props.put(key, Collections.emptyList());
    }
  }
}
