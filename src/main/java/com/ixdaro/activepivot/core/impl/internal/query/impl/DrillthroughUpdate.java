package com.ixdaro.activepivot.core.impl.internal.query.impl;

import com.ixdaro.activepivot.core.intf.api.query.realtime.IDrillthroughUpdate;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughRow;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQuery;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.internal.query.ContinuousQueryUpdate;

import java.util.List;

/**
 * Implementation of {@link IDrillthroughUpdate}. See also {@link
 * ContinuousQueryUpdate}.
 */
public class DrillthroughUpdate extends ContinuousQueryUpdate<List<IDrillthroughRow>>
	implements IDrillthroughUpdate {

	/** The epoch of this update */
	protected final long epoch;

	/** A list of before and after combinations of {@link IDrillthroughRow}s */
	protected final IPair<List<IDrillthroughRow>, List<IDrillthroughRow>> updated;

	/**
	 * <code>true</code> if this update represents a refresh of the continuous query.
	 *
	 * @see #isRefreshed()
	 */
	protected final boolean refresh;

	/**
	 * Constructs a new <code>DrillthroughUpdate</code>.
	 *
	 * @param epoch the epoch of this update
	 * @param continuousQuery the continuous query being updated
	 * @param event the event that triggered the update
	 * @param added the added rows
	 * @param removed the removed rows
	 * @param updated the old and new versions of the updated rows
	 * @param refresh whether this update is a refresh
	 */
	public DrillthroughUpdate(
			final long epoch,
			final IContinuousQuery<List<IDrillthroughRow>, ?> continuousQuery,
			final Object event,
			final List<IDrillthroughRow> added,
			final List<IDrillthroughRow> removed,
			final IPair<List<IDrillthroughRow>, List<IDrillthroughRow>> updated,
			final boolean refresh) {
		// Added and removed rows are held by the superclass; this class only adds the epoch, the
		// paired updated rows and the refresh flag.
		super(continuousQuery, event, added, removed);
		this.epoch = epoch;
		this.updated = updated;
		this.refresh = refresh;
	}

	/** {@inheritDoc} */
	@Override
	public long getEpoch() {
		return this.epoch;
	}

	/** {@inheritDoc} */
	@Override
	public IPair<List<IDrillthroughRow>, List<IDrillthroughRow>> getUpdated() {
		return this.updated;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isRefreshed() {
		return this.refresh;
	}

	/**
	 * Assumes the updated pair is non-null and that both sides have the same size, with old and
	 * new versions of a row sharing an index; a shorter right-hand list makes this throw.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("added \n");
		for (final IDrillthroughRow a : added) {
			sb.append(a);
			sb.append("\n");
		}
		sb.append("removed \n");
		for (final IDrillthroughRow r : this.removed) {
			sb.append(r);
			sb.append("\n");
		}
		sb.append("updated \n");
		final List<IDrillthroughRow> old = this.updated.getLeft();
		final List<IDrillthroughRow> newD = this.updated.getRight();
		// Pairs each old row with the new row at the same position, one line per pair.
		for (int i = 0; i < old.size(); i++) {
			sb.append("old ").append(old.get(i)).append("new ").append(newD.get(i)).append("\n");
		}
		return sb.toString();
	}
}
