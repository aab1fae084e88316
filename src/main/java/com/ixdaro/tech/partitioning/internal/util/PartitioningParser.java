/*
 * Turns a partitioning expression string into an IPartitioningDescription. The string is split on
 * '|', and each trimmed, non-empty piece goes in order through processSubPartitioning, which sends
 * it to the identity or modulo handler. Each handler returns the builder that later pieces must
 * use, which may be a new multi-field builder wrapping the current one. Null or empty input, and a
 * "constant" piece, add no sub-partitioning, while malformed pieces throw IllegalArgumentException
 * or ConfigurationException.
 */
package com.ixdaro.tech.partitioning.internal.util;

import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.api.builder.MultipleFieldsModuloPartitioningDescriptionBuilder;
import com.ixdaro.tech.partitioning.api.builder.PartitioningDescriptionBuilder;
import com.ixdaro.tech.partitioning.api.function.impl.IdentityFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.impl.ModuloFunctionDescription;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Parses partitioning expressions written as Strings.
 */
public final class PartitioningParser {
  private static final Logger LOGGER = TechLoggerConstants.PARTITIONING_LOGGER;
  /**
   * Both loggers are handed together to LoggerSwitcher when the legacy 'hash' name triggers a
   * warning.
   */
  private static final Logger OLD_LOGGER = Logger.getLogger(PartitioningParser.class.getName());

  /**
   * String.split takes a regex, so the pipe is escaped; a bare "|" is an empty alternation that
   * would split between every character.
   */
  private static final String PARTITIONING_SEPARATOR_PATTERN = "\\|";
  /**
   * Number of partitions of a modulo function when none is given.
   */
  public static final int DEFAULT_MODULO = 4;

  private PartitioningParser() {
    // Utility class
  }

  /**
   * Parses a partitioning from an expression.
   *
   * @param fieldExpression string representation of a partitioning
   * @return parsed partitioning
   */
  public static IPartitioningDescription parsePartitioning(String fieldExpression) {
    if (fieldExpression == null || fieldExpression.isEmpty()) {
      // No partitioning at all: default partitioning
      return new PartitioningDescriptionBuilder().build();
    }

    PartitioningDescriptionBuilder builder = new PartitioningDescriptionBuilder();
    String[] subExpressions = fieldExpression.split(PARTITIONING_SEPARATOR_PATTERN);
    for (String subExpression : subExpressions) {
      // Ignore extra spaces
      subExpression = subExpression.trim();
      if (!subExpression.isEmpty()) {
        // The result is reassigned because a multi-field modulo piece returns a different builder,
        // and later pieces must be added to that one.
        builder = processSubPartitioning(builder, subExpression);
      }
    }
    return builder.build();
  }

  private static PartitioningDescriptionBuilder processSubPartitioning(
      PartitioningDescriptionBuilder builder,
      String partitioningExpression) {
    // A "constant" piece adds no function, so the builder passes through unchanged.
    if (partitioningExpression.equals("constant")) {
      return builder;
    }

    String funCandidate = partitioningExpression.trim();
    int openParen = funCandidate.indexOf('(');
    int closeParen = funCandidate.lastIndexOf(')');
    // openParen < 1 rejects both a missing '(' (-1) and an empty name (0), and the last ')' must
    // end the piece; for example "modulo8(a" and "(a)" both fail here.
    if (openParen < 1 || closeParen != funCandidate.length() - 1) {
      throw new IllegalArgumentException(
          "Cannot parse " + partitioningExpression + " as a valid partitioning function.");
    }

    String functionName = funCandidate.substring(0, openParen);
    // Adjacent parentheses mean an empty argument list, such as "value()".
    if (openParen + 1 == closeParen) {
      throw new ConfigurationException(
          "No field provided for partitioning " + functionName + ".",
          "Define at least one field."
      );
    }
    // For example, "modulo8(a, b)" yields the fields ["a", "b"] once trimmed.
    String[] fields = funCandidate.substring(openParen + 1, closeParen).split(",");
    for (int i = 0; i < fields.length; i++) {
      fields[i] = fields[i].trim();
    }

    // Names other than "value" continue only when they start with "modulo" or the legacy "hash";
    // the number of partitions is read from the rest of the name later.
    if ("value".equals(functionName)) {
      return processIdentityPartitioning(builder, fields);
    } else if (!functionName.startsWith("modulo") && !functionName.startsWith("hash")) {
      throw new ConfigurationException(
          "Cannot parse partition expression: cannot interpret prefix " + functionName
              + ".",
          "Use either the 'modulo' prefix for " +
              "modulo partitioning or 'value' for partitioning by value."
      );
    }

    return processModuloPartitioning(builder, functionName, fields);
  }

  private static PartitioningDescriptionBuilder processIdentityPartitioning(
      PartitioningDescriptionBuilder builder, String[] fields) {
    if (fields.length != 1) {
      throw new ConfigurationException(
          "Bad number of arguments provided for value partitioning.",
          "Define only one field instead of " + Arrays.toString(fields) + "."
      );
    }

    return builder.addSubPartitioning(fields[0], IdentityFunctionDescription.INSTANCE);
  }

  private static PartitioningDescriptionBuilder processModuloPartitioning(
      PartitioningDescriptionBuilder builder, String functionName, String[] fields) {

    int numPartitions;
    // A bare name uses DEFAULT_MODULO, so "modulo(a)" gives 4 partitions, while "modulo8(a)"
    // parses the suffix to 8; a non-numeric suffix such as "moduloX" makes parseInt throw
    // NumberFormatException.
    if (functionName.equals("modulo") ||
        functionName.equals("hash")) {
      numPartitions = DEFAULT_MODULO;
    } else if (functionName.startsWith("modulo")) {
      numPartitions = Integer.parseInt(
          functionName.substring("modulo".length()));
    } else if (functionName.startsWith("hash")) {
      LoggerSwitcher.warning(
          OLD_LOGGER,
          LOGGER,
          () ->
              "You are using the legacy name 'hash' of the modulo partitioning function which is deprecated and will be removed in 6.2. Please use 'modulo' instead.");
      int prefixLength = "hash".length();
      // "hash16" gives 16, taken the same way as with the modulo prefix.
      numPartitions = Integer.parseInt(functionName.substring(prefixLength));
    } else {
      throw new IllegalArgumentException(
          "Function name '" + functionName + "' does not describe a modulo function.");
    }

    // One field adds a plain modulo function to the current builder; several fields wrap the
    // builder in a multi-field builder holding those fields and the partition count.
    if (fields.length == 1) {
      // A single field
      return builder.addSubPartitioning(
          fields[0],
          new ModuloFunctionDescription(numPartitions));
    } else {
      // Multiple field!
      if (builder instanceof MultipleFieldsModuloPartitioningDescriptionBuilder) {
        // After the first multi-field group the builder is already of the multi-field type, so a
        // second group is refused; build() is called only to show what has been parsed so far.
        throw new ConfigurationException(
            "Cannot define more than one multi-fields modulo. " +
                "Already parsed: " + builder.build().toHumanString() + ".",
            "Group your multi-fields together or split one onto single field functions."
        );
      } else {
        return new MultipleFieldsModuloPartitioningDescriptionBuilder(builder, fields, numPartitions);
      }
    }
  }
}
