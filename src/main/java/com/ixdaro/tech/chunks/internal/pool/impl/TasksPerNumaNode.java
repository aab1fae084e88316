package com.ixdaro.tech.chunks.internal.pool.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Tasks to run, grouped by the NUMA node they should run on ({@link #WHATEVER_NUMA_NODE} for any
 * node). The instance is changed in place by {@link #add} and {@link #merge}, which return it.
 */
public class TasksPerNumaNode extends ATasksPerNumaNode {

	/** The tasks, by NUMA node, in the order they were added. */
	protected final Map<Integer, List<Runnable>> tasks = new LinkedHashMap<>();

	/** @return a new instance holding no task */
	public static TasksPerNumaNode empty() {
		return new TasksPerNumaNode();
	}

	@Override
	public TasksPerNumaNode add(final int numaNode, final Runnable runnable) {
		// LinkedHashMap keeps nodes in the order they were first added, and each list keeps tasks
		// in the order they were added.
		this.tasks.computeIfAbsent(numaNode, node -> new ArrayList<>()).add(runnable);
		return this;
	}

	/**
	 * Adds the tasks of another instance. The tasks meant for any node go to the given node.
	 */
	@Override
	public TasksPerNumaNode merge(final int numaNode, final ATasksPerNumaNode tasksToMerge) {
		if (tasksToMerge != null) {
			// When numaNode is itself WHATEVER_NUMA_NODE, unplaced tasks stay unplaced. A null
			// argument leaves this instance unchanged.
			tasksToMerge.forEachTask(
					(node, task) -> add(node == WHATEVER_NUMA_NODE ? numaNode : node, task));
		}
		return this;
	}

	@Override
	public void forEachTask(final BiConsumer<Integer, Runnable> taskConsumer) {
		// Tasks are visited node by node, in insertion order within each node.
		this.tasks.forEach((node, nodeTasks) -> nodeTasks.forEach(task -> taskConsumer.accept(node, task)));
	}

	@Override
	public void forEachNumaNode(final BiConsumer<Integer, List<Runnable>> callback) {
		this.tasks.forEach(callback);
	}

}
