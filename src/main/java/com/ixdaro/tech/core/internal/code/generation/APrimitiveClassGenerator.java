package com.ixdaro.tech.core.internal.code.generation;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Logger;

/**
 * Class that generates primitive array impls.
 */
public abstract class APrimitiveClassGenerator {

  /** Logger of this class. */
  private static final Logger LOGGER = TechLoggerConstants.CODE_GENERATION_LOGGER;

  /**
   * Logger named after this class, used alongside {@link #LOGGER}.
   */
  private static final Logger OLD_LOGGER = Logger.getLogger(APrimitiveClassGenerator.class.getName());


  /**
   * Placeholder for primitive type.
   *
   * @see #generate(Path, Path, String, String, String)
   */
  protected static final String PRIMITIVE_PLACEHOLDER = "$prim$";
  /**
   * Placeholder for primitive type in its uppercase variant.
   *
   * @see #generate(Path, Path, String, String, String)
   */
  protected static final String PRIMITIVE_UPPER_PLACEHOLDER = "$PRIM_UPPER$";
  /**
   * Placeholder for primitive type to be used when using the Unsafe access.
   *
   * @see #generate(Path, Path, String, String, String)
   */
  protected static final String PRIMITIVE_UNSAFE_PLACEHOLDER = "$PRIM_UNSAFE$";
  /**
   * Placeholder for wrapper object for primitive type.
   *
   * @see #generate(Path, Path, String, String, String)
   */
  protected static final String PRIMITIVE_OBJECT_PLACEHOLDER = "$PRIM$";

  /**
   * Generate multiple array-based classes from super class.
   *
   * @param inputFile Source file
   * @param primitiveClasses Class of ground types to handle
   *
   * @return Output files
   *
   * @throws IOException IO exception while generating.
   */
  public Collection<Path> generateAll(Path inputFile, Class<?>... primitiveClasses) throws IOException {
    // A null varargs array is treated as no classes, giving an empty result instead of failing.
    int numPrimitives = primitiveClasses != null ? primitiveClasses.length : 0;
    Collection<Path> outputFiles = new ArrayList<>();
    for(int i = 0; i < numPrimitives; i++) {
      Class<?> primClass = primitiveClasses[i];
      Path outputFile = getOutputFile(inputFile, primClass);
      generate(inputFile, outputFile, getPrimitiveName(primClass), getPrimitiveUnsafeName(primClass),
          getPrimitiveWrapperName(primClass));
      outputFiles.add(outputFile);
    }
    return outputFiles;
  }

  /**
   * Get suitable primitive name from class.
   *
   * @param clazz Class to get name from.
   *
   * @return Primitive name.
   */
  protected String getPrimitiveName(Class<?> clazz) {
    // Integer's simple name would lowercase to "integer", which is not a primitive keyword, so it
    // is mapped to "int" by hand.
    if(clazz == Integer.class) {
      return "int";
    } else if(clazz == Object.class) {
      return clazz.getSimpleName();
    }
    return clazz.getSimpleName().toLowerCase();
  }

  /**
   * Get suitable primitive name for Unsafe access from class.
   * <p>Mostly useful for {@code real Int} primitive type.</p>
   *
   * @param clazz Class to get name from.
   *
   * @return Primitive name.
   */
  protected String getPrimitiveUnsafeName(Class<?> clazz) {
    // Integer maps to "Int" rather than "Integer" so the Unsafe placeholder yields method names
    // such as getInt.
    if(clazz == Integer.class) {
      return "Int";
    }
    return clazz.getSimpleName();
  }

  /**
   * Get suitable primitive wrapper name from class.
   *
   * @param clazz Class to get name from.
   *
   * @return Wrapper name.
   */
  protected String getPrimitiveWrapperName(Class<?> clazz) {
    return clazz.getSimpleName();
  }

  /**
   * Generates specific array-based implementation class based on generic class
   *
   * @param inputFile Generic class path as source
   * @param outputFile Specific class path as target
   * @param primitive Primitive name to write out
   * @param primUnsafe Primitive Unsafe type name to write out
   * @param primObject Primitive object name to write out
   *
   * @throws IOException IO exception while generating.
   */
  protected void generate(Path inputFile, Path outputFile, String primitive, String primUnsafe,
      String primObject) throws IOException {
    // Both files use the platform default charset, so input and output are read and written in the
    // same encoding but may differ between machines.
    try (
        BufferedReader reader = Files.newBufferedReader(inputFile, Charset.defaultCharset());
        BufferedWriter writer = Files.newBufferedWriter(outputFile, Charset.defaultCharset())) {

      LoggerSwitcher.info(OLD_LOGGER, LOGGER, () -> "Generating " + outputFile);
      String inputLine;
      while((inputLine = reader.readLine()) != null) {
        // Each line is rewritten on its own, so a placeholder split across two lines is never
        // replaced.
        writer.write(generateLine(inputLine, primitive, primUnsafe, primObject));
        // newLine writes the platform separator, so output line endings can differ from the
        // template's.
        writer.newLine();
      }
      writer.flush();
    }
  }

  /**
   * Generate line for specific class.
   *
   * @param inputLine Line from generic class
   * @param primitive Primitive name
   * @param primUnsafe Primitive Unsafe type name to write out
   * @param primObject Primitive wrapper name
   *
   * @return The generated output line for specific class
   */
  protected String generateLine(String inputLine, String primitive, String primUnsafe,
      String primObject) {
    // PRIMITIVE_OBJECT_PLACEHOLDER "$PRIM$" is a prefix of "$PRIM_UPPER$" and "$PRIM_UNSAFE$", so
    // it must be replaced last or those longer placeholders would be partly consumed. For example,
    // with Integer, "$PRIM_UPPER$" becomes "INT", "$PRIM_UNSAFE$" becomes "Int" and "$PRIM$"
    // becomes "Integer".
    return inputLine.replace(PRIMITIVE_PLACEHOLDER, primitive)
        .replace(PRIMITIVE_UPPER_PLACEHOLDER, primitive.toUpperCase())
        .replace(PRIMITIVE_UNSAFE_PLACEHOLDER, primUnsafe)
        .replace(PRIMITIVE_OBJECT_PLACEHOLDER, primObject);
  }

  /**
   * Determine output file for generic source and class parameters.
   *
   * @param inputFile Generic class file path
   * @param primitiveClass Primitive class to generate output file for
   *
   * @return Output file for the specific array-based implementation
   */
  protected abstract Path getOutputFile(Path inputFile, Class<?> primitiveClass);

  /**
   * Copy generated array-based class to target directory.
   *
   * @param generatedFile Generated file
   * @param targetDirectory Target directory to copy to
   *
   * @throws IOException IO exception while copying.
   */
  protected static void copyToTarget(Path generatedFile, Path targetDirectory) throws IOException {
    Path targetFile = targetDirectory.resolve(generatedFile.getFileName());

    // An existing file of the same name in the target directory is overwritten.
    Files.copy(generatedFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
  }

}
