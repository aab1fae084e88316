package com.ixdaro.tech.chunks.internal.compiler.impl;

import com.ixdaro.tech.core.internal.util.ArrayUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A helper class used to generate Java sources.
 */
public abstract class ACompiler<CompilerT extends ACompiler<CompilerT>>
    extends StringBuilderWithIndentation<CompilerT> {

  /** Date to write in the license's header. */
  private static final String DATES = "2007-2024";

  protected static final String OVERRIDE_ANNOTATION = "@Override";

  protected static final String PARAGRAPH_TAG = "<p>";

  protected static final String AUTHOR_ANNOTATION = "@author ";

  protected static final String AUTHOR_NAME = "Example Software";

  protected static final String PARAM_ANNOTATION = "@param ";

  protected static final String RETURN_ANNOTATION = "@return ";

  protected static final String THROW_ANNOTATION = "@throws ";

  protected static final String SEE_ANNOTATION = "@see ";

  /** Path to the package in which will be written the file. */
  protected final String[] packageName;

  /** Classes imported by the file. */
  private final List<String> classesToImport = new ArrayList<>();

  protected ACompiler(final String... packagePath) {
    this(null, packagePath);
  }

  /**
   * Default constructor.
   *
   * @param macros The list of macros to write in the class
   * @param packageName The name of the package
   */
  protected ACompiler(final Map<String, String> macros, final String... packageName) {
    super(macros);
    this.packageName = packageName;
  }

  protected void writeBindingToFile(final Path basePath) throws IOException {

    // Obtain the name of the source file including its path.
    final List<String> strings = new ArrayList<>();
    strings.add("generated");
    strings.add("java");
    strings.addAll(Arrays.asList(this.packageName));
    strings.add(this.replaceMacros(this.getClassName()) + ".java");
    // Resolves to basePath/src/generated/java/<package dirs>/<ClassName>.java, with macros
    // replaced in the class name only. Parent directories are not created here, so they must
    // already exist or the writer fails with an IOException.
    final Path outputFile = basePath.resolve(Paths.get("src", strings.toArray(new String[0])));

    // Write the source to the file
    try (final BufferedWriter writer =
        Files.newBufferedWriter(outputFile, Charset.defaultCharset())) {
      // Generation appends to the shared builder, so calling this twice on the same instance
      // writes the source twice into one file.
      final String bindingCode = this.generateSource();
      writer.write(bindingCode);
      writer.flush();
    }
  }

  protected void writeBindingToFile() throws IOException {
    // The empty-path File resolves to the working directory, so output lands under the directory
    // the JVM was started from.
    this.writeBindingToFile(Paths.get(new File("").getAbsolutePath()));
  }

  /**
   * The order is the layout of a Java file: header, package, imports, class Javadoc, warning,
   * declaration, then members. closeBody drops the one indent level opened by
   * appendClassDeclaration.
   */
  protected String generateSource() {
    this.generateHeader();
    this.generatePackage();
    this.generateImports();
    this.generateClassJavadoc();
    this.generateHandEditWarning();
    this.generateClassDeclaration();
    this.generateAttributes();
    this.generateMethods();
    this.closeBody();

    // Macros are replaced once over the whole text here, so $key$ placeholders may be written
    // anywhere during generation.
    return buildString();
  }

  /**
   * Generates the header of the class.
   *
   * <pre>
   * 	/*
   * 	 * (C) Example Software 2007-2024
   * 	 * ALL RIGHTS RESERVED. This material is the CONFIDENTIAL and PROPRIETARY
   * 	 * property of Example Software. Any unauthorized use,
   * 	 * reproduction or transfer of this material is strictly prohibited
   * 	 *\/
   * </pre>
   */
  protected void generateHeader() {
    this.append("/*")
        .appendNewLine(" * (C) Example Software ", DATES)
        .appendNewLine(" * ALL RIGHTS RESERVED. This material is the CONFIDENTIAL and PROPRIETARY")
        .appendNewLine(" * property of Example Software. Any unauthorized use,")
        .appendNewLine(" * reproduction or transfer of this material is strictly prohibited")
        .appendNewLine(" */")
        .emptyLine();
  }

  /**
   * Generates the package path.
   *
   * <pre>
   * 	package com.ixdaro.tech.chunks;
   * </pre>
   */
  protected void generatePackage() {
    // A package with no parts yields "package ;", which is not valid Java.
    this.appendNewLine("package ", ArrayUtil.join(".", this.packageName), ";").emptyLine();
  }

  /**
   * Adds imports to classes.
   *
   * <pre>
   * 	import foo.bar;
   * </pre>
   */
  protected void generateImports() {
    // Imports are gathered and sorted just before writing. Duplicates are not removed, so adding a
    // class twice emits two identical import lines.
    this.appendClassesToImport();
    Collections.sort(this.classesToImport);
    for (final String classToImport : this.classesToImport) {
      this.appendNewLine("import ", classToImport, ";");
    }
    this.emptyLine();
  }

  protected abstract void appendClassesToImport();

  protected void appendClassToImport(final Class<?>... classes) {
    Arrays.stream(classes).map(Class::getName).forEach(this.classesToImport::add);
  }

  protected void appendClassToImport(final String... classNames) {
    Collections.addAll(this.classesToImport, classNames);
  }

  protected abstract void generateClassJavadoc();

  /**
   * Generates a banner to warn users that the file is generated.
   *
   * <pre>{@code
   *     // !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
   *     //    / \
   *     //   / ! \
   *     //  /  !  \  Generated code, do not hand edit!!!!!!!!!!!!!!!
   *     // /   !   \
   *     // ---------
   *     // !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
   *     // See <path.to.this.class>
   * }</pre>
   */
  protected void generateHandEditWarning() {
    this.appendNewLine("// !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!")
        .appendNewLine("//    / \\")
        .appendNewLine("//   / ! \\")
        .appendNewLine("//  /  !  \\  Generated code, do not hand edit!!!!!!!!!!!!!!!")
        .appendNewLine("// /   !   \\")
        .appendNewLine("// ---------")
        .appendNewLine("// !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!")
        .appendNewLine("// See ", this.getClass().getName());
  }

  protected abstract void generateClassDeclaration();

  protected abstract void generateAttributes();

  protected abstract void generateMethods();

  protected abstract String getClassName();

  /**
   * Append a class definition.
   *
   * <pre>
   * 	public static class MyClass extends AnotherClass implements SomeInterface {
   * </pre>
   *
   * @param isStatic If the class is static
   * @param abstraction parent classes
   * @param interfaces implemented interfaces
   */
  protected CompilerT appendClassDeclaration(
      final boolean isStatic, final String abstraction, final String... interfaces) {
    // A null abstraction omits the extends clause. Interfaces are tested on the raw length, so an
    // array holding only empty strings still writes "implements  " with nothing after it.
    return this.appendNewLine("public ")
        .appendIf(isStatic, "static ")
        .append("class ")
        .append(this.getClassName())
        .append(" ")
        .appendIf(null != abstraction, "extends ", abstraction, " ")
        .appendIf(
            interfaces.length > 0,
            "implements ",
            ArrayUtil.join(", ", this.removeEmptyStrings(interfaces)),
            " ")
        .append("{")
        .indent()
        .emptyLine();
  }

  /**
   * Appends a constructor definition.
   */
  protected CompilerT appendConstructorDeclaration(final String... arguments) {
    // The empty return type makes appendMethodDeclaration drop the type, giving "public
    // ClassName(args) {".
    return this.appendMethodDeclaration(true, "", this.getClassName(), arguments);
  }

  /**
   * Appends a method definition.
   *
   * <pre>
   * 		public int getValue(final int inputValue, final int inputOffset) {
   * </pre>
   *
   * @param isPublic If the method is public
   * @param returnType The return type
   * @param name The name of the method
   * @param arguments The arguments (each element is the name of a field)
   */
  protected CompilerT appendMethodDeclaration(
      final boolean isPublic,
      final String returnType,
      final String name,
      final String... arguments) {

    // Empty arguments are dropped, so ("a", "", "b") becomes "(a, b)". returnType must not be
    // null, or isEmpty throws.
    return this.appendNewLine(isPublic ? "public" : "protected", " ")
        .appendIf(!returnType.isEmpty(), returnType + " ")
        .append(name, "(", ArrayUtil.join(", ", this.removeEmptyStrings(arguments)), ") {")
        .indent();
  }

  protected CompilerT appendMethodDeclarationOnSeveralLines(
      final boolean isPublic,
      final String returnType,
      final String name,
      final String... arguments) {

    // The last argument carries the closing ") {", so at least one is needed to close the
    // signature.
    if (arguments.length == 0) {
      throw new UnsupportedOperationException("At least one argument is needed.");
    }

    this.appendNewLine(isPublic ? "public" : "protected", " ")
        .appendIf(!returnType.isEmpty(), returnType + " ")
        .append(name, "(");
    // Each argument goes on its own line, two indent levels deeper than the current level. All but
    // the last end with a comma.
    for (int i = 0; i < (arguments.length - 1); i++) {
      this.appendNewLineWithAdditionalIndentation(2, arguments[i], ",");
    }

    return this.appendNewLineWithAdditionalIndentation(
            2, arguments[arguments.length - 1], ") {")
        .emptyLine()
        .indent();
  }

  protected CompilerT appendOverriddenMethodDeclaration(
      final boolean isPublic,
      final String returnType,
      final String name,
      final String... arguments) {
    this.appendNewLine(OVERRIDE_ANNOTATION);
    return this.appendMethodDeclaration(isPublic, returnType, name, arguments);
  }

  protected CompilerT appendOverriddenMethodDeclarationOnSeveralLines(
      final boolean isPublic,
      final String returnType,
      final String name,
      final String... arguments) {
    this.appendNewLine(OVERRIDE_ANNOTATION);
    return this.appendMethodDeclarationOnSeveralLines(isPublic, returnType, name, arguments);
  }

  /**
   * Removes empty strings from a string array.
   *
   * @param array The array to process
   * @return The cleaned array
   */
  protected String[] removeEmptyStrings(final String[] array) {
    final List<String> list = new ArrayList<>(Arrays.asList(array));
    // Removes every "" occurrence, not only the first. A null element is kept.
    list.removeAll(Collections.singleton(""));
    return list.toArray(new String[0]);
  }

  /**
   * Closes the body of a class.
   *
   * <pre>
   * 	}
   *
   * </pre>
   */
  protected CompilerT closeBody() {
    // The indent level is never lowered below zero, so an extra close writes "}" at column zero
    // instead of failing.
    return this.outdent().appendNewLine("}").emptyLine();
  }

  protected ACompiler<CompilerT>.JavadocBuilder startBuildingJavadoc() {
    // The Javadoc starts at the compiler's current depth, so it lines up with the member it
    // precedes.
    return new JavadocBuilder(this.getIndentLevel());
  }

  /**
   * This class is used to build a javadoc. Once the javadoc is built, it is appended to the
   * enclosing compiler, which is returned so that the caller can continue building its class.
   */
  public class JavadocBuilder
      extends StringBuilderWithIndentation<ACompiler<CompilerT>.JavadocBuilder> {

    private boolean hasStarted = false;

    private boolean canBuild = false;

    private boolean hasBeenBuilt = false;

    private boolean hasParamReturnThrow = false;

    private boolean hasSee = false;

    protected JavadocBuilder(final int indentLevel) {
      // Has no macros. Placeholders in it are still replaced, because the parent builder replaces
      // them over the whole output.
      super(null);
      for (int i = 0; i < indentLevel; i++) {
        this.indent();
      }
      this.startJavadoc();
    }

    /**
     * Add a description to the javadoc. This method must be called first, and only once with
     * non-empty lines. It can write several lines if additional arguments are added.
     *
     * @param maybeEmptyLines the lines constituting the description, empty ones are ignored
     * @return this builder
     */
    public ACompiler<CompilerT>.JavadocBuilder withDescription(final String... maybeEmptyLines) {
      final String[] lines = ACompiler.this.removeEmptyStrings(maybeEmptyLines);
      // Empty input is a no-op before the "only once" check, so an all-empty call neither starts
      // the Javadoc nor counts as its description.
      if (lines.length == 0) {
        return this;
      }
      if (this.hasStarted) {
        throw new UnsupportedOperationException("A javadoc can only have one description.");
      }

      this.hasStarted = true;
      this.canBuild = true;
      for (final String line : lines) {
        this.appendJavadocNewLine(line);
      }

      return this;
    }

    /**
     * A paragraph appears if a description is set. Several lines are possible thanks to additional
     * args.
     *
     * @param maybeEmptyLines the lines constituting the paragraph, empty ones are ignored
     * @return this builder
     */
    public ACompiler<CompilerT>.JavadocBuilder withParagraph(
        final String... maybeEmptyLines) {
      final String[] lines = ACompiler.this.removeEmptyStrings(maybeEmptyLines);
      if (lines.length == 0) {
        return this;
      }
      if (!this.hasStarted) {
        throw new UnsupportedOperationException(
            "You must append a description to the javadoc before.");
      }

      // The <p> tag is written on its own line before the paragraph text.
      this.appendJavadocNewLine(PARAGRAPH_TAG).appendJavadocNewLine(lines[0]);
      for (int i = 1; i < lines.length; i++) {
        this.appendJavadocNewLine(lines[i]);
      }

      return this;
    }

    public ACompiler<CompilerT>.JavadocBuilder withAuthor() {
      if (!this.hasStarted) {
        throw new UnsupportedOperationException(
            "You must append a description to the javadoc before.");
      }

      // Unlike params and see, every author call adds a blank line.
      this.emptyJavadocLine().appendJavadocNewLine(AUTHOR_ANNOTATION, AUTHOR_NAME);
      return this;
    }

    /**
     * Add a parameter to write in javadoc. The returned builder will be the current builder
     * (consistent with {@link #withDescription(String...)}).
     *
     * @param maybeEmptyLines the lines constituting the parameter description, empty ones are
     *     ignored
     * @return the updated builder
     */
    public ACompiler<CompilerT>.JavadocBuilder withParam(final String... maybeEmptyLines) {
      final String[] lines = ACompiler.this.removeEmptyStrings(maybeEmptyLines);
      if (lines.length == 0) {
        return this;
      }
      if (!this.hasStarted) {
        throw new UnsupportedOperationException(
            "You must append a description to the javadoc before.");
      }
      // Params, return and throws share one flag, so only the first of them gets a preceding blank
      // line.
      if (!this.hasParamReturnThrow) {
        this.hasParamReturnThrow = true;
        this.emptyJavadocLine();
      }
      this.appendJavadocNewLine(PARAM_ANNOTATION, lines[0]);
      for (int i = 1; i < lines.length; i++) {
        // Continuation lines are padded by the tag length, e.g. 7 spaces for "@param ", so they
        // line up after the tag.
        this.appendJavadocNewLine(" ".repeat(PARAM_ANNOTATION.length()), lines[i]);
      }

      return this;
    }

    public ACompiler<CompilerT>.JavadocBuilder withReturn(final String... maybeEmptyLines) {
      final String[] lines = ACompiler.this.removeEmptyStrings(maybeEmptyLines);
      if (lines.length == 0) {
        return this;
      }
      if (!this.hasStarted) {
        throw new UnsupportedOperationException(
            "You must append a description to the javadoc before.");
      }
      if (!this.hasParamReturnThrow) {
        this.hasParamReturnThrow = true;
        this.emptyJavadocLine();
      }
      this.appendJavadocNewLine(RETURN_ANNOTATION, lines[0]);
      for (int i = 1; i < lines.length; i++) {
        this.appendJavadocNewLine(" ".repeat(RETURN_ANNOTATION.length()), lines[i]);
      }

      return this;
    }

    public ACompiler<CompilerT>.JavadocBuilder withThrow(final String... maybeEmptyLines) {
      final String[] lines = ACompiler.this.removeEmptyStrings(maybeEmptyLines);
      if (lines.length == 0) {
        return this;
      }
      if (!this.hasStarted) {
        throw new UnsupportedOperationException(
            "You must append a description to the javadoc before.");
      }
      if (!this.hasParamReturnThrow) {
        this.hasParamReturnThrow = true;
        this.emptyJavadocLine();
      }
      this.appendJavadocNewLine(THROW_ANNOTATION, lines[0]);
      for (int i = 1; i < lines.length; i++) {
        this.appendJavadocNewLine(" ".repeat(THROW_ANNOTATION.length()), lines[i]);
      }

      return this;
    }

    public ACompiler<CompilerT>.JavadocBuilder withSee(final String... maybeEmptyLines) {
      final String[] lines = ACompiler.this.removeEmptyStrings(maybeEmptyLines);
      if (lines.length == 0) {
        return this;
      }
      if (!this.hasStarted) {
        throw new UnsupportedOperationException(
            "You must append a description to the javadoc before.");
      }
      // The see block keeps its own flag, so it is separated by a blank line from any param,
      // return or throws block.
      if (!this.hasSee) {
        this.hasSee = true;
        this.emptyJavadocLine();
      }
      this.appendJavadocNewLine(SEE_ANNOTATION, lines[0]);
      for (int i = 1; i < lines.length; i++) {
        this.appendJavadocNewLine(" ".repeat(SEE_ANNOTATION.length()), lines[i]);
      }

      return this;
    }

    /**
     * Build the javadoc.
     *
     * <pre>{@code
     *  // At least one description is necessary.
     *  builder.startBuildingJavadoc()
     *  		.withDescription("description", "other description")
     *  		.withParagraph("this is a paragraph", "this is another line")
     *  		.withParam("int param", "a parameter")
     *  		.withReturn("int", "the result")
     *  		.withThrow("{@link Exception}", "explanation")
     *  		.build();
     * }</pre>
     *
     * Written code :
     *
     * <pre>
     * 	/**
     *  description
     *  other description
     *  &lt;p&gt;
     *  this is a paragraph
     *  this is another line
     *
     *  param int param a parameter
     *  return int the result
     *  throws {@link Exception} explanation
     *  *&#47
     *  }
     *  </pre>
     *
     * @return the enclosing compiler
     */
    public CompilerT build() {
      // canBuild is set only by a non-empty description, so author, param and the rest alone
      // cannot be built.
      if (!this.canBuild) {
        throw new UnsupportedOperationException("You cannot build a javadoc without description.");
      } else if (this.hasBeenBuilt) {
        throw new UnsupportedOperationException("You cannot build a javadoc more than one time.");
      }
      this.hasBeenBuilt = true;

      return this.closeJavadoc().buildAndAppendToParentBuilder();
    }

    /**
     * Build the javadoc which is only one line long. This method requires that no description was
     * passed. The description argument should be written as same as it should be written within a
     * javadoc.
     *
     * <pre>{@code
     * builder.startBuildingJavadoc().buildOnOneLine("{@inheritDoc}");
     * }</pre>
     *
     * Written code :
     *
     * <pre>{@code
     * /** {@inheritDoc} *}/
     * }</pre>
     *
     * @param description the description to write between {@code /**} and {@code *}{@code /}
     * @return the enclosing compiler
     */
    public CompilerT buildOnOneLine(final String description) {
      if (this.hasBeenBuilt) {
        throw new UnsupportedOperationException("You cannot build a javadoc more than one time.");
      } else if (this.hasStarted) {
        throw new UnsupportedOperationException(
            "You cannot build a one line javadoc because you already appended a description to the javadoc.");
      }
      this.hasBeenBuilt = true;

      return this.append(" ", description, " */").buildAndAppendToParentBuilder();
    }

    private ACompiler<CompilerT>.JavadocBuilder startJavadoc() {
      return this.appendIndentation().append("/**");
    }

    private ACompiler<CompilerT>.JavadocBuilder startJavadocNewLine() {
      // Each line is " *" plus a space, so content lines read " * text" at the current
      // indentation.
      return this.emptyJavadocLine().append(" ");
    }

    private ACompiler<CompilerT>.JavadocBuilder appendJavadocNewLine(final Object obj) {
      return this.startJavadocNewLine().append(obj);
    }

    private ACompiler<CompilerT>.JavadocBuilder appendJavadocNewLine(final Object... objs) {
      if (objs.length == 0) {
        return this.emptyJavadocLine();
      }
      this.startJavadocNewLine();
      for (final Object obj : objs) {
        this.append(obj);
      }
      return this.getThis();
    }

    private ACompiler<CompilerT>.JavadocBuilder emptyJavadocLine() {
      return this.appendNewLine(" *");
    }

    private ACompiler<CompilerT>.JavadocBuilder closeJavadoc() {
      return this.emptyJavadocLine().append("/");
    }

    private CompilerT buildAndAppendToParentBuilder() {
      // A line break is added to the compiler first, because the Javadoc text begins with
      // indentation and not with a newline.
      return ACompiler.this.endLine().append(this.buildString());
    }
  }

  /**
   * Starts an if block.
   *
   * <pre>
   * 	if (condition) {
   * </pre>
   */
  protected CompilerT startIfBlock(final String condition) {
    return this.startBlock("if", condition);
  }

  protected CompilerT startElseIfBlock(final String condition) {
    // Outdents first so the closing brace of the previous branch lines up with its "if".
    return this.outdent().appendNewLine("} else if (", condition, ") {").indent();
  }

  protected CompilerT startElseBlock() {
    return this.outdent().appendNewLine("} else {").indent();
  }

  protected CompilerT startForBlock(final String statement) {
    return this.startBlock("for", statement);
  }

  protected CompilerT startWhileBlock(final String condition) {
    return this.startBlock("while", condition);
  }

  protected CompilerT startBlock(final String type, final String declaration) {
    // An empty type gives a bare scope block, and the declaration is ignored.
    if (type.isEmpty()) {
      return this.appendNewLine("{").indent();
    } else {
      return this.appendNewLine(type, " (", declaration, ") {").indent();
    }
  }

  protected CompilerT endBlock() {
    return this.outdent().appendNewLine("}");
  }

  protected CompilerT startTryBlock() {
    return this.appendNewLine("try {").indent();
  }

  protected CompilerT startCatchBlock(final String... exceptions) {
    return this
        .outdent()
        .appendNewLine("} catch (", ArrayUtil.join(" | ", exceptions), " e) {")
        .indent();
  }

  protected CompilerT startFinallyBlock() {
    return this.outdent().appendNewLine("} finally {").indent();
  }

  /**
   * Converts a content class to the name of a primitive type.
   *
   * <pre>{@code
   * "Integer" => "int"
   * "DoubleOrFoo" => "double"
   * }</pre>
   *
   * @param className the content class
   * @return the name of the primitive type
   */
  protected static String getPrimitiveName(final String className) {
    // Matching is by substring, so "DoubleOrFoo" gives "double". Integer and Object need special
    // cases because lowercasing gives neither "int" nor "object".
    final String contentClass = ACompiler.getContentClass(className);
    if ("Integer".equals(contentClass)) {
      return "int";
    } else if ("Object".equals(contentClass)) {
      return "Object";
    } else {
      return contentClass.toLowerCase();
    }
  }

  /** Converts a name of a non-primitive type to the content class. */
  protected static String getContentClass(final String className) {
    // The order matters for names holding several type words. "Double" wins over "Int", and "Int"
    // is tried before "Object".
    if (className.contains("Double")) {
      return "Double";
    } else if (className.contains("Float")) {
      return "Float";
    } else if (className.contains("Long")) {
      return "Long";
    } else if (className.contains("Int")) {
      return "Integer";
    } else if (className.contains("Object")) {
      return "Object";
    } else {
      throw new IllegalArgumentException("Unknown content class: " + className);
    }
  }

  protected static int getContentOrder(final String className) {
    final String content = ACompiler.getContentClass(className);
    // 64-bit types give 3 and 32-bit types give 2. Object has no order and throws.
    if (content.equals("Double") || content.equals("Long")) {
      return 3;
    } else if (content.equals("Float") || content.equals("Integer")) {
      return 2;
    } else {
      throw new IllegalArgumentException(
          "This class doesn't have a content order: " + className);
    }
  }

  protected static boolean isDouble(final String className) {
    return getContentClass(className).equals("Double");
  }

  protected static boolean isFloat(final String className) {
    return getContentClass(className).equals("Float");
  }

  protected static boolean isLong(final String className) {
    return getContentClass(className).equals("Long");
  }

  protected static boolean isInt(final String className) {
    return getContentClass(className).equals("Integer");
  }
}
