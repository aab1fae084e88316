/*
 * Generates Java source for fixed-capacity binary heaps of primitive numbers, one class per
 * element type, ordering direction, and choice of whether a parallel int array of indices moves
 * with the values. main builds one compiler per combination and writes each with
 * writeBindingToFile; the overridden hooks supply the class name, imports, Javadoc, declaration,
 * fields and methods. Each append method emits source lines that keep $type$ and $primitiveType$
 * as placeholders, and the max and withIndices fields pick which variant of every line is written.
 * In the max variant the root sits at queue[0] and the heap fills leftward slots first; the min
 * variant mirrors each logical position p to queue[length - 1 - p], so it fills the array from the
 * end.
 */
package com.ixdaro.heap.private_.compilation.impl;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.compiler.impl.ACompiler;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Compiler of heaps.
 *
 */
public class HeapCompiler extends ACompiler<HeapCompiler> {

	/**
	 * Whether the heap is a max heap or a min heap.
	 */
	protected final boolean max;

	/**
	 * Whether the heap is associated to an array of indices or not.
	 */
	protected final boolean withIndices;

	/**
	 * Element types to generate for; their simple names become the $type$ macro and are compared
	 * against "Double", "Float", "Long" and "Integer" by the nextX generators below.
	 */
	@SuppressWarnings("unchecked")
	protected static final Class<? extends Number>[] classes = ArrayUtil.genericArray(new Class[] {
			Double.class,
			Float.class,
			Long.class,
			Integer.class
	});

	/**
	 * Compiles the classes of the heaps with the current parameters.
	 *
	 * @param args the arguments
	 * @throws IOException if an error occurs while creating the file
	 */
	public static void main(String[] args) throws IOException {
		// Output root is the working directory plus composer/chunks/main, so the result depends on
		// where the program is launched.
		final Path basePath = Path.of("").toAbsolutePath().resolve(Path.of("composer", "chunks", "main"));
		for (final Class<? extends Number> type : classes) {
			final Map<String, String> macros = Map.of(
					"type",
					type.getSimpleName(),
					"primitiveType",
					getPrimitiveName(type.getSimpleName()));
			// Four variants per type (max/min, with/without indices) give sixteen generated
			// classes for the four types.
			new HeapCompiler(macros, true, true).writeBindingToFile(basePath);
			new HeapCompiler(macros, false, true).writeBindingToFile(basePath);
			new HeapCompiler(macros, true, false).writeBindingToFile(basePath);
			new HeapCompiler(macros, false, false).writeBindingToFile(basePath);
		}
	}

	/**
	 * Creates a compiler with the given macros and parameters.
	 *
	 * @param macros indicates how to replace each macro by a {@link String}
	 * @param max indicates whether the compiled heap should be a max heap or not
	 * @param withIndices indicates whether the compiled heap should be associated to a dedicated
	 *                    queue of indices of values or not
	 */
	public HeapCompiler(final Map<String, String> macros,
			final boolean max,
			final boolean withIndices) {
		// The string segments form com.ixdaro.tech.chunks.internal.heap.impl, handed to ACompiler
		// together with the macros.
		super(macros, "com", "ixdaro", "tech", "chunks", "internal", "heap", "impl");
		this.max = max;
		this.withIndices = withIndices;
	}

	@Override
	protected String getClassName() {
		// For example, max with indices yields "MaxHeap$type$WithIndices", and min without indices
		// yields "MinHeap$type$", with $type$ still a placeholder here.
		return (max ? "Max" : "Min") + "Heap$type$" + (withIndices ? "WithIndices" : "");
	}

	@Override
	protected void appendClassesToImport() {
		// Only types used by the emitted bodies are imported: ArrayVectorUtils and
		// ITransientVector for getUnderlyingArray, Arrays for toString, and NoSuchElementException
		// for the nextX methods.
		appendClassToImport(
				ArrayVectorUtils.class,
				ITransientVector.class,
				IPrimitiveIterator.class,
				Arrays.class,
				NoSuchElementException.class
		);
	}

	@Override
	protected void generateClassJavadoc() {
		startBuildingJavadoc()
				.withDescription("A heap with the ability to store primitive $primitiveType$s. A heap is a tree-based data-structure",
						"where each of the parent nodes is bigger (max heap) or tinier (min heap) than its parents.")
				.withParagraph("The underlying data is stored inside an array of the same size as the heap.",
						"It can be retrieved without cloning.")
				.withAuthor()
				.build();
	}

	@Override
	protected void generateClassDeclaration() {
		// The emitted nextDouble, nextFloat, nextInt, nextLong, hasNext and getUnderlyingArray are
		// declared as overrides, matching this IPrimitiveIterator declaration.
		appendClassDeclaration(false, null, "IPrimitiveIterator");
	}

	@Override
	protected void generateAttributes() {
		startBuildingJavadoc()
				.withDescription("The two children of {@code queue[n]} are {@code queue[2*n+1]} and {@code queue[2*(n+1)]}. For",
						"each node {@code n} in the heap and each descendant {@code d} of {@code n}, {@code n "
								+ (max ? "<" : ">") + "= d}.",
						"The element with the "
								+ (max ? "lowest" : "highest")
								+ " value is in {@code queue[0]}, assuming the queue is not empty.")
				.build();
		// Values live in logical heap order; in the min variant logical slot p is stored at
		// queue[queue.length - 1 - p].
		appendNewLine("protected final $primitiveType$[] queue;")
				.emptyLine();
		if (withIndices) {
			startBuildingJavadoc()
					.withDescription("A secondary array mapped to {@link #queue} i.e the i<sup>th</sup> element of {@link #queue}",
							"correspond to the i<sup>th</sup> element of {@link #queueIndices}.")
					.build();
			// Written only for indexed variants; every move of a value in queue is repeated at the
			// same slot here, so a value and its index never separate.
			appendNewLine("protected final int[] queueIndices;")
					.emptyLine();
		}
		startBuildingJavadoc()
				.buildOnOneLine("The number of elements in the priority queue.");
		// Number of occupied logical slots; it also selects which physical slots are free, which
		// sort and the nextX methods rely on.
		appendNewLine("protected int size = 0;")
				.emptyLine();
	}

	/**
	 * The call order fixes the member order in the emitted source; sort and getArrayIndices are
	 * emitted only when withIndices is set.
	 */
	@Override
	protected void generateMethods() {
		appendConstructor();
		if (withIndices) {
			appendSortMethod();
			appendGetArrayIndicesMethod();
		}
		appendTryAddMethod();
		appendAddMethod();
		appendPollMethod();
		appendPeekMethod();
		if (withIndices) {
			appendPeekIndexMethod();
		}
		appendNextDoubleMethod();
		appendNextFloatMethod();
		appendNextIntMethod();
		appendNextLongMethod();
		appendGetUnderlyingArrayMethod();
		appendHasNextMethod();
		appendSizeMethod();
		appendToStringMethod();
	}

	protected void appendConstructor() {
		startBuildingJavadoc()
				.withDescription("Constructs a heap with a maximum capacity.")
				.withParam("capacity the maximum capacity of the heap")
				.build();
		// Both arrays are sized once to the capacity and never grown, so add must not be called
		// when size equals capacity.
		appendConstructorDeclaration("final int capacity")
				.appendNewLine("this.queue = new $primitiveType$[capacity];")
				.appendNewLineIf(withIndices, "this.queueIndices = new int[capacity];")
				.closeBody();
	}

	protected void appendGetArrayIndicesMethod() {
		startBuildingJavadoc()
				.withDescription("Retrieves the underlying array of indices.")
				.withParagraph("Calling this method only makes sense if the heap has reached max size.")
				.withReturn("the underlying array of indices")
				.build();
		// getArrayIndices runs sort first, so it consumes the heap: afterwards size is 0 and the
		// arrays hold sorted data rather than a heap.
		appendMethodDeclaration(true, "int[]", "getArrayIndices")
				.appendNewLine("sort();")
				.appendNewLine("return this.queueIndices;")
				.closeBody();
	}

	protected void appendTryAddMethod() {
		ACompiler<HeapCompiler>.JavadocBuilder javadoc = startBuildingJavadoc()
				.withDescription("Adds a new $primitiveType$ into the heap, if the heap is not full or its value is "
						+ (max ? "smaller than the largest one" : "bigger than the smallest one") + ".")
				.withParagraph(max ? "" : "Notice that elements are added from the end to the beginning of the underlying array.")
				.withParam("value the new $primitiveType$ to add");
		if (withIndices) {
			javadoc = javadoc
					.withParam("index an integer associated to the new {@code value} that follows its movement in the",
							"heap in a dedicated queue, if {@code i} is an integer between {@code 0} and",
							"{@link #size},",
							"<ul>",
							" <li>{@code value = }{@link #queue queue}{@code [i];}",
							" <li>{@code index = }{@link #queueIndices queueIndices}{@code [i];}",
							"</ul>",
							"it is typically used to store the index of the value coming from an array");
		}
		javadoc.build();
		// Bounded insert: when full, the root is evicted only if the new value beats it. For
		// example, a full max heap of capacity 3 holding 5, 3, 1 gets tryAdd(2): 2 < 5, so 5 is
		// polled and 2 added, leaving 3, 2, 1; max heaps therefore keep the smallest values seen
		// and min heaps the largest. An equal value is dropped.
		appendMethodDeclaration(true, "void", "tryAdd", "final $primitiveType$ value", withIndices ? "final int index" : "")
				.appendNewLine("final int currentSize = size();")
				.startIfBlock("currentSize < this.queue.length || value " + (max ? "<" : ">") + " peek()")
				.startIfBlock("currentSize == this.queue.length")
				.appendNewLine("poll();")
				.endBlock()
				.appendNewLine(withIndices ? "add(value, index);" : "add(value);")
				.endBlock()
				.closeBody();
	}

	protected void appendAddMethod() {
		ACompiler<HeapCompiler>.JavadocBuilder javadoc = startBuildingJavadoc()
				.withDescription("Adds a new $primitiveType$ into the heap.")
				.withParagraph(max ? "" : "Notice that elements are added from the end to the beginning of the underlying array.")
				.withParam("value the new $primitiveType$ to add");
		if (withIndices) {
			javadoc = javadoc
					.withParam("index an integer associated to the new {@code value} that follows its movement in the",
							"heap in a dedicated queue, if {@code i} is an integer between {@code 0} and",
							"{@link #size},",
							"<ul>",
							" <li>{@code value = }{@link #queue queue}{@code [i];}",
							" <li>{@code index = }{@link #queueIndices queueIndices}{@code [i];}",
							"</ul>",
							"it is typically used to store the index of the value coming from an array");
		}
		javadoc.build();
		// Sift-up without repeated swaps: parents are shifted down into the hole until the new
		// value fits, then it is written once. The parent of logical slot 4 is (4 - 1) >>> 1 = 1.
		// In the min variant with length 8, n = 7, so logical slot 0 is queue[7] and slot 3 is
		// queue[4]. The break uses <= or >=, so equal values stay below their parent.
		appendMethodDeclaration(false, "void", "add", "final $primitiveType$ value", withIndices ? "final int index" : "")
				.appendNewLineIf(!max, "final int n = queue.length - 1;")
				.appendNewLine("int pos = this.size;")
				.appendNewLine("// Bubble up")
				.startWhileBlock("pos > 0")
				.appendNewLine("final int parent = (pos - 1) >>> 1;")
				.appendNewLine("final $primitiveType$ p = queue[", max ? "parent" : "n - parent", "];")
				.appendNewLineIf(withIndices, "final int indexParent = queueIndices[", max ? "parent" : "n - parent", "];")
				.startIfBlock("value " + (max ? "<" : ">") + "= p")
				.appendNewLine("break;")
				.endBlock()
				.appendNewLine("// Swap with the parent")
				.appendNewLine("queue[", max ? "pos" : "n - pos", "] = p;")
				.appendNewLineIf(withIndices, "queueIndices[", max ? "pos" : "n - pos", "] = indexParent;")
				.appendNewLine("pos = parent;")
				.endBlock()
				.appendNewLine("queue[", max ? "pos" : "n - pos", "] = value;")
				.appendNewLineIf(withIndices, "queueIndices[", max ? "pos" : "n - pos", "] = index;")
				.appendNewLine("++this.size;")
				.closeBody();
	}

	protected void appendPollMethod() {
		startBuildingJavadoc()
				.withDescription("Retrieves and removes the " + (max ? "biggest" : "smallest") + " element of the heap.")
				.withReturn("the " + (max ? "biggest" : "smallest") + " element of the heap")
				.build();
		// Sift-down: the root is saved, the last logical element is taken out, and the larger
		// child (max) or smaller child (min) is promoted until the last element fits. Nodes below
		// currentSize >>> 1 have children; with currentSize 5 the loop runs for idx 0 and 1, whose
		// children are 1, 2 and 3, 4. The decrement comes first, so currentSize is both the new
		// size and the logical slot of the last element. Callers must ensure size > 0.
		appendMethodDeclaration(true, "$primitiveType$", "poll")
				.appendNewLineIf(!max, "final int n = queue.length - 1;")
				.appendNewLine("final int currentSize = --this.size;")
				.appendNewLine("final $primitiveType$ result = queue[", max ? "0" : "n", "];")
				.appendNewLine("final $primitiveType$ last = queue[", max ? "currentSize" : "n - currentSize", "];")
				.appendNewLineIf(withIndices, "final int lastIndex = queueIndices[", max ? "currentSize" : "n - currentSize", "];")
				.emptyLine()
				.startIfBlock("currentSize != 0")
				.appendNewLine("int idx = 0;")
				.appendNewLine("final int parentOfLast = currentSize >>> 1;")
				.appendNewLine("// While not a leaf")
				.startWhileBlock("idx < parentOfLast")
				.appendNewLine("// Pick the child to promote as new parent")
				.appendNewLine("int toPromoteChild = (idx << 1) + 1;")
				.appendNewLine("$primitiveType$ c = queue[", max ? "toPromoteChild" : "n - toPromoteChild", "];")
				.appendNewLineIf(withIndices, "int queueIndex = queueIndices[", max ? "toPromoteChild" : "n - toPromoteChild", "];")
				.appendNewLine("final int right = toPromoteChild + 1;")
				.appendNewLine("// If the right element is smaller, it's the one we should promote")
				.startIfBlock("right < currentSize && c " + (max ? "<" : ">") + " queue[" + (max ? "right]" : "n - right]"))
				.appendNewLine("toPromoteChild = right;")
				.appendNewLine("c = queue[" + (max ? "right" : "n - right") + "];")
				.appendNewLineIf(withIndices, "queueIndex = queueIndices[", max ? "right" : "n - right", "];")
				.endBlock()
				.startIfBlock("last " + (max ? ">" : "<") + "= c")
				.appendNewLine("break;")
				.endBlock()
				.appendNewLine("// Promote the child")
				.appendNewLine("queue[" + (max ? "idx" : "n - idx") + "] = c;")
				.appendNewLineIf(withIndices, "queueIndices[", max ? "idx" : "n - idx", "] = queueIndex;")
				.appendNewLine("idx = toPromoteChild;")
				.endBlock()
				.appendNewLine("queue[", max ? "idx" : "n - idx", "] = last;")
				.appendNewLineIf(withIndices, "queueIndices[", max ? "idx" : "n - idx", "] = lastIndex;")
				.endBlock()
				.appendNewLine("return result;")
				.closeBody();
	}

	protected void appendSortMethod() {
		startBuildingJavadoc()
				.withDescription("Sorts into ascending numerical order the underlying array.",
						withIndices ? "The sort is done on the values mapped with the underlying array of indices."  : "")
				.withParagraph("<b>WARNING!</b> Once this method has been called, it is not possible anymore to add",
						"elements to the heap.")
				.build();
		// Polls queue.length times, so the heap must be full. After each poll the slot just left
		// by the heap is free: for max it is the highest slot, length - 1 - i, which gets the
		// largest remaining value; for min it is slot i, which gets the smallest. Both yield
		// ascending order. The root's index is read before poll because poll overwrites the root
		// slot.
		appendMethodDeclaration(false, "void", "sort")
				.startForBlock("int i = 0; i < queue.length; ++i")
				.appendNewLineIf(withIndices, "int index = queueIndices[", max ? "0" : "queueIndices.length - 1", "]; // to call before poll()")
				.appendNewLine("queue[", max ? "queue.length - 1 - i" : "i", "] = poll();")
				.appendNewLineIf(withIndices, "queueIndices[", max ? "queueIndices.length - 1 - i" : "i", "] = index;")
				.endBlock()
				.closeBody();
	}

	protected void appendPeekMethod() {
		startBuildingJavadoc()
				.withDescription("Gets the " + (max ? "biggest" : "smallest") + " element of the heap.")
				.withReturn("the " + (max ? "biggest" : "smallest") + " element of the heap")
				.build();
		// Reads the root slot without checking size; on an empty heap it returns whatever that
		// slot holds, initially zero.
		appendMethodDeclaration(true, "$primitiveType$", "peek")
				.appendNewLine("return queue[", max ? "0" : "queue.length - 1", "];")
				.closeBody();
	}

	protected void appendPeekIndexMethod() {
		startBuildingJavadoc()
				.withDescription("Gets the index of the " + (max ? "biggest" : "smallest") + " element of the heap.")
				.withReturn("the index of the " + (max ? "biggest" : "smallest") + " element of the heap")
				.build();
		// Same root slot as peek, taken from queueIndices.
		appendMethodDeclaration(true, "int", "peekIndex")
				.appendNewLine("return queueIndices[", max ? "0" : "queueIndices.length - 1", "];")
				.closeBody();
	}

	protected void appendNextDoubleMethod() {
		appendOverriddenMethodDeclaration(true, "double", "nextDouble");
		// Only the Double variant pops directly; each pop writes the value into the physical slot
		// the heap has just left, which is size - 1 for max and queue.length - size for min.
		if (getMacro("type").equals("Double")) {
			startIfBlock("size > 0")
					.appendNewLine("final int position = ", max ? "size - 1;" : "queue.length - size;")
					.appendNewLineIf(withIndices, "final int indice = queueIndices[position];")
					.appendNewLine("final double value = poll();")
					.appendNewLine("queue[position] = value;")
					.appendNewLineIf(withIndices, "queueIndices[position] = indice;")
					.appendNewLine("return value;")
					.startElseBlock()
					.appendNewLine("throw new NoSuchElementException(\"Cannot access next double in the vector.\");")
					.endBlock();
		} else if (getMacro("type").equals("Integer")) {
			// Integer heaps delegate to nextInt and widen the result; Float and Long heaps go to
			// nextFloat or nextLong through the $type$ macro.
			appendNewLine("return nextInt();");
		} else {
			appendNewLine("return next$type$();");
		}
		closeBody();
	}

	protected void appendNextFloatMethod() {
		appendOverriddenMethodDeclaration(true, "float", "nextFloat");
		// Float heaps pop directly, Integer and Long heaps delegate and widen, and Double heaps
		// throw because narrowing would lose precision.
		if (getMacro("type").equals("Float")) {
			startIfBlock("size > 0")
					.appendNewLine("final int position = ", max ? "size - 1;" : "queue.length - size;")
					.appendNewLineIf(withIndices, "final int indice = queueIndices[position];")
					.appendNewLine("final float value = poll();")
					.appendNewLine("queue[position] = value;")
					.appendNewLineIf(withIndices, "queueIndices[position] = indice;")
					.appendNewLine("return value;")
					.startElseBlock()
					.appendNewLine("throw new NoSuchElementException(\"Cannot access next float in the vector.\");")
					.endBlock();
		} else if (getMacro("type").equals("Integer")) {
			appendNewLine("return nextInt();");
		} else if (getMacro("type").equals("Long")) {
			appendNewLine("return nextLong();");
		} else {
			appendNewLine("throw new UnsupportedOperationException(");
			appendNewLineWithAdditionalIndentation(2, "\"This method is not implemented for this class \" + getClass().getName());");
		}
		closeBody();
	}

	protected void appendNextIntMethod() {
		appendOverriddenMethodDeclaration(true, "int", "nextInt");
		// Only Integer heaps support nextInt; every other type throws
		// UnsupportedOperationException.
		if (getMacro("type").equals("Integer")) {
			startIfBlock("size > 0")
					.appendNewLine("final int position = ", max ? "size - 1;" : "queue.length - size;")
					.appendNewLineIf(withIndices, "final int indice = queueIndices[position];")
					.appendNewLine("final int value = poll();")
					.appendNewLine("queue[position] = value;")
					.appendNewLineIf(withIndices, "queueIndices[position] = indice;")
					.appendNewLine("return value;")
					.startElseBlock()
					.appendNewLine("throw new NoSuchElementException(\"Cannot access next int in the vector.\");")
					.endBlock();
		} else {
			appendNewLine("throw new UnsupportedOperationException(");
			appendNewLineWithAdditionalIndentation(2, "\"This method is not implemented for this class \" + getClass().getName());");
		}
		closeBody();
	}

	protected void appendNextLongMethod() {
		appendOverriddenMethodDeclaration(true, "long", "nextLong");
		// Long heaps pop directly, Integer heaps widen through nextInt, and Float or Double heaps
		// throw.
		if (getMacro("type").equals("Long")) {
			startIfBlock("size > 0")
					.appendNewLine("final int position = ", max ? "size - 1;" : "queue.length - size;")
					.appendNewLineIf(withIndices, "final int indice = queueIndices[position];")
					.appendNewLine("final long value = poll();")
					.appendNewLine("queue[position] = value;")
					.appendNewLineIf(withIndices, "queueIndices[position] = indice;")
					.appendNewLine("return value;")
					.startElseBlock()
					.appendNewLine("throw new NoSuchElementException(\"Cannot access next long in the vector.\");")
					.endBlock();
		} else if (getMacro("type").equals("Integer")) {
			appendNewLine("return nextInt();");
		} else {
			appendNewLine("throw new UnsupportedOperationException(");
			appendNewLineWithAdditionalIndentation(2, "\"This method is not implemented for this class \" + getClass().getName());");
		}
		closeBody();
	}

	protected void appendGetUnderlyingArrayMethod() {
		// Wraps the whole queue array, free slots included, using the vector factory picked by
		// $primitiveType$.
		appendOverriddenMethodDeclaration(true, "ITransientVector", "getUnderlyingArray")
				.appendNewLine("return ArrayVectorUtils.$primitiveType$Vector(queue);")
				.closeBody();
	}

	protected void appendHasNextMethod() {
		// The heap iterates until every element has been polled, so iterating empties it.
		appendOverriddenMethodDeclaration(true, "boolean", "hasNext")
				.appendNewLine("return size != 0;")
				.closeBody();
	}

	protected void appendSizeMethod() {
		startBuildingJavadoc()
				.withDescription("Gets the current size of the heap.")
				.withReturn("the current size of the heap")
				.build();
		appendMethodDeclaration(true, "int", "size")
				.appendNewLine("return this.size;")
				.closeBody();
	}

	protected void appendToStringMethod() {
		appendOverriddenMethodDeclaration(true, "String", "toString");
		if (withIndices) {
			// Prints the first size physical slots of both arrays, copied with Arrays.copyOf,
			// joined as values followed by indices.
			appendNewLine("return \"Values: \" + Arrays.toString(Arrays.copyOf(queue, size))");
			appendNewLineWithAdditionalIndentation(
					2,
					"+ \" - Indices: \" + Arrays.toString(Arrays.copyOf(queueIndices, size));"
			);
		} else {
			appendNewLine("return Arrays.toString(Arrays.copyOf(queue, size));");
		}
		closeBody();
	}
}
