/*
 * Turns one template source file into one file per requested type by substituting four placeholder
 * tokens line by line. generateAll asks the subclass for each output path through getOutputFile
 * and derives three type names from the class. It hands them to generate, which streams the
 * template through generateLine. copyToTarget is a separate helper that copies a generated file
 * into another directory under the same file name.
 */
package com.ixdaro.tech.core.internal.code.generation;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Code generator to translate every reference in an object class to an equivalent primitive class.
 */
public abstract class APrimitiveClassGenerator {

  private static final org.slf4j.Logger LOGGER =
      LoggerSwitcher.select(
          TechLoggerConstants.CODE_GENERATION_LOGGER,
          org.slf4j.LoggerFactory.getLogger(APrimitiveClassGenerator.class));

  protected static final String PRIMITIVE_PLACEHOLDER = "$prim$";

  protected static final String PRIMITIVE_UPPER_PLACEHOLDER = "$PRIM_UPPER$";

  protected static final String PRIMITIVE_UNSAFE_PLACEHOLDER = "$PRIM_UNSAFE$";

  protected static final String PRIMITIVE_OBJECT_PLACEHOLDER = "$PRIM$";

  /**
   * Generates java classes from a generic input by replacing specific placeholders with specific
   * primitive types.
   *
   * <p>The placeholders are <code>$prim$</code>, <code>$PRIM_UPPER$</code>, <code>$PRIM_UNSAFE$
   * </code> and <code>$PRIM$</code>
   *
   * @param inputFile The generic input class
   * @param primitiveClasses The primitive types to generate
   * @return The files to which the primitive classes were generated.
   * @throws IOException If reading the input or writing an output fails
   */
  public Collection<Path> generateAll(Path inputFile, Class<?>... primitiveClasses)
      throws IOException {

    // A null varargs array is treated like an empty one, so nothing is generated and an empty
    // collection is returned.
    final int numPrimitives = primitiveClasses != null ? primitiveClasses.length : 0;

    final Collection<Path> outputFiles = new ArrayList<>();
    for (int i = 0; i < numPrimitives; i++) {
      Class<?> primClass = primitiveClasses[i];
      // Paths come back in the same order as primitiveClasses; an IOException on any type stops
      // the loop and leaves earlier outputs on disk.
      Path outputFile = getOutputFile(inputFile, primClass);

      generate(
          inputFile,
          outputFile,
          getPrimitiveName(primClass),
          getPrimitiveUnsafeName(primClass),
          getPrimitiveWrapperName(primClass));
      outputFiles.add(outputFile);
    }
    return outputFiles;
  }

  /**
   * Integer needs a special case because lowercasing its simple name would give "integer" rather
   * than the keyword; Object keeps its capitalised name, and others such as Double lowercase to
   * "double".
   */
  protected String getPrimitiveName(Class<?> clazz) {

    if (clazz == Integer.class) {
      return "int";
    }
    if (clazz == Object.class) {
      return clazz.getSimpleName();
    }

    return clazz.getSimpleName().toLowerCase();
  }

  /**
   * Integer yields "Int" rather than "Integer"; every other class yields its simple name, for
   * example Long gives "Long".
   */
  protected String getPrimitiveUnsafeName(Class<?> clazz) {
    if (clazz == Integer.class) {
      return "Int";
    }
    return clazz.getSimpleName();
  }

  protected String getPrimitiveWrapperName(Class<?> clazz) {
    return clazz.getSimpleName();
  }

  protected void generate(
      final Path inputFile,
      final Path outputFile,
      final String primitive,
      final String primUnsafe,
      final String primObject)
      throws IOException {

    // Both sides use the platform default charset, and the writer creates the output file or
    // truncates an existing one.
    try (BufferedReader reader = Files.newBufferedReader(inputFile, Charset.defaultCharset());
        BufferedWriter writer = Files.newBufferedWriter(outputFile, Charset.defaultCharset())) {
      LOGGER.atInfo().log(() -> "Generating " + outputFile);

      String inputLine;
      while ((inputLine = reader.readLine()) != null) {
        // readLine drops the line terminator, so newLine re-adds the platform separator after
        // every line, including the last.
        writer.write(generateLine(inputLine, primitive, primUnsafe, primObject));
        writer.newLine();
      }

      writer.flush();
    }
  }

  protected String generateLine(
      String inputLine, String primitive, String primUnsafe, String primObject) {
    // For Integer the four tokens become int, INT, Int and Integer; the upper-case form is derived
    // from the primitive name, so Object gives OBJECT.
    return inputLine
        .replace(PRIMITIVE_PLACEHOLDER, primitive)
        .replace(PRIMITIVE_UPPER_PLACEHOLDER, primitive.toUpperCase())
        .replace(PRIMITIVE_UNSAFE_PLACEHOLDER, primUnsafe)
        .replace(PRIMITIVE_OBJECT_PLACEHOLDER, primObject);
  }

  protected abstract Path getOutputFile(Path inputFile, Class<?> primitiveClass);

  /**
   * The copy keeps the generated file's name and overwrites any existing file of that name in
   * targetDirectory.
   */
  protected static void copyToTarget(Path generatedFile, Path targetDirectory) throws IOException {
    Path targetFile = targetDirectory.resolve(generatedFile.getFileName());
    java.nio.file.Files.copy(
        generatedFile, targetFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }
}
