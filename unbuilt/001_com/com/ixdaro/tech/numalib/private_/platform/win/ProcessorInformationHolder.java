/*
 * Builds a table of the host's logical processors from the Windows processor-core relationship
 * data and turns (group, member) pairs into dense flat ids. `build` fetches the raw buffer and
 * walks its variable-length entries. Each core entry counts as one physical core, and each set bit
 * of its group masks is registered as a logical processor. Flat ids are handed out in registration
 * order, and a 64-slot array per group lets `getProcessorId` find them again. NUMA queries always
 * answer with node 0.
 */
package com.ixdaro.tech.numalib.private_.platform.win;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;
import com.sun.jna.Memory;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessorInformationHolder {

	private static final Logger LOGGER = TechLoggerConstants.NUMA_LOGGER;
	private static final Logger OLD_LOGGER = LoggerFactory.getLogger(ProcessorInformationHolder.class);

	/**
	 * 8 bytes times 8 bits gives 64, one slot per bit of a group affinity mask; this is the length
	 * of every array in `processorsByDescriptor` and the bit bound in `forEachBit`.
	 */
	private static final int GROUP_SIZE = Long.BYTES * Byte.SIZE;

	/**
	 * Indexed by group id and then by member id; a slot stays null unless some core mask had that
	 * bit set.
	 */
	private final List<LogicalProcessor[]> processorsByDescriptor = new ArrayList<>();
	/**
	 * The list index is the flat id, so flat ids are always 0..size-1 with no gaps.
	 */
	private final List<LogicalProcessor> processorsByFlatId = new ArrayList<>();
	private int physicalCoreCount;

	public static ProcessorInformationHolder build(ExtendedKernel32 kernel32lib) {
		final ProcessorInformationHolder holder = new ProcessorInformationHolder();
		for (final int relationType : List.of(WinNT.LOGICAL_PROCESSOR_RELATIONSHIP.RelationProcessorCore)) {
			final Memory rawData = retrieveRawProcessorInformation(kernel32lib, relationType);
			WinNT.SYSTEM_LOGICAL_PROCESSOR_INFORMATION_EX entry;
			// Entries differ in length, so the offset grows by each entry's own `size` field
			// rather than by a fixed stride.
			for (long offset = 0; offset < rawData.size(); offset += entry.size) {
				entry = WinNT.SYSTEM_LOGICAL_PROCESSOR_INFORMATION_EX.fromPointer(
						rawData.share(offset)
				);
				holder.processEntry(entry);
			}
		}
		return holder;
	}

	/**
	 * @return the ID of the enabled processors on the host.
	 */
	public Set<Integer> getProcessors() {
		// Works because flat ids are dense: with 12 registered processors this yields {0..11}.
		return IntStream.range(0, processorsByFlatId.size()).boxed().collect(Collectors.toSet());
	}

	/**
	 * @return the indexes of the enabled NUMA nodes.
	 */
	public Set<Integer> getNUMANodes() {
		return Set.of(0);
	}

	public int getPhysicalCoreCount() {
		return physicalCoreCount;
	}

	/**
	 * Throws if `groupId` is past the last registered group or `memberId` is 64 or more, and
	 * throws a NullPointerException if that slot was never registered.
	 */
	public int getProcessorId(int groupId, int memberId) {
		return processorsByDescriptor.get(groupId)[memberId].flatId;
	}

	public int getNumaNode(int processorId) {
		return 0;
	}

	private ProcessorInformationHolder() {
		super();
	}

	private static Memory retrieveRawProcessorInformation(ExtendedKernel32 kernel32lib, int relationType) {
		final WinDef.DWORDByReference size = new WinDef.DWORDByReference();
		// The first call passes no buffer only to learn the required byte count in `size`; the
		// second call fills a buffer of exactly that length.
		kernel32lib.GetLogicalProcessorInformationEx(relationType, null, size);
		final Memory result = new Memory(size.getValue().longValue());
		kernel32lib.GetLogicalProcessorInformationEx(relationType, result, size);
		return result;
	}

	private void processEntry(WinNT.SYSTEM_LOGICAL_PROCESSOR_INFORMATION_EX entry) {
		if (entry instanceof WinNT.PROCESSOR_RELATIONSHIP typedEntry) {
			processProcessorEntry(typedEntry);
		} else {
			LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER)).atInfo()
					.log(() -> MessageUtil.formMessage("Unexpected entry: {0}", entry));
		}
	}

	private void processProcessorEntry(WinNT.PROCESSOR_RELATIONSHIP entry) {
		if (entry.relationship == WinNT.LOGICAL_PROCESSOR_RELATIONSHIP.RelationProcessorCore) {
			registerNewPhysicalCore(entry);
		} else {
			LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER)).atInfo()
					.log(() -> MessageUtil.formMessage("Unexpected relationship: {0}", entry.relationship));
		}
	}

	private void registerNewPhysicalCore(WinNT.PROCESSOR_RELATIONSHIP entry) {
		this.physicalCoreCount++;
		for (WinNT.GROUP_AFFINITY group : entry.groupMask) {
			forEachBit(group.mask.longValue(), (int memberId) ->
				registerNewLogicalProcessor(group.group, memberId));
		}
	}

	private void registerNewLogicalProcessor(int groupId, int memberId) {
		// Grows the per-group arrays so that index `groupId` exists; for example, a first
		// processor seen in group 2 creates the arrays for groups 0, 1 and 2.
		ensureGroupCount(groupId + 1);
		// With assertions disabled, a duplicate pair overwrites the slot but still appends a
		// second flat entry, so the flat count would exceed the descriptor slots.
		assert processorsByDescriptor.get(groupId)[memberId] == null;
		// Taking the id before the `add` keeps flat id equal to list index; a core with mask 0b11
		// in group 0, seen first, gets flat ids 0 and 1.
		final int flattenId = processorsByFlatId.size();
		final LogicalProcessor processor = new LogicalProcessor(groupId, memberId, flattenId);
		processorsByFlatId.add(processor);
		processorsByDescriptor.get(groupId)[memberId] = processor;
	}

	private static void forEachBit(long mask, IntConsumer callback) {
		// Each set bit is cleared once reported, so the loop stops as soon as no higher bits
		// remain; mask 0b1010 calls back with 1 and then 3.
		for (int i = 0; i < GROUP_SIZE && mask != 0; i++) {
			if ((1L << i & mask) != 0) {
				mask &= ~(1L << i);
				callback.accept(i);
			}
		}
	}

	private void ensureGroupCount(int groupCount) {
		while (processorsByDescriptor.size() < groupCount) {
			processorsByDescriptor.add(new LogicalProcessor[GROUP_SIZE]);
		}
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("ProcessorInformationHolder\n");
		for (int i = 0; i < processorsByDescriptor.size(); i++) {
			sb.append("Group #").append(i).append('\n');
			// Prints one character for each of the 64 slots, '*' for a registered processor and
			// '_' for an empty one.
			for (final LogicalProcessor processor: processorsByDescriptor.get(i)) {
				sb.append(processor == null ? '_' : '*');
			}
			sb.append('\n');
		}
		sb.append("Logical processors count: ").append(processorsByFlatId.size()).append('\n');
		sb.append("Physical core count: ").append(physicalCoreCount);
		return sb.toString();
	}

	private static class LogicalProcessor {
		public final int groupId;
		public final int memberId;
		public final int flatId;

		private LogicalProcessor(int groupId, int memberId, int flatId) {
			this.groupId = groupId;
			this.memberId = memberId;
			this.flatId = flatId;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			final LogicalProcessor that = (LogicalProcessor) o;
			return groupId == that.groupId && memberId == that.memberId && flatId == that.flatId;
		}

		@Override
		public int hashCode() {
			return Objects.hash(groupId, memberId, flatId);
		}

		@Override
		public String toString() {
			return "LogicalProcessor{" +
					"groupId=" + groupId +
					", memberId=" + memberId +
					", flatId=" + flatId +
					'}';
		}
	}
}
