/*
 * Wraps a long array base as a multi-version structure in which each commit yields a
 * LongArrayVersion bound to the base current at that moment. Writes go through a
 * LongArrayTransaction built on the current base. After prepare-commit the base field switches to
 * the transaction's base, and createVersion then marks the new version as oldest when that base
 * differs from the transaction's previousBase. rebuild and spawnMultiVersionTree produce new
 * multi-versions over a rebuilt or shared base, while chunk discarding, compression, destruction
 * and memory statistics are delegated to the current base.
 */
package com.ixdaro.tech.mvcc.internal.array.impl;

import com.ixdaro.tech.bitmap.internal.impl.ChunkedBitmap;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.memory.IDiscardableChunkComponent;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.array.IMultiVersionLongArray;
import com.ixdaro.tech.mvcc.internal.array.squash.ISquashableLongArrayVersion;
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

/** A class that represents an MVCC array of longs. */
public class MultiVersionLongArray
    extends ATransactionalMultiVersion<ALongArray, LongArrayTransaction, LongArrayVersion>
    implements IMultiVersionLongArray, IDiscardableChunkComponent, IMultiVersionTreeRewriting<MultiVersionLongArray> {

	public MultiVersionLongArray(boolean isTransient) {
		this(Chunks.DEFAULT_CHUNK_SIZE, isTransient);
	}
	
	/**
	 * Empty cells read as Long.MAX_VALUE unless the three-argument constructor is used with
	 * another empty value.
	 */
	public MultiVersionLongArray(int chunkSize, boolean isTransient) {
		this(chunkSize, Long.MAX_VALUE, isTransient);
	}

	public MultiVersionLongArray(int chunkSize, long emptyValue, boolean isTransient) {
		this(new ChunkedLongArray(chunkSize, emptyValue, isTransient), Epoch.INITIAL_EPOCH);
	}
	
	public MultiVersionLongArray(ALongArray array) {
		this(array, Epoch.INITIAL_EPOCH);
	}

	public MultiVersionLongArray(final ALongArray base, final IEpoch initialEpoch) {
		super(base, initialEpoch);
	}
	
	/**
	 * Used by rebuild to start from an existing head version with no pending transaction.
	 */
	protected MultiVersionLongArray(final ALongArray base, final LongArrayVersion version) {
		super(base, version, null);
	}

	@Override
	protected LongArrayTransaction createNewTransaction() {
		return new LongArrayTransaction(this.base);
	}

	@Override
	protected LongArrayVersion createVersion(final IEpoch epoch, @Nullable final LongArrayTransaction transaction) {
		// Without a transaction the size comes from the base; otherwise the transaction's own size
		// is used.
		final int size = null == transaction
			? this.base.size
			: transaction.size();
		final LongArrayVersion version = new LongArrayVersion(epoch, this.base, size);
		// This check relies on afterTransactionPrepareCommit having already replaced this.base
		// with transaction.base, so a differing previousBase means the committed data now lives on
		// a new base and the new version is marked as the oldest on it.
		if(null != transaction && transaction.previousBase != this.base) {
			version.markAsOldestVersion();
		}
		return version;
	}
	
	@Override
	protected void afterTransactionPrepareCommit(final LongArrayTransaction transaction, final IEpoch epoch) {
		super.afterTransactionPrepareCommit(transaction, epoch);
		this.base = transaction.base;
	}
	 
	public IPair<MultiVersionLongArray, LongArrayVersion> rebuild(final ChunkedBitmap retainingIndexes, final int oldSize, final int newSize) {
		final LongArrayVersion oldestVersion = this.base.getOldestVersion();
		// Both the no-entry key and the no-entry value are Integer.MAX_VALUE, so a lookup of an
		// unmapped row returns Integer.MAX_VALUE; base.rebuild fills this map with the row mapping
		// it applied.
		final TIntIntMap rowsMapping = new TIntIntHashMap(1, 0.5f, Integer.MAX_VALUE, Integer.MAX_VALUE);
		final ALongArray newBase = this.base.rebuild(retainingIndexes, oldSize, newSize, rowsMapping);
		// The chain starting at the old oldest version is recreated on the new base through the
		// row mapping, and the head of the new chain becomes the latest version of the rebuilt
		// multi-version.
		final LongArrayVersion newOldestVersion = LongArrayVersion.createNewVersionsByChangingBase(oldestVersion, newBase, rowsMapping);
	    final LongArrayVersion newHead = SquashUtil.getHead(newOldestVersion);
		final MultiVersionLongArray rebuiltMultiversion = new MultiVersionLongArray(newBase, newHead);
		// The new base records its new oldest version, and the returned pair gives the caller both
		// the rebuilt multi-version and that oldest version.
		newBase.setOldestVersion(newOldestVersion);
	    return new Pair<>(rebuiltMultiversion, newOldestVersion);
}

	@Override
	public void setDiscardProcedure(final IDiscardProcedure procedure) {
		this.base.setDiscardProcedure(procedure);
	}
	
	@Override
	public void drop() {
		this.transaction = null;
		setLatest(null);
	}

	@Override
	public boolean isTransient() {
		return this.base.isTransient();
	}

	public void commitNewLatest(final ISquashableLongArrayVersion version) {
		final LongArrayVersion latestVersion = (LongArrayVersion) version;
		// The base is taken from the version before it is published as latest, so that base and
		// latest refer to the same array.
		this.base = latestVersion.getBase();
		setLatest(latestVersion);
	}

	@Override
	public Runnable discardChunk(int chunkId) {
		// The field is read once so that the type check and the call act on the same base, even if
		// a commit replaces this.base in between.
		ALongArray base = this.base;
		if (base instanceof IDiscardableChunkComponent) {
			return ((IDiscardableChunkComponent) base).discardChunk(chunkId);
		} else {
			// A base that cannot discard chunks gets a no-op cleaner, and isChunkDiscarded reports
			// false for it.
			return ActiveCollector.EMPTY_CLEANER;
		}
	}

	@Override
	public boolean isChunkDiscarded(int chunkId) {
		ALongArray base = this.base;
		if (base instanceof IDiscardableChunkComponent) {
			return ((IDiscardableChunkComponent) base).isChunkDiscarded(chunkId);
		} else {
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
	
		// The base computes the statistic against the most recent version.
		return this.base.getMemoryStatistic(getMostRecentVersion(), blockIdsCollector);
	}

	@Override
	public MultiVersionLongArray spawnMultiVersionTree(BiConsumer<Object, Object> oldNewMappingConsumer) {
		// The base is shared: it is mapped to itself.
		oldNewMappingConsumer.accept(this.base, this.base);
		// The copy starts its own versions at the initial epoch over the same base object.
		return new MultiVersionLongArray(this.base);
	}
   

}
