package com.ixdaro.tech.mvcc.internal.array.impl;

import com.ixdaro.tech.bitmap.internal.impl.ChunkedBitmap;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.memory.IDiscardableChunkComponent;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.array.IMultiVersionIntegerArray;
import com.ixdaro.tech.mvcc.internal.array.squash.ISquashableIntegerArrayVersion;
import com.ixdaro.tech.mvcc.internal.impl.ATransactionalMultiVersion;
import com.ixdaro.tech.mvcc.internal.impl.Epoch;
import com.ixdaro.tech.mvcc.internal.impl.SquashUtil;
import com.ixdaro.tech.mvcc.internal.structure.IMultiVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import jakarta.annotation.Nullable;

import java.util.function.BiConsumer;

/** A class that represents an MVCC array of integers. */
public class MultiVersionIntegerArray
    extends ATransactionalMultiVersion<AIntegerArray, IntegerArrayTransaction, IntegerArrayVersion>
    implements IMultiVersionIntegerArray, IDiscardableChunkComponent, IMultiVersionTreeRewriting<MultiVersionIntegerArray> {

	/**
	 * Uses the default chunk size, so Integer.MAX_VALUE also marks unset cells here.
	 */
	public MultiVersionIntegerArray(boolean isTransient) {
		this(Chunks.DEFAULT_CHUNK_SIZE, isTransient);
	}
	
	public MultiVersionIntegerArray(int chunkSize, boolean isTransient) {
		// With no explicit empty value, Integer.MAX_VALUE marks unset cells, so it cannot also be
		// stored as a real value.
		this(chunkSize, Integer.MAX_VALUE, isTransient);
	}

	/**
	 * Starts with an initial version at Epoch.INITIAL_EPOCH, marked as the oldest version of the
	 * new base.
	 */
	public MultiVersionIntegerArray(int chunkSize, int emptyValue, boolean isTransient) {
		this(new ChunkedIntegerArray(chunkSize, emptyValue, isTransient), Epoch.INITIAL_EPOCH);
	}
	
	public MultiVersionIntegerArray(AIntegerArray array) {
		this(array, Epoch.INITIAL_EPOCH);
	}

	public MultiVersionIntegerArray(final AIntegerArray base, final IEpoch initialEpoch) {
		super(base, initialEpoch);
	}
	
	/**
	 * Adopts an existing version as the latest, with no open transaction and no new initial
	 * version. rebuild uses this to resume at the head of a rewritten chain.
	 */
	protected MultiVersionIntegerArray(final AIntegerArray base, final IntegerArrayVersion version) {
		super(base, version, null);
	}

	@Override
	protected IntegerArrayTransaction createNewTransaction() {
		// The transaction starts on the current base and may produce another one.
		// afterTransactionPrepareCommit adopts that base, and createVersion compares it with
		// previousBase.
		return new IntegerArrayTransaction(this.base);
	}

	@Override
	protected IntegerArrayVersion createVersion(final IEpoch epoch, @Nullable final IntegerArrayTransaction transaction) {
		// Without a transaction the version covers the whole current base; otherwise it covers
		// only the size the transaction reached.
		final int size = null == transaction
			? this.base.size
			: transaction.size();
		final IntegerArrayVersion version = new IntegerArrayVersion(epoch, this.base, size);
		// A transaction that swapped in a new base starts a fresh version chain, so this version
		// becomes the oldest one seen on that base.
		if(null != transaction && transaction.previousBase != this.base) {
			version.markAsOldestVersion();
		}
		return version;
	}
	
	@Override
	protected void afterTransactionPrepareCommit(final IntegerArrayTransaction transaction, final IEpoch epoch) {
		super.afterTransactionPrepareCommit(transaction, epoch);
		// Must run after the parent hook, so that versions created next for this epoch point at
		// the base the transaction produced.
		this.base = transaction.base;
	}
	 
	/**
	 * Compacts the base down to the retained rows and rebuilds the whole version chain on the new
	 * base. The returned pair holds the new multiversion and the new oldest version.
	 */
	public IPair<MultiVersionIntegerArray, IntegerArrayVersion> rebuild(final ChunkedBitmap retainingIndexes, final int oldSize, final int newSize) {
		// Read from the old base before it is rebuilt, because the chain to rewrite starts there.
		final IntegerArrayVersion oldestVersion = this.base.getOldestVersion();
		// Missing keys and missing values both read as Integer.MAX_VALUE, so a row that was not
		// retained maps to that value.
		final TIntIntMap rowsMapping = new TIntIntHashMap(1, 0.5f, Integer.MAX_VALUE, Integer.MAX_VALUE);
		// The base rebuild fills rowsMapping, so it must run before the versions are rewritten
		// with that mapping.
		final AIntegerArray newBase = this.base.rebuild(retainingIndexes, oldSize, newSize, rowsMapping);
		final IntegerArrayVersion newOldestVersion = IntegerArrayVersion.createNewVersionsByChangingBase(oldestVersion, newBase, rowsMapping);
	    final IntegerArrayVersion newHead = SquashUtil.getHead(newOldestVersion);
		// The rebuilt multiversion starts at the head of the rewritten chain, not at its oldest
		// version.
		final MultiVersionIntegerArray rebuiltMultiversion = new MultiVersionIntegerArray(newBase, newHead);
		// The base keeps a link to the start of its chain; an older rebuild would still point at
		// the previous base.
		newBase.setOldestVersion(newOldestVersion);
	    return new Pair<>(rebuiltMultiversion, newOldestVersion);
}

	@Override
	public void setDiscardProcedure(final IDiscardProcedure procedure) {
		// Only the base held at the time of the call receives the procedure.
		this.base.setDiscardProcedure(procedure);
	}
	
	@Override
	public void drop() {
		// Clearing both the transaction and the latest version makes a later commit fail on the
		// null latest check.
		this.transaction = null;
		setLatest(null);
	}

	@Override
	public boolean isTransient() {
		return this.base.isTransient();
	}

	public void commitNewLatest(final ISquashableIntegerArrayVersion version) {
		// The cast holds only for versions made by this class; any other implementation throws
		// ClassCastException.
		final IntegerArrayVersion latestVersion = (IntegerArrayVersion) version;
		// The base is taken from the version before the version is published, so transactions
		// opened afterwards start on the base that version reads.
		this.base = latestVersion.getBase();
		setLatest(latestVersion);
	}

	@Override
	public Runnable discardChunk(int chunkId) {
		// Reads the field once, so the type check and the call act on the same base even if it is
		// swapped concurrently.
		AIntegerArray base = this.base;
		if (base instanceof IDiscardableChunkComponent) {
			return ((IDiscardableChunkComponent) base).discardChunk(chunkId);
		} else {
			// A base that cannot discard chunks gets a no-op cleaner, so callers never receive
			// null.
			return ActiveCollector.EMPTY_CLEANER;
		}
	}

	@Override
	public boolean isChunkDiscarded(int chunkId) {
		AIntegerArray base = this.base;
		if (base instanceof IDiscardableChunkComponent) {
			return ((IDiscardableChunkComponent) base).isChunkDiscarded(chunkId);
		} else {
			// A base without chunk discard support never reports a chunk as discarded.
			return false;
		}
	}

	@Override
	public Runnable destroy() {
		return this.base.destroy();
	}

	@Override
	public ATasksPerNumaNode compress(boolean destroyOnly) {
		return base.compress(destroyOnly);
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
	
		// Statistics are computed against the most recent version, so rows visible only to older
		// versions may not be counted.
		return this.base.getMemoryStatistic(getMostRecentVersion(), blockIdsCollector);
	}

	@Override
	public MultiVersionIntegerArray spawnMultiVersionTree(BiConsumer<Object, Object> oldNewMappingConsumer) {
		// The base is shared: it is mapped to itself.
		oldNewMappingConsumer.accept(this.base, this.base);
		// The spawned tree starts from the initial epoch and does not carry over this object's
		// versions.
		return new MultiVersionIntegerArray(this.base);
	}
   

}
