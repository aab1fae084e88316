package com.ixdaro.tech.numalib.private_.platform.win;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.sun.jna.Memory;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** Class to query and hold information from the OS on logical processors. */
public class ProcessorInformationHolder {

	/**
	 * Records go to both loggers; LoggerSwitcher picks between this one and the class-named one
	 * below.
	 */
	private static final Logger LOGGER = TechLoggerConstants.NUMA_LOGGER;
	private static final Logger OLD_LOGGER = Logger.getLogger(ProcessorInformationHolder.class.getName());

	/**
	 * Size of a Windows processor group, which is the bit width of a group affinity mask. Each
	 * group array has this many slots, indexed by member ID.
	 */
	private static final int GROUP_SIZE = 64;

	/**
	 * Indexed first by group ID, then by member ID. Slots for absent processors stay null, so
	 * toString prints them as '_'.
	 */
	private final List<LogicalProcessor[]> processorsByDescriptor = new ArrayList<>();
	/**
	 * Position in this list is the flat ID. IDs run from 0 to size-1 with no gaps, in the order
	 * the OS reported the processors.
	 */
	private final List<LogicalProcessor> processorsByFlatId = new ArrayList<>();

	private int physicalCoreCount;

	/**
	 * Queries the OS to build the object.
	 *
	 * @param kernel32lib Access to `kernel32lib`.
	 * @return The built object.
	 */
	public static ProcessorInformationHolder build(ExtendedKernel32 kernel32lib) {
		ProcessorInformationHolder holder = new ProcessorInformationHolder();
		// Only core relationships are requested, so every entry should be a
		// PROCESSOR_RELATIONSHIP. Any other kind is logged and skipped.
		for (int relationType : List.of(WinNT.LOGICAL_PROCESSOR_RELATIONSHIP.RelationProcessorCore)) {
			// The buffer holds variable-length entries packed back to back. Each entry's own size
			// field gives the step to the next one.
			Memory rawData = retrieveRawProcessorInformation(kernel32lib, relationType);
			WinNT.SYSTEM_LOGICAL_PROCESSOR_INFORMATION_EX entry;
			for(
					long offset = 0;
					offset < rawData.size();

					// Iterate using the entry size.
					// Hence, this must be the last operation of the body.
					offset+=entry.size
			) {
				// share(offset) gives a view into rawData without copying, so rawData must stay
				// live while the entries are read.
				entry = WinNT.SYSTEM_LOGICAL_PROCESSOR_INFORMATION_EX.fromPointer(rawData.share(offset));
				holder.processEntry(entry);
			}
		}
		return holder;
	}

	/** @return a set of available logical processor IDs */
	public Set<Integer> getProcessors() {
		// Flat IDs are dense, so the set is just 0 through count-1. For example, 8 registered
		// processors give {0..7}.
		return IntStream.range(0, this.processorsByFlatId.size()).boxed().collect(Collectors.toSet());
	}

	/** @return the set of {@link com.ixdaro.tech.numalib.api.NUMANode#getId NUMA node ids} present in the OS. */
	public Set<Integer> getNUMANodes() {
		// In a first iteration, assume uniform access from all the processors to all the memory banks.
		return Set.of(0);
	}

	/** @return the number of physical cores present in the OS. */
	public int getPhysicalCoreCount() {
		return this.physicalCoreCount;
	}

	/**
	 * Returns the ID of the processor on Windows.
	 *
	 * <p>
	 * In Windows, a processor is defined by its group ID and its ID within the group.
	 * @param groupId The group ID.
	 * @param memberId The member ID.
	 * @return The ID of the processor.
	 */
	public int getProcessorId(int groupId, int memberId) {
		// Throws if the group was never registered, or if memberId is 64 or more. Returns a flat
		// ID only for slots filled during build; an empty slot gives a null array element.
		return this.processorsByDescriptor.get(groupId)[memberId].flatId;
	}

	/**
	 * Method to get NUMA Node id from a processorId.
	 *
	 * @param processorId the ID of the processor.
	 * @return the NUMA node Id to which the processor belongs.
	 */
	public int getNumaNode(int processorId) {
		// Every processor maps to node 0, consistent with getNUMANodes returning {0}.
		return 0;
	}

	/**
	 * Private constructor.
	 * <p>
	 * Use {@link #build} instead.
	 */
	private ProcessorInformationHolder() {
		// nothing
	}

	/**
	 * Calls the OS twice. The first call, with a null buffer, only fills in the required byte
	 * size; the second fills a buffer of that size. The return values of both calls are ignored.
	 */
	private static Memory retrieveRawProcessorInformation(ExtendedKernel32 kernel32lib, int relationType) {
		WinDef.DWORDByReference size = new WinDef.DWORDByReference();
		kernel32lib.GetLogicalProcessorInformationEx(relationType, null, size);
		Memory result = new Memory(size.getValue().longValue());
		kernel32lib.GetLogicalProcessorInformationEx(relationType, result, size);
		return result;
	}

	private void processEntry(WinNT.SYSTEM_LOGICAL_PROCESSOR_INFORMATION_EX entry) {
		if(entry instanceof WinNT.PROCESSOR_RELATIONSHIP typedEntry) {
			processProcessorEntry(typedEntry);
		} else {
			LoggerSwitcher.info(
					OLD_LOGGER, LOGGER,
					() -> MessageUtil.formMessage("Unexpected entry: {0}", entry)
			);
		}
	}

	private void processProcessorEntry(WinNT.PROCESSOR_RELATIONSHIP entry) {
		if(entry.relationship == WinNT.LOGICAL_PROCESSOR_RELATIONSHIP.RelationProcessorCore) {
			registerNewPhysicalCore(entry);
		} else {
			LoggerSwitcher.info(
					LOGGER, OLD_LOGGER,
					() -> MessageUtil.formMessage("Unexpected relationship: {0}", entry.relationship)
			);
		}
	}

	private void registerNewPhysicalCore(final WinNT.PROCESSOR_RELATIONSHIP entry) {
		// Each core entry counts as one physical core, whatever number of logical processors its
		// masks contain.
		this.physicalCoreCount += 1;
		// A core can span several groups, so every group mask is walked.
		for(WinNT.GROUP_AFFINITY group : entry.groupMask) {
			forEachBit(
					group.mask.longValue(),
					memberId -> registerNewLogicalProcessor(group.group, memberId)
			);
		}
	}

	private void registerNewLogicalProcessor(int groupId, int memberId) {
		// Groups can arrive out of order. Growing the list up to groupId makes the get below valid
		// even when lower groups were not seen yet.
		ensureGroupCount(groupId + 1);
		// A given group/member pair is expected at most once. Registering it again would waste a
		// flat ID and overwrite the slot.
		assert this.processorsByDescriptor.get(groupId)[memberId] == null;
		// Reading the size before the add gives the next flat ID. For example, with 3 processors
		// already registered, the new one gets ID 3.
		int flattenId = this.processorsByFlatId.size();
		LogicalProcessor processor = new LogicalProcessor(groupId, memberId, flattenId);
		this.processorsByFlatId.add(processor);
		this.processorsByDescriptor.get(groupId)[memberId] = processor;
	}

	private static void forEachBit(long mask, IntConsumer callback) {
		// The loop stops early once every set bit has been cleared, so the mask 0b101 stops after
		// i=2. Bit 63 is covered because 1L is shifted as a long.
		for(int i=0; i<GROUP_SIZE && mask != 0; i++) {

			// Check if the ith bit is set.
			if( (1L << i & mask) != 0) {
				// As a result of the check hereafter,
				// we will loop only as long as the group contains some more bits to process.

				// Reset the bit.
				mask &= ~(1L << i);

				// We check a new bit.
				// `i` is then the index the concerned logical processor.
				callback.accept(i);
			}
		}
	}

	/**
	 * This only appends empty groups and never shrinks the list, so calling it again with the same
	 * count does nothing.
	 */
	private void ensureGroupCount(final int groupCount) {
		while(this.processorsByDescriptor.size() < groupCount) {
			this.processorsByDescriptor.add(new LogicalProcessor[GROUP_SIZE]);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ProcessorInformationHolder\n");
		for(int i=0; i<this.processorsByDescriptor.size(); i++) {
			sb.append("Group #").append(i).append('\n');
			for(LogicalProcessor processor : this.processorsByDescriptor.get(i)) {
				sb.append(processor == null ? '_' : '*');
			}
			sb.append('\n');
		}
		sb.append("Logical processors count: ").append(this.processorsByFlatId.size()).append('\n');
		sb.append("Physical core count: ").append(this.physicalCoreCount);
		return sb.toString();
	}

	/** Holds the information of a logical processor */
	private static class LogicalProcessor {
		/** Id of the logical processor in a flatten list of all the logical processors. */
		public final int flatId;

		/** Id of the group containing the logical processor. */
		public final int groupId;

		/** Id of the logical processor it-self within its group. */
		public final int memberId;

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
			LogicalProcessor that = (LogicalProcessor) o;
			return this.groupId == that.groupId && this.memberId == that.memberId && this.flatId == that.flatId;
		}

		@Override
		public int hashCode() {
			return Objects.hash(this.groupId, this.memberId, this.flatId);
		}

		@Override
		public String toString() {
			return "LogicalProcessor{" +
					"groupId=" + this.groupId +
					", memberId=" + this.memberId +
					", flatId=" + this.flatId +
					'}';
		}
	}
}
