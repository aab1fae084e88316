package com.ixdaro.tech.chunks.internal.vectors.binding.compiler;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.internal.compiler.impl.ACompiler;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.AVectorBinding;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferDoubleVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferFloatVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferIntegerVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferLongVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectDoubleVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectFloatVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectIntegerVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectLongVectorBlock;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayFloatVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayIntegerVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * A compiler that generates specialized {@link AVectorBinding}.
 *
 * <p>It fills placeholders with values specific to the data types of 2 vectors and generates a new
 * java file specialized to them. Generated code may use {@code UNSAFE} for off-heap vectors.
 */
public class VectorBindingCompiler extends ACompiler<VectorBindingCompiler> {

  private static final String DESTINATION_PACKAGE = AVectorBinding.class.getPackageName();
  protected static final String PLUS = "+";
  protected static final String MINUS = "-";
  protected static final String EMPTY = "";
  private static final String INPUT = "rght";
  private static final String INPUT_LENGTH = "rghtLen";
  private static final String TARGET = "lft";

  protected final String fromClass;
  protected final String toClass;
  protected final boolean isFromArray;
  protected final boolean isToArray;
  protected final boolean isFromUnsafe;
  protected final boolean isToUnsafe;
  protected final boolean useFromRandomAccess;
  protected final boolean useToRandomAccess;
  protected final boolean needsFencing;

  /**
   * Generates all combinations of allowed vector bindings.
   *
   * <p>A binding is generated for each pair of vector classes accepted by {@link
   * #isBindingAllowed(Class, Class)}.
   *
   * @param args the command line arguments
   * @throws IOException when there is an issue when accessing files
   */
  public static void main(String[] args) throws IOException {
    // Output is rooted at the working directory, so this must be run from the repository root.
    final var basePath = Path.of("").toAbsolutePath().resolve(Path.of("composer", "chunks", "main"));
    for (final Class<?> fromClass : VECTOR_CLASSES) {
      for (final Class<?> toClass : VECTOR_CLASSES) {
        if (isBindingAllowed(fromClass, toClass)) {
          new VectorBindingCompiler(fromClass, toClass).writeBindingToFile(basePath);
        }
      }
    }
  }

  /**
   * Generates a new compiler for the given vector scopes with the specification of the allowed
   * vector bindings between them.
   *
   * @param fromClass the scope of the origin vector
   * @param toClass the scope of the destination vector
   */
  public VectorBindingCompiler(final Class<?> fromClass, final Class<?> toClass) {
    super(getMacros(fromClass, toClass), DESTINATION_PACKAGE.split("\\."));
    this.fromClass = getVectorClass(fromClass);
    this.toClass = getVectorClass(toClass);
    // The array and random-access flags are computed from the simple class name, not from the
    // mapped name in fromClass or toClass. This keeps a nested array block (simple name ending in
    // "Block") from being treated as a plain array, even though it maps to the same outer class.
    isFromArray = isArray(fromClass.getSimpleName());
    isToArray = isArray(toClass.getSimpleName());
    isFromUnsafe = isUnsafe(fromClass);
    isToUnsafe = isUnsafe(toClass);
    needsFencing = needFencing(fromClass) || needFencing(toClass);
    useFromRandomAccess = useRandomAccess(fromClass, toClass);
    useToRandomAccess = useRandomAccess(toClass, fromClass);
  }

  /**
   * Generates all the replacement in the template java class.
   *
   * @param fromClass the scope of the origin vector
   * @param toClass the scope of the destination vector
   * @return an association between the placeholders in the template and their replacement for the
   *     two given vector scopes.
   */
  public static Map<String, String> getMacros(
      final Class<?> fromClass, final Class<?> toClass) {
    final var fromClassStr = getVectorClass(fromClass);
    final var toClassStr = getVectorClass(toClass);
    return Map.of(
        "FROM_PRIM",
        getPrimitiveName(fromClassStr),
        "TO_PRIM",
        getPrimitiveName(toClassStr),
        "FROM_METHOD_PRIM",
        getPrimitiveMethodName(fromClassStr),
        "TO_METHOD_PRIM",
        getPrimitiveMethodName(toClassStr),
        "FROM_ORDER",
        String.valueOf(getContentOrder(fromClassStr)),
        "TO_ORDER",
        String.valueOf(getContentOrder(toClassStr)));
  }

  @Override
  protected String getClassName() {
    return getBindingClassName(fromClass, toClass, isFromArray, isToArray);
  }

  @Override
  protected void appendClassesToImport() {
    appendClassToImport(
        DoubleBinaryOperator.class,
        FloatBinaryOperator.class,
        LongBinaryOperator.class,
        IntBinaryOperator.class,
        IVector.class);
    appendClassToImport(fromClass);
    // This avoids importing the same class twice when source and target share a class.
    if (!toClass.equals(fromClass)) {
      appendClassToImport(toClass);
    }
    // Block types are needed whenever either side is block-based, for the casts and for
    // ABlockVector.getBlockPosition/validateBlock.
    if (!isFromArray || !isToArray) {
      appendClassToImport(IBlockVector.class, ABlockVector.class);
    }
    // AVector is needed only for the toRandomAccessVector casts.
    if (useFromRandomAccess || useToRandomAccess) {
      appendClassToImport(AVector.class);
    }
  }

  @Override
  protected void generateClassJavadoc() {
    startBuildingJavadoc()
        .withDescription("Specialized implementation of an {@link AVectorBinding}.")
        .withAuthor()
        .build();
  }

  @Override
  protected void generateClassDeclaration() {
    appendClassDeclaration(false, "AVectorBinding");
  }

  @Override
  protected void generateAttributes() {}

  @Override
  protected void generateMethods() {
    appendOperationMethod("plus", PLUS, new NoopWrapper());
    appendOperationMethod("plusPositiveValues", PLUS, getWrapper("Math.max(0, "));
    appendOperationMethod("plusNegativeValues", PLUS, getWrapper("Math.min(0, "));
    appendOperationMethod("minus", MINUS, new NoopWrapper());
    appendOperationMethod("minusPositiveValues", MINUS, getWrapper("Math.max(0, "));
    appendOperationMethod("minusNegativeValues", MINUS, getWrapper("Math.min(0, "));
    appendOperationMethod("copyFrom", EMPTY, new NoopWrapper());
    appendEqualsMethod();
    appendApplyAsPrimitiveMethods();
  }

  /**
   * Appends some overrides of applyAs$PRIM$ depending on the target vector type.
   */
  protected void appendApplyAsPrimitiveMethods() {
    final String primitive = getPrimitiveMethodName(toClass);
    // Exactly one applyAs variant, the one matching the target primitive, is implemented. The
    // other three are generated to throw UnsupportedOperationException.
    for (String type : Arrays.asList("Int", "Long", "Double", "Float")) {
      if (type.equals(primitive)) {
        appendApplyAsPrimitive("applyAs$TO_METHOD_PRIM$", false);
      } else {
        appendUnsupportedOperation(type);
      }
    }
    // The slow variant exists only when a block-based vector is involved, because it is needed
    // only as the fallback from a failed block validation.
    if (!isFromArray || !isToArray) {
      appendApplyAsPrimitive("slowApplyAs$TO_METHOD_PRIM$", true);
    }
    appendApplyOperation();
  }

  /**
   * Appends a method that is implemented to always throw an {@link UnsupportedOperationException}.
   *
   * @param type the type of the operation to be implemented.
   */
  protected void appendUnsupportedOperation(final String type) {
    appendOverriddenMethodDeclarationOnSeveralLines(
        true,
        "void",
        "applyAs" + type,
        "final IVector left",
        "final IVector right",
        "final " + type + "BinaryOperator operator");
    appendNewLine("throw new UnsupportedOperationException(")
        .appendNewLineWithAdditionalIndentation(
            2, "\"This method is not implemented for this class \" + getClass().getName());")
        .closeBody();
  }

  /**
   * Appends a specialized method for a given binary operation, that applies to the supported vector
   * scopes.
   */
  protected void appendApplyOperation() {
    appendJavadoc("", "Applies the operation to a single coordinate vector.");
    final List<String> arguments = new ArrayList<>();
    // When both sides are raw unsafe positions, the loop index is not needed, because the
    // positions themselves carry the offset. The same condition must hold in appendJavadoc and
    // appendActualArguments, or the parameter lists would not match.
    if (!isFromUnsafe || !isToUnsafe) {
      arguments.add("final int i");
    }
    arguments.add("final $TO_METHOD_PRIM$BinaryOperator operator");
    Collections.addAll(arguments, getMethodArguments(true));
    // Source arguments always come before target arguments. appendActualArguments and
    // getJavadocParams use the same order.
    Collections.addAll(arguments, getMethodArguments(false));

    appendMethodDeclarationOnSeveralLines(
        true, "static void", "applyOperation", arguments.toArray(String[]::new));

    if (isToUnsafe) {
      if (useToRandomAccess) {
        appendNewLine("lft.write$TO_METHOD_PRIM$(")
            .appendNewLineWithAdditionalIndentation(2, "")
            .appendAddress(false)
            .append(",")
            .appendNewLineWithAdditionalIndentation(2, "operator.applyAs$TO_METHOD_PRIM$(")
            .appendNewLineWithAdditionalIndentation(4, "")
            .appendValue(false)
            .append(",")
            .appendNewLineWithAdditionalIndentation(4, "")
            .appendValue(true)
            .append("));");
      } else {
        appendNewLine("UNSAFE.put$TO_METHOD_PRIM$(")
            .appendNewLineWithAdditionalIndentation(2, "")
            .appendAddress(false)
            .append(",")
            .appendNewLineWithAdditionalIndentation(2, "operator.applyAs$TO_METHOD_PRIM$(")
            .appendNewLineWithAdditionalIndentation(4, "")
            .appendValue(false)
            .append(",")
            .appendNewLineWithAdditionalIndentation(4, "")
            .appendValue(true)
            .append("));");
      }
    } else if (isToArray) {
      appendNewLine("lftArray[")
          .appendAddress(false)
          .append("] = operator.applyAs$TO_METHOD_PRIM$(")
          .appendValue(false)
          .append(", ")
          .appendValue(true)
          .append(");");
    } else {
      appendNewLine("lftBlock.write$TO_METHOD_PRIM$(")
          .appendNewLineWithAdditionalIndentation(2, "")
          .appendAddress(false)
          .append(",")
          .appendNewLineWithAdditionalIndentation(2, "operator.applyAs$TO_METHOD_PRIM$(")
          .appendNewLineWithAdditionalIndentation(4, "")
          .appendValue(false)
          .append(",")
          .appendNewLineWithAdditionalIndentation(4, "")
          .appendValue(true)
          .append("));");
    }
    closeBody();
  }

  /**
   * Appends the override of the equals method, which can only succeed when both vector classes have
   * the same content type.
   */
  protected void appendEqualsMethod() {
    appendOverriddenMethodDeclaration(
        true, "boolean", "equals", "final IVector left", "final IVector right");
    // Vectors whose content classes differ are never reported equal, and the method is generated
    // as a plain "return false".
    if (!getContentClass(fromClass).equals(getContentClass(toClass))) {
      appendNewLine("return false;").closeBody();
      return;
    }
    final IWrapper inputProcessor;
    // Doubles and floats are compared by their bit patterns instead of with !=. This way NaN
    // equals NaN and 0.0 differs from -0.0, matching the boxed equals semantics.
    if (isDouble(fromClass)) {
      inputProcessor = getWrapper("Double.doubleToLongBits(");
    } else if (isFloat(fromClass)) {
      inputProcessor = getWrapper("Float.floatToIntBits(");
    } else {
      inputProcessor = NoopWrapper.INSTANCE;
    }
    // The fence must open before the vectors' blocks are read in the loop preamble. It is released
    // in a finally block, so an early "return false" still releases it.
    appendAcquireFencingBegin();
    startIfBlock("right.size() != left.size()")
        .appendNewLine("return false;")
        .endBlock()
        .emptyLine();
    appendMainLoopBeginning(true);
    appendEqualsLoopBodyLine(inputProcessor);
    endBlock().appendNewLine("return true;");
    appendAcquireFencingEnd().closeBody();
  }

  /**
   * Generates the method arguments to be inserted in the template.
   *
   * @param input if the arguments is corresponding to the source vector
   * @return the arguments of the method that depend on the input vector
   */
  protected String[] getMethodArguments(final boolean input) {
    final var tplPrefix = input ? "FROM" : "TO";
    final var varPrefix = input ? INPUT : TARGET;
    if (isVariableUnsafe(input)) {
      if (useVariableRandomAccess(input)) {
        return new String[] {"final IVector " + varPrefix};
      }
      return new String[] {"final long " + varPrefix + "Pos"};
    }
    if ((isFromArray && input) || (isToArray && !input)) {
      return new String[] {"final $" + tplPrefix + "_PRIM$[] " + varPrefix + "Array"};
    }
    final var varType = input ? getSimpleName(fromClass) : getSimpleName(toClass);
    return new String[] {
      "final " + varType + " " + varPrefix + "Block", "final int " + varPrefix + "BlockAddr"
    };
  }

  /**
   * Generates the javadoc for a method that contains all the parameters.
   *
   * @param additionalParam extra parameters that are added at the end
   * @param description the description of the javadoc
   */
  protected void appendJavadoc(final String additionalParam, final String... description) {
    final var builder = startBuildingJavadoc().withDescription(description);
    if (!isFromUnsafe || !isToUnsafe) {
      builder.withParam("i the offset");
    }
    builder.withParam("operator the operation to apply");
    for (final String param : getJavadocParams(true)) {
      builder.withParam(param);
    }
    for (final String param : getJavadocParams(false)) {
      builder.withParam(param);
    }
    if (!additionalParam.isEmpty()) {
      builder.withParam(additionalParam);
    }
    builder.build();
  }

  /**
   * Generates the parts of the javadoc that depend on whether it depends on the input vector or
   * not.
   *
   * @param input if the arguments is corresponding to the source vector
   * @return the arguments of the javadoc method that depend on the input vector
   */
  protected String[] getJavadocParams(final boolean input) {
    final var varPrefix = input ? INPUT : TARGET;
    final var variable = input ? "right" : "left";
    if (isVariableUnsafe(input)) {
      if (useVariableRandomAccess(input)) {
        return new String[] {varPrefix + " the random access " + variable + " vector"};
      }
      return new String[] {varPrefix + "Pos the " + variable + " vector position"};
    }
    if ((isFromArray && input) || (isToArray && !input)) {
      return new String[] {varPrefix + "Array the " + variable + " array"};
    }
    return new String[] {
      varPrefix + "Block the " + variable + " block",
      varPrefix + "BlockAddr the " + variable + " block address",
    };
  }

  /**
   * Generates the method arguments that depend on the source vector.
   *
   * @param input if the arguments is corresponding to the source vector
   * @return {@code this}
   */
  protected VectorBindingCompiler appendActualArguments(final boolean input) {
    final var varPrefix = input ? INPUT : TARGET;
    if (isVariableUnsafe(input)) {
      if (useVariableRandomAccess(input)) {
        append(varPrefix);
      } else {
        append(varPrefix).append("Pos");
      }
    } else if (isVariableArray(input)) {
      append(varPrefix, "Array");
    } else {
      append(varPrefix, "Block", ", ", varPrefix, "BlockAddr");
    }
    return this;
  }

  /**
   * Generates the method arguments to be appended to the method.
   *
   * @return {@code this}
   */
  protected VectorBindingCompiler appendActualArguments() {
    if (!isFromUnsafe || !isToUnsafe) {
      append("i, ");
    }
    return append("operator, ").appendActualArguments(true).append(", ").appendActualArguments(false);
  }

  /**
   * Appends a method that applies to the given vectors.
   *
   * @param name the name of the method
   * @param isSlow if this is a slow applyAs
   */
  protected void appendApplyAsPrimitive(final String name, final boolean isSlow) {
    if (isSlow) {
      startBuildingJavadoc()
          .withDescription(
              "Applies the given {@link $TO_METHOD_PRIM$BinaryOperator operator} using as"
                  + " argument the left vector",
              " and the right vector, in this order, and overriding the left vector.")
          .withParam("left the left vector argument for the operator")
          .withParam("right the right vector argument for the operator")
          .withParam("operator the operation to apply")
          .build();
      appendMethodDeclarationOnSeveralLines(
          false,
          "void",
          name,
          "final IVector left",
          "final IVector right",
          "final $TO_METHOD_PRIM$BinaryOperator operator");
    } else {
      appendOverriddenMethodDeclarationOnSeveralLines(
          true,
          "void",
          name,
          "final IVector left",
          "final IVector right",
          "final $TO_METHOD_PRIM$BinaryOperator operator");
    }
    appendAcquireFencingBegin();
    appendMainLoopBeginning(isSlow);
    appendNewLine("applyOperation(").appendActualArguments().append(");");
    if (isFromUnsafe && !useFromRandomAccess) {
      // Unsafe cursors advance by the element size in bytes, 1 << order. For example, an order of
      // 3 advances by 8 bytes per double or long. This must run after applyOperation, so the first
      // element is read at the starting position.
      appendNewLine("rghtPos += 1 << $FROM_ORDER$;");
    }
    if (isToUnsafe && !useToRandomAccess) {
      appendNewLine("lftPos += 1 << $TO_ORDER$;");
    }
    endBlock().appendAcquireFencingEnd().closeBody();
  }

  /**
   * Appends an override of a method that executes the given operation between two vectors, with a
   * specified operator.
   *
   * @param name the name of the method
   * @param operator the operation performed between the vector coordinates
   * @param inputProcessor a wrapper applied to the values read from the source vector
   */
  protected void appendOperationMethod(
      final String name, final String operator, final IWrapper inputProcessor) {
    appendOverriddenMethodDeclaration(
        true, "void", name, "final IVector left", "final IVector right");

    appendAcquireFencingBegin();
    appendMainLoopBeginning(true);

    if (isToArray) {
      // An array target can always use a compound assignment. With EMPTY as the operator, this
      // becomes "=", which is a plain copy.
      appendNewLine("lftArray[i] ", operator, "= ").appendValue(true, inputProcessor).append(';');
    } else if (isToUnsafe) {
      if (useToRandomAccess) {
        appendNewLine("lft.write$TO_METHOD_PRIM$(i, ");
        // With no operator, as in copyFrom, the current target value is not read, so the source
        // value simply overwrites it.
        if (!operator.isEmpty()) {
          appendValue(false).append(" ", operator, " ");
        }
        appendValue(true, inputProcessor).append(");");
      } else {
        appendUnrolledOperation(operator, inputProcessor);
        // This steps the target cursor past the element just written. The source cursor is stepped
        // separately below, since both are needed when both sides are unsafe.
        appendNewLine("lftPos += 1 << $TO_ORDER$;");
      }
    } else {
      // A non-empty operator accumulates with add. MINUS is prepended as a sign to the value, so
      // subtraction is done by adding its negation. An empty operator (copyFrom) uses write.
      appendNewLine("lftBlock.", operator.isEmpty() ? "write" : "add", "$TO_METHOD_PRIM$(")
          .appendAddress(false)
          .append(", ")
          .appendIf(operator.equals(MINUS), operator)
          .appendValue(true, inputProcessor)
          .append(");");
    }

    if (isFromUnsafe && !useFromRandomAccess) {
      appendNewLine("rghtPos += 1 << $FROM_ORDER$;");
    }

    endBlock().appendAcquireFencingEnd().closeBody();
  }

  /**
   * Appends the begin of the fencing if necessary.
   *
   * @return {@code this}
   */
  protected VectorBindingCompiler appendAcquireFencingBegin() {
    if (!needsFencing) {
      return getThis();
    }
    return appendNewLine("final Object fence = acquireFence();").startTryBlock();
  }

  /**
   * Appends the end of the fencing if necessary.
   *
   * @return {@code this}
   */
  protected VectorBindingCompiler appendAcquireFencingEnd() {
    if (!needsFencing) {
      return getThis();
    }
    return startFinallyBlock()
        .startIfBlock("fence != null")
        .appendNewLine("releaseFence(fence);")
        .endBlock()
        .endBlock();
  }

  /**
   * Appends the beginning of the iteration over the data vectors.
   *
   * @param isSlow if the operation is slow requiring checks every iteration
   */
  protected void appendMainLoopBeginning(final boolean isSlow) {
    castVectorToVariable(fromClass, isFromArray, useFromRandomAccess, "right", INPUT);
    castVectorToVariable(toClass, isToArray, useToRandomAccess, "left", TARGET);
    emptyLine();
    appendNewLine("final int rghtLen = rght.size();");
    // This checks once that the target can hold rghtLen elements starting at 0. The loop then
    // writes without any per-element bounds check, which assumes left is at least as long as
    // right.
    appendNewLine("lft.checkIndex(0, rghtLen);");
    emptyLine();

    // A block position is fetched only for block-based, non-random-access vectors. Array vectors
    // use getUnderlying and random-access vectors use indexed reads instead.
    if (!isFromArray && !useFromRandomAccess) {
      getBlockPosition(fromClass, INPUT, isSlow);
      emptyLine();
    }

    if (!isToArray && !useToRandomAccess) {
      getBlockPosition(toClass, TARGET, isSlow);
      emptyLine();
    }

    // These declarations rely on rghtBlock, rghtPosition, lftBlock and lftPosition from
    // getBlockPosition above. The order of these calls must be kept.
    appendGetAddressOrArrayForFrom();

    appendGetAddressOrArrayForTo();

    startForBlock("int i = 0; i < rghtLen; ++i");
  }

  /**
   * Appends the get of the initial value of the position/block/array of the source vector.
   */
  private void appendGetAddressOrArrayForFrom() {
    if (isFromArray) {
      appendNewLine("final $FROM_PRIM$[] rghtArray = rght.getUnderlying();");
    } else if (isFromUnsafe){
      if (!useFromRandomAccess) {
        int posToIncOrder = getContentOrder(fromClass);
        appendNewLine("long rghtPos = getPos(rghtBlock, rghtPosition, ", posToIncOrder, ");");
      }
    } else {
      appendNewLine("final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);");
    }
  }

  /**
   * Appends the get of the initial value of the position/block/array of the output vector.
   */
  private void appendGetAddressOrArrayForTo() {
    if (isToArray) {
      appendNewLine("final $TO_PRIM$[] lftArray = lft.getUnderlying();");
    } else if (isToUnsafe) {
      if (!useToRandomAccess) {
        int posToIncOrder = getContentOrder(toClass);
        appendNewLine("long lftPos = getPos(lftBlock, lftPosition, ", posToIncOrder, ");");
      }
    } else {
      appendNewLine("final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);");
    }
  }

  /**
   * Appends a single line that tests equality between the vectors and breaks if not the same.
   *
   * @param inputProcessor a wrapper in case where the content is processed to another type before
   *     comparing
   */
  protected void appendEqualsLoopBodyLine(final IWrapper inputProcessor) {
    appendNewLine("if (")
        .appendValue(true, inputProcessor)
        .appendNewLineWithAdditionalIndentation(2, "!= ")
        .appendValue(false, inputProcessor)
        .append(") {")
        .emptyLine()
        .indent()
        .appendNewLine("return false;")
        .endBlock();

    if (isFromUnsafe && !useFromRandomAccess) {
      appendNewLine("rghtPos += 1 << $FROM_ORDER$;");
    }
    if (isToUnsafe && !useToRandomAccess) {
      appendNewLine("lftPos += 1 << $TO_ORDER$;");
    }
  }

  /**
   * Appends the value in source/target vector from the given position.
   *
   * @param input whether this gets from the source vector or the destination vector.
   * @param processor a wrapper in case where the content is processed to another type before
   *     comparing
   * @return {@code this}
   */
  protected VectorBindingCompiler appendValue(
      final boolean input, final IWrapper processor) {
    return append(processor.before()).appendValue(input).append(processor.after());
  }

  /**
   * Appends the value in source/target vector from the given position.
   *
   * @param input whether this gets from the source vector or the destination vector.
   * @return {@code this}
   */
  protected VectorBindingCompiler appendValue(final boolean input) {
    final var tplPrefix = input ? "FROM" : "TO";
    final var varPrefix = input ? INPUT : TARGET;
    if (isVariableArray(input)) {
      return append(varPrefix, "Array[").appendAddress(input).append("]");
    }
    if (isVariableUnsafe(input)) {
      if (useVariableRandomAccess(input)) {
        return append(varPrefix, ".read$", tplPrefix, "_METHOD_PRIM$(")
            .appendAddress(input)
            .append(")");
      }
      return append("UNSAFE.get$", tplPrefix, "_METHOD_PRIM$(").appendAddress(input).append(")");
    }
    return append(varPrefix, "Block.read$", tplPrefix, "_METHOD_PRIM$(")
        .appendAddress(input)
        .append(")");
  }

  /**
   * Appends the address of the position to be read/written on the source/target vector.
   *
   * @param input whether this gets from the source vector or the destination vector.
   * @return {@code this}
   */
  protected VectorBindingCompiler appendAddress(final boolean input) {
    final var varPrefix = input ? INPUT : TARGET;
    if (isVariableUnsafe(input)) {
      if (useVariableRandomAccess(input)) {
        return append("i");
      }
      return append(varPrefix, "Pos");
    }
    if (isVariableArray(input)) {
      return append("i");
    }
    // For a block, the element address is the block's starting address plus the loop index.
    return append(varPrefix, "BlockAddr + i");
  }

  /**
   * Appends an unrolled operation over wide vectors.
   *
   * @param operator the operator to apply
   * @param wrapper if there is an extra operation applied to wrapper the operator and result
   */
  protected void appendUnrolledOperation(final String operator, final IWrapper wrapper) {
    if (isToUnsafe) {
      appendUnrolledOperationInvolvingOffHeapVectors(operator, wrapper, "UNSAFE.put$TO_METHOD_PRIM$(");
    } else if (isToArray) {
      appendNewLine("lftArray[")
          .appendAddress(false)
          .append("] ", operator, "= ")
          .appendValue(true, wrapper)
          .append(";");
    } else {
      appendUnrolledOperationInvolvingOffHeapVectors(operator, wrapper, "lftBlock.write$TO_METHOD_PRIM$(");
    }
  }

  /**
   * Appends an unrolled operation that involve off heap vectors.
   *
   * @param operator the operator to apply
   * @param wrapper if there is an extra operation applied to wrapper the operator and result
   * @param lftWriteOperation the call that writes into the target vector
   */
  protected void appendUnrolledOperationInvolvingOffHeapVectors(
      final String operator,
      final IWrapper wrapper,
      final String lftWriteOperation) {
    appendNewLine(lftWriteOperation)
        .appendNewLineWithAdditionalIndentation(2, "")
        .appendAddress(false)
        .append(",")
        .appendNewLineWithAdditionalIndentation(2, "");
    if (!operator.isEmpty()) {
      appendValue(false)
          .appendNewLineWithAdditionalIndentation(4, operator, " ")
          .appendValue(true, wrapper)
          .append(");");
    } else {
      appendValue(true, wrapper).append(");");
    }
  }

  /**
   * Generates the casting of a vector argument to a specialized vector variable.
   *
   * @param clazz a vector class type
   * @param isArray if the given vector is an array
   * @param useRandomAccess if the vector should be used as a random access vector
   * @param vectorVariableName the vector argument
   * @param castName the casted vector variable name
   */
  protected void castVectorToVariable(
      final String clazz,
      final boolean isArray,
      final boolean useRandomAccess,
      final String vectorVariableName,
      final String castName) {
    if (!isArray && !useRandomAccess) {
      // The cast to the generic IBlockVector<...> is unchecked. Array vectors and AVector casts
      // are not generic, so they need no suppression.
      appendNewLine("@SuppressWarnings(\"unchecked\")");
    }
    if (useRandomAccess) {
      appendNewLine(
          "final AVector ",
          castName,
          " = (AVector) ",
          vectorVariableName,
          ".toRandomAccessVector();");
    } else {
      final String actualVectorClass = getActualVectorClass(clazz, isArray);
      appendNewLine(
          "final ",
          actualVectorClass,
          " ",
          castName,
          " = (",
          actualVectorClass,
          ") ",
          vectorVariableName,
          ";");
    }
  }

  /**
   * Generates the block and block position variable of the corresponding typed vector.
   *
   * @param clazz the vector class
   * @param prefix the prefix for declared variables
   * @param isSlow if it produces slow code with checks for validity.
   */
  protected void getBlockPosition(
      final String clazz, final String prefix, final boolean isSlow) {
    // In slow mode the block and position are not final, because the retry loop below reassigns
    // them from the volatile getters.
    final String finalKeyword = isSlow ? "" : "final ";
    appendNewLine(
        finalKeyword, getSimpleName(clazz), " ", prefix, "Block = ", prefix, ".getBlock();");
    appendNewLine(finalKeyword, "long ", prefix, "Position = ", prefix, ".getPosition();");
    startIfBlock("!ABlockVector.validateBlock(" + prefix + "Block, " + prefix + "Position)");
    // The fast path hands off to slowApplyAs... whenever a block fails validation. So every
    // non-array binding also generates that slow method, which happens in
    // appendApplyAsPrimitiveMethods.
    if (!isSlow) {
      // The slow fallback is called as slowApplyAs even when the fast loop is an operation method
      // or equals. The fallback name is fixed to the applyAs form.
      appendNewLine("slowApplyAs$TO_METHOD_PRIM$(left, right, operator);")
          .appendNewLine("return;");
    } else {
      // This spins until a consistent block/position pair is read through the volatile accessors.
      appendNewLine("do {} while (!ABlockVector.validateBlock(")
          .appendNewLineWithAdditionalIndentation(
              2,
              prefix,
              "Block = ",
              prefix,
              ".getBlockVolatile(), ",
              prefix,
              "Position = ",
              prefix,
              ".getPositionVolatile()));");
    }
    endBlock();
  }

  /**
   * Generates the name of the class according to the from and to scoped classes.
   *
   * @param fromClass the first part of the source class name
   * @param toClass the first part of the destination class name
   * @param isFromArray if the vector class deals with arrays
   * @param isToArray if the vector class deals with arrays
   * @return the written class name
   */
  public static String getBindingClassName(
      final String fromClass,
      final String toClass,
      final boolean isFromArray,
      final boolean isToArray) {
    return getVectorTypeName(fromClass, isFromArray)
        + getPrimitiveWrapperName(fromClass)
        + "To"
        + getVectorTypeName(toClass, isToArray)
        + getPrimitiveWrapperName(toClass)
        + "VectorBinding";
  }

  /**
   * Generates the vector class according to the vector class type.
   *
   * @param clazz the original vector class
   * @param isArray whether it deals with arrays or not
   * @return the corresponding vector class
   */
  protected String getActualVectorClass(final String clazz, final boolean isArray) {
    if (isArray) {
      return "Array" + getPrimitiveWrapperName(clazz) + "Vector";
    } else {
      return "IBlockVector<" + getSimpleName(clazz) + ">";
    }
  }

  /**
   * Generates the type of the vector class according to the vector class type.
   *
   * @param clazz the original vector class
   * @param isArray whether it deals with arrays or not
   * @return the corresponding vector class
   */
  protected static String getVectorTypeName(final String clazz, final boolean isArray) {
    if (isArray) {
      return "Array";
    }
    // "Direct" and "Buffer" are tested before "Array". A name matching none of these is rejected.
    if (clazz.contains("Direct")) {
      return "Direct";
    }
    if (clazz.contains("Buffer")) {
      return "Buffer";
    }
    if (clazz.contains("Array")) {
      return "ArrayBlock";
    }
    throw new IllegalArgumentException("Unknown class type: " + clazz);
  }

  /**
   * Checks whether the vector class name corresponds to an array vector, as opposed to an array
   * block.
   *
   * @param className the class name
   * @return {@code true} if the vector class is an array vector
   */
  public static boolean isArray(final String className) {
    // An array block's simple name also contains "Array", so the "Block" check separates array
    // vectors from array blocks.
    return className.contains("Array") && !className.contains("Block");
  }

  /**
   * Checks whether the given vector class must be accessed as a random access vector, which is the
   * case for an off-heap vector bound to an array-based vector.
   *
   * @param clazz the checked vector class
   * @param otherClazz the other vector class of the binding
   * @return {@code true} if the checked vector uses random access vector
   */
  public static boolean useRandomAccess(
      final Class<?> clazz, final Class<?> otherClazz) {
    // Only off-heap ("Direct") vectors switch to random access, and only when paired with any
    // array-backed class, whether an array vector or an array block. In that case the generated
    // code goes through toRandomAccessVector() and read/write by index i, instead of raw
    // addresses.
    return isUnsafe(clazz) && otherClazz.getSimpleName().contains("Array");
  }

  protected static boolean needFencing(final Class<?> clazz) {
    final String name = clazz.getSimpleName();
    // Every class whose simple name lacks "Array" gets the acquireFence/releaseFence wrapping,
    // which covers both Direct and Buffer blocks. Both the source and the target class are checked,
    // so a binding from an array into a Direct vector is also generated with a fence.
    return !name.contains("Array");
  }

  protected static boolean isUnsafe(final Class<?> clazz) {
    final String name = clazz.getSimpleName();
    return name.contains("Direct");
  }

  private boolean isVariableUnsafe(final boolean input) {
    return (isFromUnsafe && input) || (isToUnsafe && !input);
  }

  private boolean isVariableArray(final boolean input) {
    return (isFromArray && input) || (isToArray && !input);
  }

  private boolean useVariableRandomAccess(final boolean input) {
    return (useFromRandomAccess && input) || (useToRandomAccess && !input);
  }

  /**
   * The vector class name for each vector scope. Nested array blocks are mapped to their enclosing
   * class.
   *
   * @param clazz the original vector class
   * @return the vector class name
   */
  public static String getVectorClass(final Class<?> clazz) {
    final String fullName = clazz.getName();
    // Nested array block classes have a binary name containing '$' (for example
    // ArrayDoubleVector$ArrayDoubleVectorBlock), so this keeps only the enclosing class name.
    // Bindings and macros for a nested block are then derived from its outer array vector class.
    if (fullName.contains("Array") && fullName.endsWith("Block")) {
      return fullName.substring(0, fullName.indexOf('$'));
    }
    return fullName;
  }

  /**
   * The cleanup of the class name (removing the package).
   *
   * @param className a vector class name
   * @return the vector simple class name
   */
  public static String getSimpleName(final String className) {
    final int lastDot = className.lastIndexOf('.');
    if (lastDot >= 0) {
      return className.substring(lastDot + 1);
    }
    return className;
  }

  /**
   * Generates the primitive name used in the method names of a vector class.
   *
   * @param vectorClass the vector class
   * @return the method name of the vector class
   */
  public static String getPrimitiveMethodName(final String vectorClass) {
    final String contentClazz = getContentClass(vectorClass);
    if ("Integer".equals(contentClazz)) {
      return "Int";
    }
    // An Object content type yields an empty method suffix, for example read$…$ becomes read().
    if ("Object".equals(contentClazz)) {
      return "";
    }
    return getSimpleName(contentClazz);
  }

  /**
   * Generates the simple name of the content class of a vector class.
   *
   * @param vectorClass the vector class
   * @return the primitive wrapper class name of the vector class
   */
  protected static String getPrimitiveWrapperName(final String vectorClass) {
    return getSimpleName(getContentClass(vectorClass));
  }

  public interface IWrapper {
    String before();

    String after();
  }

  static class NoopWrapper implements IWrapper {

    /**
     * This is a shared stateless instance. Callers in this class also create their own instances
     * through the private constructor.
     */
    public static final NoopWrapper INSTANCE = new NoopWrapper();

    private NoopWrapper() {}

    @Override
    public String before() {
      return EMPTY;
    }

    @Override
    public String after() {
      return EMPTY;
    }
  }

  public abstract static class AWrapper implements IWrapper {
    @Override
    public String after() {
      // Every AWrapper opens with a call, such as "Math.max(0, ", so the closing parenthesis is
      // fixed here.
      return ")";
    }
  }

  public static AWrapper getWrapper(final String before) {
    return new AWrapper() {
      @Override
      public String before() {
        return before;
      }
    };
  }

  /**
   * Gets the corresponding binding class for two given vector classes. It generates the binding
   * from the two classes that identify each of the scoped vector.
   *
   * @param fromClass the source vector scope
   * @param toClass the destination vector scope
   * @return a binding class
   * @throws ClassNotFoundException if no binding class are defined between these two classes
   */
  public static Class<?> getBindingClass(
      final Class<?> fromClass, final Class<?> toClass) throws ClassNotFoundException {
    String bindingSimpleName =
        getBindingClassName(
            getVectorClass(fromClass),
            getVectorClass(toClass),
            isArray(fromClass.getSimpleName()),
            isArray(toClass.getSimpleName()));
    // This throws ClassNotFoundException when the pair was never generated, for example when
    // isBindingAllowed rejects it.
    return Class.forName(DESTINATION_PACKAGE + "." + bindingSimpleName);
  }

  protected static final Class<?>[] VECTOR_CLASSES =
      new Class[] {
        DirectDoubleVectorBlock.class,
        DirectFloatVectorBlock.class,
        DirectLongVectorBlock.class,
        DirectIntegerVectorBlock.class,
        BufferDoubleVectorBlock.class,
        BufferFloatVectorBlock.class,
        BufferLongVectorBlock.class,
        BufferIntegerVectorBlock.class,
        ArrayDoubleVector.class,
        ArrayFloatVector.class,
        ArrayLongVector.class,
        ArrayIntegerVector.class,
        ArrayDoubleVector.ArrayDoubleVectorBlock.class,
        ArrayFloatVector.ArrayFloatVectorBlock.class,
        ArrayLongVector.ArrayLongVectorBlock.class,
        ArrayIntegerVector.ArrayIntegerVectorBlock.class,
      };


  /**
   * Checks if a binding is allowed from the content types of the vectors.
   *
   * <p>A source vector can be bound to a destination vector whose content type can hold its
   * values:
   *
   * <ul>
   *   <li>integer vectors can be bound to integer, long, float and double vectors.
   *   <li>long vectors can be bound to long, float and double vectors.
   *   <li>float vectors can be bound to float and double vectors.
   *   <li>double vectors can be bound to double vectors.
   * </ul>
   *
   * @param fromClass the source vector class
   * @param toClass the destination vector class
   * @return {@code true} if the binding is allowed
   */
  public static boolean isBindingAllowed(final Class<?> fromClass, final Class<?> toClass) {
    String fromName = fromClass.getSimpleName();
    String toName = toClass.getSimpleName();
    boolean fromDouble = fromName.contains("Double");
    boolean fromFloat = fromName.contains("Float");
    boolean fromLong = fromName.contains("Long");
    boolean fromInteger = fromName.contains("Integer");
    boolean toDouble = toName.contains("Double");
    boolean toFloat = toName.contains("Float");
    boolean toLong = toName.contains("Long");
    boolean toInteger = toName.contains("Integer");
    // Bindings only widen, never narrow. For example, Integer to Double is allowed, but Double to
    // Float is not.
    return (toInteger && fromInteger)
        || (toLong && (fromInteger || fromLong))
        || (toFloat && (fromInteger || fromLong || fromFloat))
        || (toDouble && (fromInteger || fromLong || fromFloat || fromDouble));
  }
}
