package com.ixdaro.tech.mvcc.private_.util;

import com.ixdaro.tech.core.internal.trove.impl.QIntArrayList;
import com.ixdaro.tech.mvcc.api.IBranchInfo;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.api.IVersionHistory;
import com.ixdaro.tech.mvcc.internal.impl.BranchInfo;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Utility to pretty-print a composition of {@link IBranchInfo}s into a stringified representation suited for human
 * reading.
 * <p>
 * Each branch is displayed on one line as its start epoch, its fork points and its last epoch separated by
 * {@code " -- "}, followed by the branch name between brackets. The child branches are displayed on the
 * following lines, prefixed by {@code "+- "}, and the vertical pipe {@code |} links them to their fork point.
 * <p>
 * A released epoch appears between parenthesis.
 */
public class BranchPrinter{

	/** Character to align texts on line beginning */
	protected static final char EMPTY_CHAR = ' ';
	/** Vertical line of the tree UI. Starts from left begin epoch to right fork point epoch */
	protected static final char VERTICAL = '|';
	/** Released prefix character */
	protected static final char RELEASED_PREFIX = '(';
	/** Released suffix character */
	protected static final char RELEASED_SUFFIX = ')';
	/**
	 * Pattern to the begining of the line between a fork and its children. 
	 * <pre>
	 * |  +---------> begining of the line between the fork and the last child.
	 * |  |         | begining of the line between the fork and the children.
	 * |  + 
	 * |  + 
	 * +---------> fork point
	 * |<-->| padding
	 * </pre>
	 */
	protected static final String BEFORE_FORK = VERTICAL +"  ";
	/** String representing a fork for a node except for the last one. @see #BEFORE_FORK */
	protected static final String FORK = "+- ";
	/** String representing a fork for the last child of a node. @see #BEFORE_FORK */
	protected static final String LAST_FORK = FORK;
	/** Prefix below the last child of a fork. @see #BEFORE_FORK */
	protected static final String AFTER_FORK = "   ";
	/** String between two epochs */
	protected static final String EPOCH_SEPARATOR = " -- ";

	/** Buffer to append lines to. */
	protected final StringBuilder result;
	/**
	 * Prefix common to branches that are children of the current node.
	 * <code>
	 * +--+ first child
	 * |  + children
	 * |  +--+ grand children
	 * |  |  + 
	 * |  |  + 
	 * |  +
	 */
	protected final ReversibleStringBuilder childPrefix = new ReversibleStringBuilder();

	/**
	 * Constructor.
	 * @param result The result buffer.
	 */
	public BranchPrinter(final StringBuilder result) {
		this.result = result;
	}

	/**
	 * Prints the branch overlay of the given branch infos into a String.
	 * @param infos branch info collection.
	 * @param notReleased the not released epochs.
	 * @return the String representation of the branches.
	 * @throws IllegalArgumentException if the branch info collection is not valid
	 *         (several roots, loop...).
	 */
	protected static String print(final Collection<? extends IBranchInfo> infos, final TLongSet notReleased) throws IllegalArgumentException {
		final StringBuilder result = new StringBuilder();
		new BranchPrinter(result).visit(BNode.build(infos), notReleased);
		return result.toString();
	}

	/**
	 * Prints a {@link IVersionHistory} contents into a String.
	 * @param vh the version history.
	 * @return the String representation of the branches.
	 * @throws IllegalArgumentException if the declared branches are invalid (several roots, loop...).
	 */
	public static String print(final IVersionHistory<? extends IVersion> vh) throws IllegalArgumentException{
		return print(vh.getBranches(), vh.getNotReleasedEpochs());
	}

	/**
	 * Appends the current node into this buffer.
	 * @param node the node to print.
	 * @param notReleased the not released epochs.
	 */
	protected void visit(final BNode node, final TLongSet notReleased) {
		this.childPrefix.push();

		final IBranchInfo info = node.info;
		final NavigableMap<Long, SortedSet<BNode>> children = node.children;

		// Write line prefix.
		if(!children.containsKey(info.getStart()) 
				&& info.getStart() != info.getEnd()) {

			// An epoch missing from the not-released set counts as released and is printed in
			// parentheses.
			final boolean released = !notReleased.contains(info.getStart());
			StringBuilder tmpBuilder = new StringBuilder();
			if (released) {
				tmpBuilder.append(RELEASED_PREFIX);
			}
			tmpBuilder.append(info.getStart());
			if (released) {
				tmpBuilder.append(RELEASED_SUFFIX);
			}
			tmpBuilder.append(EPOCH_SEPARATOR);
			this.result.append(tmpBuilder);
			// The child prefix grows by the printed width, so child lines line up below this text.
			this.childPrefix.append(EMPTY_CHAR, tmpBuilder.length());
		}

		// Process fork point and recursively writes the branches.
		for(final long fork : children.keySet()) {
			final boolean released = !notReleased.contains(fork);
			int padding = this.result.length();
			if (released) {
				this.result.append(RELEASED_PREFIX);
			}
			this.result.append(fork);
			// The padding stops one character before the last digit, so the vertical bar lands
			// under that digit. For fork 11 with no parentheses, the padding is 1.
			padding = this.result.length() - 1 - padding;
			if (released) {
				this.result.append(RELEASED_SUFFIX);
			}
			this.childPrefix.append(EMPTY_CHAR, padding);
			// The push marks the length before the bar, so the pop in the recursive loop drops
			// exactly this bar.
			this.childPrefix.push(VERTICAL);
			// If the child is released, then the this padding shifts the vertical bar to the right
			// such that it aligns with the epoch.
			if (released) {
				this.childPrefix.append(EMPTY_CHAR, 1);
			}

			// No separator when the fork point is the last epoch.
			if (info.getEnd() != fork) {
				this.result.append(EPOCH_SEPARATOR);
				this.childPrefix.append(EMPTY_CHAR, EPOCH_SEPARATOR.length());
			}
		}
		// Write last epoch if not fork.
		if(!children.containsKey(info.getEnd())) {
			this.result.append(info.getEnd());
		}

		// Writes branch name
		this.result.append("   [").append(info.getName()).append(']');

		// Recursive call
		for(final SortedSet<BNode> set : children.descendingMap().values()) {
			this.childPrefix.pop();
			// The last child in comparator order gets a blank continuation, since no sibling
			// follows below it.
			final BNode lastNode = set.last();
			for(final BNode child : set) {
				this.result.append(System.lineSeparator());
				this.result.append(this.childPrefix);
				if(lastNode != child) {
					this.result.append(FORK);
					this.childPrefix.push(BEFORE_FORK);
				}
				else {
					this.result.append(LAST_FORK);
					this.childPrefix.push(AFTER_FORK);
				}
				visit(child, notReleased);
				this.childPrefix.pop();
			}
		}
		// Undoes the push made on entry, so the caller's prefix is unchanged after the recursion.
		this.childPrefix.pop();
	}

	/**
	 * Utility that reversibly appends elements to itself.
	 */
	protected static class ReversibleStringBuilder implements CharSequence {
		/** The underlying string builder. */
		protected final StringBuilder underlying;
		/** Store buffer size between calls to pop and push. */
		protected final TIntArrayList indexes = new QIntArrayList();

		public ReversibleStringBuilder() {
			this(new StringBuilder());
		}

		public ReversibleStringBuilder(final StringBuilder underlying) {
			this.underlying = underlying;
		}

		public StringBuilder getUnderlying() {
			return this.underlying;
		}

		public int getDepth() {
			return this.indexes.size();
		}

		/**
		 * Reset the internal buffer to the size stored at previous call to {@link #push()}.
		 * @return this for chaining.
		 */
		public ReversibleStringBuilder pop() {
			// Each pop needs a matching earlier push; popping with an empty stack throws.
			final int length = this.indexes.removeAt(indexes.size() - 1);
			this.underlying.setLength(length);
			return this;
		}
		/**
		 * Keep internal buffer size for future call to {@link #pop()}.
		 * @return this for chaining.
		 */
		public ReversibleStringBuilder push() {
			this.indexes.add(this.underlying.length());
			return this;
		}
		/**
		 * Keep internal buffer size and add append string.
		 * @param str the appended string.
		 * @return this for chaining.
		 */
		public ReversibleStringBuilder push(final String str) {
			return this.push().append(str);
		}
		/**
		 * Keep internal buffer size and add append object.
		 * @param obj the appended object.
		 * @return this for chaining.
		 */
		public ReversibleStringBuilder push(final Object obj) {
			return this.push().append(obj);
		}
		/**
		 * Keep internal buffer size and add append char.
		 * @param c the appended char.
		 * @return this for chaining.
		 */
		public ReversibleStringBuilder push(final char c) {
			return this.push().append(c);
		}
		public ReversibleStringBuilder append(final String str) {
			this.underlying.append(str);
			return this;
		}
		public ReversibleStringBuilder append(final Object obj) {
			this.underlying.append(obj);
			return this;
		}
		public ReversibleStringBuilder append(final char c) {
			this.underlying.append(c);
			return this;
		}
		public ReversibleStringBuilder append(final char c, final int times) {
			for(int i = 0 ; i < times; i++) {
				this.append(c);
			}
			return this;
		}
		@Override
		public int length() {
			return this.underlying.length();
		}
		@Override
		public char charAt(final int index) {
			return this.underlying.charAt(index);
		}
		@Override
		public CharSequence subSequence(final int start, final int end) {
			return this.underlying.subSequence(start, end);
		}
		@Override
		public String toString() {
			return this.underlying.toString();
		}
	}

	/**
	 * Small private structure holding a branch meta data with references to its children.
	 */
	static class BNode {
		/** Comparator of branch info nodes.*/
		protected static final Comparator<BNode> comp = (o1, o2) -> {
			final IBranchInfo info1 = o1.info;
			final IBranchInfo info2 = o2.info;
			// Orders by start epoch, then by name, so children of one fork print in a stable
			// order.
			final int c = Long.compare(info1.getStart(), info2.getStart());
			if(0 != c) {
				return c;
			}
			return info1.getName().compareTo(info2.getName());
		};
		/** Branch meta data info. */
		protected final IBranchInfo info;
		/** Branches starting from the fork point of info. */
		protected final NavigableMap<Long, SortedSet<BNode>> children = new TreeMap<>();

		public BNode(final IBranchInfo info) {
			this.info = info;
		}
		/**
		 * Register a branch to be displayed as a child of this branch. 
		 * @param toAdd branch to display as a child of the current branch.
		 * @throws IllegalArgumentException if the given branch is not a child of this branch.
		 */
		protected void add(final IBranchInfo toAdd) throws IllegalArgumentException {
			// Throws NullPointerException when toAdd has no parent branch.
			if(!toAdd.getParentBranch().equals(this.info.getName())) {
				throw new IllegalArgumentException(toAdd.toString());
			}
			// A TreeSet using comp treats two branches with the same start and name as one, so the
			// second is dropped.
			final SortedSet<BNode> set = this.children.computeIfAbsent(toAdd.getForkPoint(), k -> new TreeSet<>(comp));
			set.add(new BNode(toAdd));
		}

		/**
		 * Tests recursively whether any node in this tree matches the specified predicate.
		 * If the predicate applies, recursion stops.
		 * @param p predicate to apply to each node in the tree.
		 * @return true if any tree nodes match the predicate, otherwise false.
		 */
		public boolean anyMatch(final Predicate<BNode> p) {
			if(p.test(this)) {
				return true;
			}
			else {
				for(final Iterable<BNode> set : this.children.values()) {
					for(final BNode child : set) {
						if(child.anyMatch(p)) {
							return true;
						}
					}
				}
			}
			return false;
		}
		@Override
		public String toString() {
			return this.info.getName();
		}
		/**
		 * @param infos list of info to display.
		 * @return a <code>BNode</code> tree containing the collection of infos.
		 * @throws IllegalArgumentException if the infos collections is invalid.
		 */
		public static BNode build(final Collection<? extends IBranchInfo> infos) throws IllegalArgumentException {
			// A linked list, so repeated removals through the iterator are cheap.
			final List<IBranchInfo> remaining = new LinkedList<>(infos);
			IBranchInfo rootInfo = null;
			for(final Iterator<IBranchInfo> it = remaining.iterator(); it.hasNext(); /**/) {
				final IBranchInfo branchInfo = it.next();
				if(null != branchInfo.getParentBranch()) {
					continue;
				}
				else if(null != rootInfo) {
					// Exactly one branch may lack a parent; a second parentless branch is
					// rejected.
					throw new IllegalArgumentException("Severals roots: " + infos);
				}
				else {
					rootInfo = branchInfo;
					it.remove();
				}
			}

			// With no parentless branch, rootInfo stays null, and reading its name later throws
			// NullPointerException.
			final BNode root = new BNode(rootInfo);
			while(!remaining.isEmpty()) {
				final int size = remaining.size();
				for(final Iterator<IBranchInfo> it = remaining.iterator(); it.hasNext(); /**/) {
					final IBranchInfo info = it.next();
					// Test add(i) as a lambda to be applied on all node in the tree.
					final Predicate<BNode> addProc = e -> {
						if(e.info.getName().equals(info.getParentBranch())) {
							e.add(info);
							return true;
						}else {
							return false;
						}
					};

					// Each pass attaches the branches whose parent is already in the tree; a
					// branch whose parent appears later in the list waits for the next pass.
					if(root.anyMatch(addProc)) {
						it.remove();
					}
				}
				// Fixes incomplete branch loop.
				if(remaining.size() == size) {
					final Set<String> parentBranches = new TreeSet<>();
					final Set<String> remainingBranches = new HashSet<>();
					for(final IBranchInfo info : remaining) {
						parentBranches.add(info.getParentBranch());
						remainingBranches.add(info.getName());
					}
					// Loop detected: remaining branches are not connected to current tree through their parent.
					parentBranches.removeAll(remainingBranches);
					if(parentBranches.isEmpty()) {
						throw new IllegalArgumentException(remaining + " " + infos);
					}
					final String missingBranch = parentBranches.iterator().next();

					// Create virtual start node to start loop from there.
					long start = Long.MAX_VALUE;
					long end = 0;
					for(final IBranchInfo info : remaining) {
						if(!missingBranch.equals(info.getParentBranch())) {
							continue;
						}
						start = Math.min(start, info.getForkPoint());
						end = Math.max(end , info.getForkPoint());
					}

					assert start != Long.MAX_VALUE : missingBranch + " " + remaining;
					// The virtual branch hangs off the root at the root's start epoch, so the next
					// pass can attach its children.
					final IBranchInfo parentInfo = new BranchInfo(missingBranch, root.info.getStart(), root.info.getName(), start , end, end);
					// And link this virtual node to current tree.
					root.add(parentInfo);
				}
			}
			return root;
		}
	}
	
	/**
	 * Prints three demonstration layouts: branches off main, a root whose start equals its end,
	 * and branches whose parent branch is absent.
	 */
	public static void main(final String[] args) {
		final String branch1 = "b1";
		final String branch2 = "b2";
		final String branch3 = "b3";
		final String branch4 = "b4";
		final String branch8 = "b8 (base 5)";
		
		final PrintStream printer = System.out;
		
		TLongSet notReleased = new TLongHashSet(new long[] {7L, 11L, 3L, 10000});
		
		List<IBranchInfo> infos = Arrays.asList(
				create(IEpoch.MASTER_BRANCH_NAME, 0L, 7L),
				create(branch1, 2L, IEpoch.MASTER_BRANCH_NAME, 3L, 3L),
				create(branch2, 5L, IEpoch.MASTER_BRANCH_NAME, 6L, 11L),
				create(branch3, 7L, IEpoch.MASTER_BRANCH_NAME, 8L, 10L),
				
				create(branch4, 11L, branch2, 12L, 13L),
				create("b5 (base 2)", 2L, IEpoch.MASTER_BRANCH_NAME, 14L, 15L),
				create("b6 (b1 3)", 3L, branch1, 21L, 21L),				
				create("b7 (b1 3)", 3L, branch1, 22L, 22L),
				create(branch8, 5L, IEpoch.MASTER_BRANCH_NAME, 23L, 250L),
				create("b9 (b8)", 240L, branch8, 241L, 241L));

		printer.println(BranchPrinter.print(infos, notReleased));

		// Trunk has one branch with no children
		long point = 10000;
		infos = Arrays.asList(
				create(IEpoch.MASTER_BRANCH_NAME, point, point),
				create(branch1, point, IEpoch.MASTER_BRANCH_NAME, 101, 102),
				create(branch2, point, IEpoch.MASTER_BRANCH_NAME, 103, 104));
		printer.println();
		printer.println(BranchPrinter.print(infos, notReleased));
		
		// Branches whose parent branch is missing.
		infos = Arrays.asList(
				create(IEpoch.MASTER_BRANCH_NAME, 0L, 7L),
				create(branch2, 11L, branch1, 15L, 16L),
				create(branch3, 12L, branch1, 17L, 18L),
				create(branch4, 17L, branch3, 19L, 19L),
				create("b5", 15L, branch2, 20L, 20L));
		
		printer.println();
		printer.println(BranchPrinter.print(infos, notReleased));
		}
	
	private static IBranchInfo create(final String name, final long start, final long end) {
		// A fork point of -1 and a null parent mark the root branch.
		return create(name, -1L, null, start, end);
	}
	
	private static IBranchInfo create(
			final String name, 
			final long forkPoint, 
			final String parentBranch, 
			final long start, 
			final long end) {
		return new BranchInfo(name, forkPoint, parentBranch, start, end, end);
	}

}
