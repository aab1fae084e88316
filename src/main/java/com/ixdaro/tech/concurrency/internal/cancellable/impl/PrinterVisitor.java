package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import java.util.Collection;
import java.util.Collections;

/**
 * This class aims at displaying the completer tree contents
 */
class PrinterVisitor implements CompleterVisitor {

	protected final StringBuilder sb = new StringBuilder();

	protected int lastDepth = -1;

	protected int currentDepth = 0;

	public String getOuput() {
		return this.sb.toString();
	}

	@Override
	public Collection<CancellableCountedCompleterWithChildren<?>> visitNewChild(
			final CancellableCountedCompleterWithChildren<?> child,
			final int completerId,
			final int depth) {
		// Children whose work has completed are skipped entirely, neither printed nor descended
		// into.
		if (!child.hasCompletedWork()) {
			this.currentDepth = depth;
			// we first complete the previous entry
			this.completePreviousEntry(depth);
			// then we indicate that we seen the new child
			this.indent(depth).append("Completer #").append(completerId).append(": ").append(child.getClass().getSimpleName());
			this.sb.append(CancellableCountedCompleterWithChildren.NEWLINE);
			this.indent(depth + 1).append(child.toString()).append(CancellableCountedCompleterWithChildren.NEWLINE);
			/*
			 * after dumping the current task, we return its children in order to dump them at the next
			 * level.
			 */
			child.describe(this.sb, depth);
			final Collection<CancellableCountedCompleterWithChildren<?>> children = child.getActiveChildren();
			this.lastDepth = depth;
			return children;
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public Collection<CancellableCountedCompleterWithChildren<?>> visitSeenChild(
			final CancellableCountedCompleterWithChildren<?> child,
			final int completerId,
			final int depth) {
		// seen before
		this.currentDepth = depth;
		// we first complete the previous entry
		this.completePreviousEntry(depth);
		// then we indicate that we seen the new child
		this.indent(depth).append("Completer #").append(completerId).append(": ").append(child.getClass().getSimpleName());
		this.sb.append(" (see above for dependencies)").append(CancellableCountedCompleterWithChildren.NEWLINE);
		this.lastDepth = depth;
		return Collections.emptyList();
	}

	/**
	 * Closes the previous line depending on the depth change: deeper opens a block, shallower
	 * closes one, same depth marks a leaf. Nothing is written before the first entry, when
	 * lastDepth is -1.
	 */
	protected void completePreviousEntry(final int depth) {
		if (this.lastDepth >= 0) {
			// we have a previous entry
			if (depth > this.lastDepth) {
				this.indent(this.lastDepth).append(" which depends on {");
			} else if (depth < this.lastDepth) {
				this.indent(this.lastDepth).append('}');
			} else {
				this.indent(this.lastDepth).append(" which does not have any unfinished children");
				// this is leaf task
			}
			this.sb.append(CancellableCountedCompleterWithChildren.NEWLINE);
		}
	}

	protected StringBuilder indent(final int indentation) {
		for (int i = 0; i < indentation; ++i) {
			this.sb.append('\t');
		}
		return this.sb;
	}

	/**
	 * Method which should be called once all the tasks have been read
	 */
	public void completeVisit() {
		// we may have a list of entries left to complete
		while (this.currentDepth >= 0) {
			--this.currentDepth;
			this.completePreviousEntry(this.currentDepth);
			this.lastDepth = this.currentDepth;
		}
	}
}
