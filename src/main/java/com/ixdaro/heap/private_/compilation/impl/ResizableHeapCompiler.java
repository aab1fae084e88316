/*
 * Generates Java source for array-backed binary heaps of primitive values, one class for each
 * pairing of numeric type and min/max ordering. main builds a macro map for each of four boxed
 * types and runs the compiler twice per map, with max true and then false, so the $type$ and
 * $primitiveType$ placeholders in the emitted text are filled per run. The overridden ACompiler
 * hooks supply imports, class javadoc, declaration, fields and methods, and generateMethods fixes
 * the order in which method text is emitted. Every emitted ordering decision goes through the
 * generated heapCondition, so the max flag changes only that comparison, the javadoc wording and
 * the class name.
 */
package com.ixdaro.heap.private_.compilation.impl;

import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.compiler.impl.ACompiler;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.NoSuchElementException;

/** Compiler for a resizable min or max heap, storing primitives. */
public class ResizableHeapCompiler extends ACompiler<ResizableHeapCompiler> {

  /** Whether this is a max heap or a min heap. */
  protected final boolean max;

  /**
   * The boxed types to generate for; main emits a max and a min heap for each, giving eight
   * classes. Their simple names fill the type macro, so $type$.compare in the emitted indexOf
   * becomes, for example, Double.compare.
   */
  protected static final Class<? extends Number>[] classes = ArrayUtil.genericArray(new Class[] {Double.class, Float.class, Long.class, Integer.class});

  /**
   * Output goes under composer/chunks/main resolved against the current working directory, so
   * running from another directory writes to a different tree.
   */
  public static void main(final String[] args) throws IOException {
    final Path basePath = Path.of("").toAbsolutePath().resolve(Path.of("composer", "chunks", "main"));
    for (final Class<? extends Number> type : classes) {
      // type holds the boxed simple name, for example Integer, and primitiveType the name returned
      // by getPrimitiveName. The nextX generators compare the type macro against these boxed
      // names.
      final Map<String, String> macros = Map.of(
          "type", type.getSimpleName(),
          "primitiveType", getPrimitiveName(type.getSimpleName())
      );
      // Same macros for both orderings; only the max flag differs between the two runs.
      new ResizableHeapCompiler(macros, true).writeBindingToFile(basePath);
      new ResizableHeapCompiler(macros, false).writeBindingToFile(basePath);
    }
  }

  @Override
  protected void appendClassesToImport() {
    // Covers the types the emitted bodies reference: Arrays for copyOf and toString, and
    // NoSuchElementException for the drain methods.
    appendClassToImport(
            IPrimitiveIterator.class,
            ITransientVector.class,
            Arrays.class,
            NoSuchElementException.class,
            Serializable.class);

    // Named by string rather than by class literal. The generated getUnderlyingArray calls
    // ArrayVectorUtils, so this import must stay as long as that method is emitted.
    appendClassToImport("com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils");
  }

  @Override
  protected void generateClassJavadoc() {
    // The max flag only swaps wording here; $primitiveType$ is left in the text for macro
    // substitution.
    startBuildingJavadoc()
            .withDescription((max ? "A max heap" : "A min heap") + " with the ability to store primitive $primitiveType$s. " + (max ? "A max heap" : "A min heap") + " is a tree-based data-structure",
                    "where each of the parent nodes is " + (max ? "bigger" : "smaller") + " than its children.")
            .withParagraph("The underlying data is stored inside an array of the same size as the heap.",
                    "It can be retrieved without cloning.")
            .withParagraph("This heap automatically doubles its size when full.")
            .withAuthor()
            .build();
  }

  @Override
  protected void generateClassDeclaration() {
    // The emitted hasNext, nextDouble, nextFloat, nextInt, nextLong and getUnderlyingArray methods
    // are declared as overrides, which relies on the interfaces named here.
    appendClassDeclaration(
            false,
            null,
            "IPrimitiveIterator",
            "Serializable");
  }

  @Override
  protected void generateAttributes() {
    startBuildingJavadoc()
            .withDescription("Serialization.")
            .build();
    appendNewLine("private static final long serialVersionUID = 6_03_00L;")
            .emptyLine();
    startBuildingJavadoc()
            .withDescription("The two children of {@code queue[n]} are {@code queue[2*n+1]} and {@code queue[2*(n+1)]}. For",
                    "each node {@code n} in the heap and each descendant {@code d} of {@code n}, {@code n " + (max ? "<" : ">") + "= d}.",
                    "The element with the " + (max ? "lowest" : "highest") + " value is in {@code queue[0]}, assuming the queue is not empty.")
            .build();
    // This array is the only storage. Slots at index size and beyond hold leftover or default
    // values, which toArray, toString and indexOf ignore but getRawValue and getUnderlyingArray
    // still expose.
    appendNewLine("protected $primitiveType$[] queue;")
            .emptyLine();
    startBuildingJavadoc()
            .buildOnOneLine("The number of elements in the priority queue.");
    // Count of live elements. Every emitted method treats queue[0..size-1] as the heap.
    appendNewLine("protected int size = 0;")
            .emptyLine();
  }

  @Override
  protected void generateMethods() {
    // Emission order here becomes member order in the generated source. Each append method must
    // balance its blocks with endBlock and closeBody so the next one starts at class level.
    appendConstructors();
    appendEnsureCapacityMethod();
    appendHeapConditionMethod();
    appendGetArrayMethod();
    appendGetRawValueMethod();
    appendAddMethod();
    appendPollMethod();
    appendPeekMethod();
    appendRemoveMethod();
    appendNextDoubleMethod();
    appendNextFloatMethod();
    appendNextIntMethod();
    appendNextLongMethod();
    appendGetUnderlyingArrayMethod();
    appendHasNextMethod();
    appendSizeMethod();
    appendToStringMethod();
    appendIndexOfMethod();
  }

  private void appendEnsureCapacityMethod() {
    startBuildingJavadoc()
            .withDescription("Ensures that this heap can hold the given minimum number of elements, resizing it if needed.")
            .build();
    // Growth takes the larger of the requested minimum and double the current size, so adding to a
    // full heap of 8 asks for 9 and gets 16. A heap built with capacity 0 still grows, because the
    // minimum of 1 beats 0 * 2.
    appendMethodDeclaration(
            true,
            "void",
            "ensureCapacity",
            "final int minimumCapacity")
            .startIfBlock("this.queue.length < minimumCapacity")
            .appendNewLine("this.queue = Arrays.copyOf(queue, Math.max(minimumCapacity, this.size * 2));")
            .endBlock()
            .closeBody();
  }

  private void appendHeapConditionMethod() {
    startBuildingJavadoc()
            .withDescription("The condition a node and its child must uphold.",
                    "In this case, the parent must be " + (max ? "greater" : "smaller") + " than its child.")
            .build();
    // Both comparisons are non-strict, so equal values satisfy the condition. add therefore stops
    // bubbling at an equal parent, and poll keeps last above an equal child instead of moving it
    // down.
    appendMethodDeclaration(
            false,
            "boolean",
            "heapCondition",
            "final $primitiveType$ parent",
            "final $primitiveType$ child")
            .appendNewLine("return ", max ? "parent >= child" : "parent <= child", ";")
            .closeBody();
  }

  protected void appendConstructors() {
    startBuildingJavadoc()
        .withDescription("Constructs a heap with the specified initial maximum capacity.")
        .withParam("capacity the initial maximum capacity of the heap")
        .build();
    // The capacity becomes the initial array length directly; ensureCapacity grows the array
    // later.
    appendConstructorDeclaration("final int capacity")
        .appendNewLine("this.queue = new $primitiveType$[capacity];")
        .closeBody();

    startBuildingJavadoc()
        .withDescription("Default constructor.")
            .build();
    // Delegates to the capacity constructor with room for 8 elements.
    appendConstructorDeclaration()
        .appendNewLine("this(8);")
        .closeBody();

    startBuildingJavadoc()
        .withDescription("Cloning constructor.")
        .withParam("toClone the heap to be cloned")
        .build();
    // Copies only the live prefix, so the clone's array length equals its size and its first add
    // goes through ensureCapacity's growth. toClone.queue can be read directly because the
    // parameter type is the generated class itself.
    appendConstructorDeclaration(getClassName() + " toClone")
        .appendNewLine("this.queue = Arrays.copyOf(toClone.queue, toClone.size());")
        .appendNewLine("this.size = toClone.size();")
        .closeBody();
  }

  protected void appendGetArrayMethod() {
    startBuildingJavadoc()
        .withDescription("Creates and returns a copy of this heap's backing array, trimmed to contain only the elements that are actually present in the heap.")
        .withReturn("the trimmed copy of the underlying array")
        .build();
    // The copy keeps heap layout, not sorted order.
    appendMethodDeclaration(true, "$primitiveType$[]", "toArray")
        .appendNewLine("return Arrays.copyOf(this.queue, this.size);")
        .closeBody();
  }

  protected void appendGetRawValueMethod() {
    startBuildingJavadoc()
        .withDescription("Directly accesses this heap's backing array. This method can be used to efficiently iterate in unspecified order over the heap's elements.")
        .withParam("index the index at which to read the underlying array")
        .withReturn("the value of the underlying array at the provided index")
        .build();
    // There is no check against size: indexes from size up to queue.length return leftover values,
    // and larger ones make the array access throw.
    appendMethodDeclaration(true, "$primitiveType$", "getRawValue", "int index")
        .appendNewLine("return this.queue[index];")
        .closeBody();
  }

  protected void appendAddMethod() {
    startBuildingJavadoc()
        .withDescription("Adds a new $primitiveType$ into the heap.")
        .withParagraph("Duplicated values are supported.")
        .withParam("value the new $primitiveType$ to add")
        .build();
    // Sift-up without swaps: the new value is held aside while each parent that fails
    // heapCondition against it moves down into the hole, and the value is written once at its
    // final slot. In a min heap [1,3,2], adding 0 starts at pos 3, moves 3 into slot 3 and 1 into
    // slot 1, then stores 0 at slot 0, giving [0,1,2,3].
    appendMethodDeclaration(true, "void", "add", "final $primitiveType$ value")
        .appendNewLine("ensureCapacity(this.size + 1);")
        .appendNewLine("int pos = this.size;")
        .appendNewLine("// Bubble up")
        .startWhileBlock("pos > 0")
        .appendNewLine("final int parent = (pos - 1) >>> 1;")
        .appendNewLine("final $primitiveType$ p = queue[parent];")
        .startIfBlock("heapCondition(p, value)")
        .appendNewLine("break;")
        .endBlock()
        .appendNewLine("// Swap with the parent")
        .appendNewLine("queue[pos] = p;")
        .appendNewLine("pos = parent;")
        .endBlock()
        .appendNewLine("queue[pos] = value;")
        .appendNewLine("++this.size;")
        .closeBody();
  }

  protected void appendPollMethod() {
    startBuildingJavadoc()
        .withDescription("Retrieves and removes the " + (max ? "biggest" : "smallest") + " element of the heap.")
        .withReturn("the " + (max ? "biggest" : "smallest") + " element of the heap")
        .build();
    // Takes out the last live element and sifts it down from slot 0, moving the preferred child
    // into the hole at each step. parentOfLast (the new size halved) limits the loop to slots
    // whose left child lies inside the shrunk heap, so the old last slot is never picked. Min heap
    // [0,1,2,3]: size becomes 3, last is 3, child 1 beats 2 and is promoted, the loop ends at slot
    // 1 and 3 lands there, giving [1,3,2]. With one element the size != 0 guard skips the sift.
    appendMethodDeclaration(true, "$primitiveType$", "poll")
        .appendNewLine("final int size = --this.size;")
        .appendNewLine("final $primitiveType$ result = queue[0];")
        .appendNewLine("final $primitiveType$ last = queue[size];")
        .startIfBlock("size != 0")
        .appendNewLine("int idx = 0;")
        .appendNewLine("final int parentOfLast = size >>> 1;")
        .appendNewLine("// While not a leaf")
        .startWhileBlock("idx < parentOfLast")
        .appendNewLine("// Pick the child to promote as new parent")
        .appendNewLine("int toPromoteChild = (idx << 1) + 1;")
        .appendNewLine("$primitiveType$ c = queue[toPromoteChild];")
        .appendNewLine("final int right = toPromoteChild + 1;")
        .appendNewLine("// If the right element is smaller, it's the one we should promote")
        .startIfBlock("right < size && heapCondition(queue[right], c)")
        .appendNewLine("toPromoteChild = right;")
        .appendNewLine("c = queue[right];")
        .endBlock()
        .startIfBlock("heapCondition(last, c)")
        .appendNewLine("break;")
        .endBlock()
        .appendNewLine("// Promote the child")
        .appendNewLine("queue[idx] = c;")
        .appendNewLine("idx = toPromoteChild;")
        .endBlock()
        .appendNewLine("queue[idx] = last;")
        .endBlock()
        .appendNewLine("return result;")
        .closeBody();
  }

  protected void appendPeekMethod() {
    startBuildingJavadoc()
        .withDescription("Gets the " + (max ? "biggest" : "smallest") + " element of the heap.")
        .withReturn("the " + (max ? "biggest" : "smallest") + " element of the heap")
        .build();
    // Reads slot 0 without consulting size.
    appendMethodDeclaration(true, "$primitiveType$", "peek")
        .appendNewLine("return queue[0];")
        .closeBody();
  }

  private void appendRemoveMethod() {
    startBuildingJavadoc()
        .withDescription("Removes a single instance of an arbitrary element from the heap.")
        .withParagraph("Caution: as a non-standard operation, its performance is poor (linear).")
        .withParam("element the element to remove from the heap")
        .withReturn("{@code true} if the element was found and removed, {@code false} if it is not present in the heap")
        .build();
    // The hole at index is refilled with the last live element, which sifts down if it satisfies
    // heapCondition under the hole's parent and sifts up otherwise. index == 0 is tested first
    // because (0 - 1) >>> 1 is Integer.MAX_VALUE and would be out of bounds. Push-down follows the
    // child heapCondition prefers, which is the left one when the two are equal or there is no
    // right child. If the removed element was the last one, index equals the new size and the
    // final write lands in a dead slot.
    appendMethodDeclaration(true, "boolean", "remove", "final $primitiveType$ element")
        .appendNewLine("int index = indexOf(element);")
        .startIfBlock("index == -1")
        .appendNewLine("return false; // Element not present")
        .startElseBlock()
        .appendNewLine("final $primitiveType$ valueToMove = queue[size - 1];")
        .appendNewLine("--size;")
        .appendNewLine("int parent = (index - 1) >>> 1;")
        .startIfBlock("index == 0 || heapCondition(queue[parent], valueToMove)")
        .appendNewLine("// Push down")
        .startWhileBlock("true")
        .appendNewLine("final int leftChild = (index << 1) + 1;")
        .appendNewLine("final int rightChild = leftChild + 1;")
        .startIfBlock("leftChild >= size")
        .appendNewLine("break;")
        .endBlock()
        .startIfBlock("rightChild >= size || heapCondition(queue[leftChild], queue[rightChild])")
        .startIfBlock("!heapCondition(valueToMove, queue[leftChild])")
        .appendNewLine("queue[index] = queue[leftChild];")
        .appendNewLine("index = leftChild;")
        .startElseBlock()
        .appendNewLine("break;")
        .endBlock()
        .startElseBlock()
        .startIfBlock("rightChild < size && !heapCondition(valueToMove, queue[rightChild])")
        .appendNewLine("queue[index] = queue[rightChild];")
        .appendNewLine("index = rightChild;")
        .startElseBlock()
        .appendNewLine("break;")
        .endBlock()
        .endBlock()
        .endBlock()
        .appendNewLine("queue[index] = valueToMove;")
        .startElseBlock()
        .appendNewLine("// Bubble up")
        .startWhileBlock("index > 0")
        .appendNewLine("parent = (index - 1) >>> 1;")
        .startIfBlock("heapCondition(queue[parent], valueToMove)")
        .appendNewLine("break;")
        .endBlock()
        .appendNewLine("queue[index] = queue[parent];")
        .appendNewLine("index = parent;")
        .endBlock()
        .appendNewLine("queue[index] = valueToMove;")
        .endBlock()
        .endBlock()
        .appendNewLine("return true;")
        .closeBody();
  }

  private void appendIndexOfMethod() {
    startBuildingJavadoc()
        .withDescription("Returns the index of the first occurrence of the specified element in the array representation of this heap, or -1 if this heap does not contain the element.")
        .withParagraph("More formally, returns the lowest index {@code i} such that" +
            "{@code element == queue[i] && i < heap.size()}, or -1 if there is no such index.")
        .withParagraph("@apiNote This method is defined using the {@code compare()} operator, to be able to treat floating point special values properly.")
        .withParam("element the element to search for")
        .withReturn("the index of the first occurrence of the specified element in this heap, or -1 if this heap does not contain the element")
        .build();
    // Linear scan over live slots only. For Double and Float, the boxed compare treats NaN as
    // equal to NaN and 0.0 as different from -0.0, unlike ==; for Long and Integer it behaves like
    // ==.
    appendMethodDeclaration(false, "int", "indexOf", "final $primitiveType$ element")
        .startForBlock("int i = 0; i < this.size; i++")
        .startIfBlock("$type$.compare(this.queue[i],element) == 0")
        .appendNewLine("return i;")
        .endBlock()
        .endBlock()
        .appendNewLine("return -1;")
        .closeBody();
  }

  protected void appendNextDoubleMethod() {
    // Iteration drains the heap in priority order: each call polls, then writes the polled value
    // into the slot that poll just freed (old size minus 1). After a full pass the array holds the
    // elements in reverse poll order; a min heap [1,3,2] ends as [3,2,1]. The type macro set in
    // main selects which body is emitted.
    appendOverriddenMethodDeclaration(true, "double", "nextDouble");
    if(getMacro("type").equals("Double")) {
      startIfBlock("size > 0")
          .appendNewLine("final int position = size - 1;")
          .appendNewLine("final double value = poll();")
          .appendNewLine("queue[position] = value;")
          .appendNewLine("return value;")
          .startElseBlock()
          .appendNewLine("throw new NoSuchElementException(\"Cannot access next double in the vector.\");")
          .endBlock();
    }else if(getMacro("type").equals("Float")){
      // The float result widens to double in the return.
      appendNewLine("return nextFloat();");
    } else {
      appendNewLine("throw new UnsupportedOperationException(")
          .appendNewLineWithAdditionalIndentation(2, "\"This method is not implemented for this class \" + getClass().getName());");
    }
    closeBody();
  }

  protected void appendNextFloatMethod() {
    appendOverriddenMethodDeclaration(true, "float", "nextFloat");
    // Same drain-and-store scheme as nextDouble, emitted only for Float heaps; every other type
    // gets a throwing body.
    if(getMacro("type").equals("Float")) {
      startIfBlock("size > 0")
          .appendNewLine("final int position = size - 1;")
          .appendNewLine("final float value = poll();")
          .appendNewLine("queue[position] = value;")
          .appendNewLine("return value;")
          .startElseBlock()
          .appendNewLine("throw new NoSuchElementException(\"Cannot access next float in the vector.\");")
          .endBlock();
    }else{
      appendNewLine("throw new UnsupportedOperationException(")
          .appendNewLineWithAdditionalIndentation(2, "\"This method is not implemented for this class \" + getClass().getName());");
    }
    closeBody();
  }

  protected void appendNextIntMethod() {
    appendOverriddenMethodDeclaration(true, "int", "nextInt");
    // Same drain-and-store scheme, emitted only for Integer heaps.
    if(getMacro("type").equals("Integer")) {
      startIfBlock("size > 0")
          .appendNewLine("final int position = size - 1;")
          .appendNewLine("final int value = poll();")
          .appendNewLine("queue[position] = value;")
          .appendNewLine("return value;")
          .startElseBlock()
          .appendNewLine("throw new NoSuchElementException(\"Cannot access next int in the vector.\");")
          .endBlock();
    }else{
      appendNewLine("throw new UnsupportedOperationException(")
          .appendNewLineWithAdditionalIndentation(2, "\"This method is not implemented for this class \" + getClass().getName());");
    }
    closeBody();
  }

  protected void appendNextLongMethod() {
    appendOverriddenMethodDeclaration(true, "long", "nextLong");
    // Long heaps drain directly, Integer heaps return nextInt widened to long, and Double and
    // Float heaps throw.
    if(getMacro("type").equals("Long")) {
      startIfBlock("size > 0")
          .appendNewLine("final int position = size - 1;")
          .appendNewLine("final long value = poll();")
          .appendNewLine("queue[position] = value;")
          .appendNewLine("return value;")
          .startElseBlock()
          .appendNewLine("throw new NoSuchElementException(\"Cannot access next long in the vector.\");")
          .endBlock();
    }else if(getMacro("type").equals("Integer")){
      appendNewLine("return nextInt();");
    }else{
      appendNewLine("throw new UnsupportedOperationException(")
          .appendNewLineWithAdditionalIndentation(2, "\"This method is not implemented for this class \" + getClass().getName());");
    }
    closeBody();
  }

  protected void appendGetUnderlyingArrayMethod() {
    // Passes the whole array, including slots past size, rather than a trimmed copy; after a full
    // iteration those slots hold the drained elements.
    appendOverriddenMethodDeclaration(true, "ITransientVector", "getUnderlyingArray")
        .appendNewLine("return ArrayVectorUtils.$primitiveType$Vector(queue);")
        .closeBody();
  }

  protected void appendHasNextMethod() {
    // True while live elements remain. Once it is false, the nextX method that matches the heap's
    // type throws NoSuchElementException.
    appendOverriddenMethodDeclaration(true, "boolean", "hasNext")
        .appendNewLine("return size != 0;")
        .closeBody();
  }

  protected void appendSizeMethod() {
    startBuildingJavadoc()
        .withDescription("Gets the current size of the heap.")
        .withReturn("the current size of the heap")
        .build();
    appendMethodDeclaration(true, "int","size")
        .appendNewLine("return this.size;")
        .closeBody();
  }

  protected void appendToStringMethod(){
    // Prints the live elements in array order, which is heap layout rather than sorted order.
    appendOverriddenMethodDeclaration(true, "String", "toString")
            .appendNewLine("return Arrays.toString(Arrays.copyOf(queue, size));")
            .closeBody();
  }

  @Override
  protected String getClassName() {
    // $type$ is left for macro substitution, so the name differs per boxed type and ordering. The
    // cloning constructor uses this name as its parameter type.
    return "Resizable" + (max ? "Max" : "Min") + "Heap$type$";
  }

  protected ResizableHeapCompiler(final Map<String, String> macros, final boolean max) {
    // Package segments for the generated class. max is stored for the generate hooks and the class
    // name, which all read it.
    super(macros, "com", "ixdaro", "tech", "chunks", "internal", "heap", "impl");
    this.max = max;
  }
}
