/*
 * Keeps one version history per multi-version id in a concurrent map and forwards management calls
 * to every history: discarding, forced discard by predicate, releasing epoch ranges and releasing
 * branches. Adding a history under an existing id closes the one it replaces, and releasing an id
 * removes and closes its history. JMX operations wrap these calls and return usage text built from
 * the histories that are VersionHistory instances. JMX attributes expose the branch names, the
 * chunk garbage collection factor and the histories as children.
 */
package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;
import com.ixdaro.tech.core.internal.monitoring.JmxChildren;
import com.ixdaro.tech.core.internal.monitoring.JmxOperation;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;
import com.ixdaro.tech.mvcc.api.IBranchInfo;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IEpochHistory;
import com.ixdaro.tech.mvcc.api.IHistoryNode;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.api.IVersionHistory;
import com.ixdaro.tech.mvcc.internal.IAdvancedEpochManager;
import com.ixdaro.tech.mvcc.internal.IInternalVersionHistory;
import com.ixdaro.tech.mvcc.private_.util.BranchPrinter;

import gnu.trove.set.hash.TLongHashSet;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

/**
 * Base epoch manager keeping track of the version histories of the multi-version objects.
 *
 */
public abstract class AEpochManager<VersionHistoryT extends IInternalVersionHistory<? extends IVersion>> implements IAdvancedEpochManager {

	/** The epoch history for each partition */
	protected final ConcurrentMap<String, VersionHistoryT> historyById = new ConcurrentHashMap<>();

    protected AEpochManager() {
        super();
    }

    @Override
	public void addOrUpdateVersionHistory(final IInternalVersionHistory<?> history) {
        @SuppressWarnings("unchecked")
		final VersionHistoryT previousHistory = this.historyById.put(history.getMultiVersionId(), (VersionHistoryT) history);
        // A replaced history is closed, so it is not left open once this map no longer holds it.
        if(previousHistory != null){
            previousHistory.close();
        }
    }

    @Override
	public void discard() {
		// Each call is forwarded to every registered history in map iteration order; a history
		// added concurrently may or may not be visited.
		for (final IVersionHistory<?> history : this.historyById.values()) {
			history.discard();
		}
	}
    
    @Override
	public void forceDiscardEpochs(final Predicate<IHistoryNode> predicate) {
		for (final IVersionHistory<?> history : this.historyById.values()) {
			history.forceDiscardEpochs(predicate);
		}
    }

    @Override
	public void releaseEpochs(final String branch, final long from, final long to) throws IllegalArgumentException {
		for (final IVersionHistory<?> history : this.historyById.values()) {
			history.releaseEpochs(branch, from, to);
		}
	}
    
    @Override
	@JmxAttribute(desc = "The branches")
	public Set<String> getBranches() {
		// The TreeSet merges branch names shared by several histories and returns them sorted.
		final Set<String> r = new TreeSet<>();
		for (final IVersionHistory<?> history : this.historyById.values()) {
			for (final IBranchInfo branch : history.getBranches()) {
				r.add(branch.getName());
			}
		}
		return r;
	}
	
    @Override
	@JmxOperation(name = "dropBranch", desc = "Release all commits of a branch.", params = "branch")
	public void releaseBranch(final String branch) throws IllegalArgumentException {
		// The main branch is rejected before any history is touched, so no history releases part
		// of it.
		if (IEpoch.MASTER_BRANCH_NAME.equals(branch)) {
			throw new IllegalArgumentException(MessageUtil.formMessage("Cannot drop the main branch: {0}.", IEpoch.MASTER_BRANCH_NAME));
		}

		for (final IVersionHistory<?> history : this.historyById.values()) {
			history.releaseBranch(branch);
		}
	}

    @Override
	public void releaseHistory(final String id) {
    	// Releasing an unknown id does nothing; a found history is closed after it has left the
    	// map.
    	final VersionHistoryT history = this.historyById.remove(id);
        if(null != history){
        	history.close();
		}
    }

    @Override
	public Map<String, ? extends IInternalVersionHistory<?>> getHistories() {
        // Callers get a read-only view that still reflects later additions and removals.
        return Collections.unmodifiableMap(this.historyById);
    }

    @Override
	public String toString() {
		return ToStringBuilder.describe(this)
				.append("lastEpochId", getLatestEpoch())
				.toString();
	}

	private long getLatestEpoch() {
		// The latest epoch is the largest current epoch across histories, or the initial epoch id
		// when none is registered; for histories at 3 and 7 it is 7.
		return this.historyById.values()
				.stream()
				.mapToLong(IEpochHistory::getCurrentEpoch)
				.max()
				.orElse(Epoch.INITIAL_EPOCH.getId());
	}

	@JmxOperation(name = "showBranches", desc = "Show trees with branches", params = {})
    public String jmxShowBranches() {
		final StringBuilder sb = new StringBuilder()
				.append("It does not print all epochs in histories but only: ")
				.append("the first epoch of a branch, ")
				.append("the latest epoch of a branch and ")
				.append("the epoch on which a branch was created.")
				.append(System.lineSeparator())
				.append("Parentheses surrounding an epoch means it is released.")
				.append(System.lineSeparator())
				.append(System.lineSeparator());
		// The first flag suppresses the separator before the first history, so each later history
		// is preceded by two line breaks.
		boolean first = true;
        for (final Map.Entry<?, VersionHistoryT> entry : this.historyById.entrySet()) {
        	final VersionHistoryT h = entry.getValue();
			if (first) {
				first = false;
			} else {
				sb.append(System.lineSeparator()).append(System.lineSeparator());
			}
            sb.append(entry.getKey()).append(System.lineSeparator());
			sb.append(BranchPrinter.print(h));
        }
        return sb.toString();
    }
    
    @JmxOperation(name = "releaseEpochs", desc = "Release a range of epochs (inclusive).", params = { "branch", "from", "to"})
    public String jmxReleaseEpochs(final String branch, final long from, final long to) {
    		// This JMX operation, like discard and forceDiscardEpochs below, performs its action
    		// and then returns getEpochsUsage so the caller sees the effect.
    		releaseEpochs(branch, from, to);
            return getEpochsUsage();
    }
    
    
    @JmxOperation(name = "discard", desc = "Clean up resources that are only reachable by versions that do not exist anymore.", params = { })
    public String jmxDiscard() {
            discard();
            return getEpochsUsage();
    }
    
    @JmxOperation(name = "forceDiscardEpochs", desc = "Clean up resources of the given versions, even if they are in use. Supported format for epochs are singles epochs and ranges:" + "for example 0,1,2,3 or 0-12 or 0-3,12-15", params = "epochs")
    public String jmxForceDiscardEpochs(final String epochs) {
			// The text is parsed into a set of epoch ids, in the format the operation description
			// gives, and the predicate selects the nodes whose epoch id is in that set.
			final TLongHashSet discarded = new TLongHashSet(IEpoch.parseVersionsRanges(epochs));
			forceDiscardEpochs(node -> discarded.contains(node.getEpoch().getId()));
			return getEpochsUsage();
    }
    
	@JmxOperation(desc = "Get some statistics about deleted and discarded epochs.", params = {})
	public String getEpochsUsage() {
		final StringBuilder sb = new StringBuilder();
		for(final VersionHistoryT history : this.historyById.values()){
			
			// Only VersionHistory instances contribute text, each preceded by two line separators;
			// other history types add nothing.
			if (history instanceof VersionHistory) {
				sb.append(System.lineSeparator());
				sb.append(System.lineSeparator());
				((VersionHistory) history).enrichJmxMessage(sb);
			}
		}
		return sb.toString();
	}

	@JmxAttribute(desc = "Chunks garbage collection factor")
	public double getChunkCompressionFactor() {
		return Chunks.getChunkGarbageCollectionFactor();
	}

	@JmxOperation(desc = "Sets chunk garbage collection factor for the whole application.", params = "garbage collection factor (between 0 and 1)")
	public static void setChunkCompressionFactor(final double chunkCompressionFactor) {
		Chunks.setChunkGarbageCollectionFactor(chunkCompressionFactor);
	}
	
	@JmxChildren
	public Map<String, ? extends Object> getChildren() {
		return getHistories();
	}

}
