package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.intf.api.realtime.IStream;
import com.ixdaro.activepivot.core.intf.api.realtime.IStreamListener;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.concurrent.atomic.AtomicLong;

/**
 * This class is used to keep track of changes in a {@link IStream}.
 * It is subscribed "on demand" and unsubscribed as soon as an event is received by this listener.
 * All the sub classes that need to be subscribed or unsubscribed should do it on the synchronized block of this class.
 *
 */
public class StampingStreamListener implements IStreamListener {

	/** The stream */
	protected final IStream<?> stream;

	/** Flag indicating wether the listener is currently subscribed to the stream. */
	protected volatile boolean isSubscribed = false;
	/** The stamp of the stream, incremented on each received event. */
	protected final AtomicLong stamp = new AtomicLong(1);

	/**
	 * Constructor
	 * @param stream The stream to follow.
	 */
	public StampingStreamListener(IStream<?> stream) {
		super();
		this.stream = stream;
	}

	/**
	 * Subscribe to the stream if not already subscribed.
	 *
	 */
	public void subscribe() {
		// Double-checked locking: the volatile flag avoids the lock on the common
		// already-subscribed path.
		if(!this.isSubscribed) {
			synchronized (this) {
				if(!this.isSubscribed) {
					doSubscribe();
				}
			}
		}
	}

	/**
	 * Subscribe to the stream.
	 */
	protected void doSubscribe() {
		// The registration check avoids adding this listener twice when the stream still holds it.
		if(!this.stream.isListenerRegistered(this)){
			this.stream.addListener(this);
		}
		this.isSubscribed = true;
	}

	/**
	 * Unsubscribe the stream is the stream was previously subscribed.
	 */
	public void unsubscribe(){
		if(!this.isSubscribed) {
			return;
		}
		synchronized (this) {
			if(!this.isSubscribed) {
				return;
			}
			// The flag is cleared before removal, so the unregistered callback sees it false and
			// does not subscribe again.
			this.isSubscribed = false;
			if(this.stream.isListenerRegistered(this)) {
				this.stream.removeListener(this);
			}
		}
	}

	/**
	 * Each event bumps the stamp so readers can detect a change by comparing stamps; the flag is
	 * cleared but the listener stays registered with the stream.
	 */
	@Override
	public synchronized <EventT> boolean onEvent(
			final IStream<EventT> stream,
			final EventT event,
			final IEpoch epoch) {
		// Update the stamp
		this.stamp.getAndIncrement();
		// The listener is unsubscribed as soon as an event is received
		this.isSubscribed = false;
		// Returns false for every event.
		return false;
	}

	@Override
	public synchronized void unregistered() {
		// When the stream drops this listener while it is still flagged as subscribed, it is added
		// back so stamps keep updating.
		if (this.isSubscribed) {
			// Still flagged as subscribed: register again with the stream.
			doSubscribe();
		}
	}

	/**
	 * @return the stamp.
	 */
	public long getStamp() {
		// The stamp starts at 1 and only increases.
		return this.stamp.get();
	}

	/**
	 * @return A flag indicating whether the listener is subscribed right now. The listener is in
	 *         charge of subscribing and unsubscribing the stream without the user intervention.
	 */
	public boolean isSubscribed() {
		return this.isSubscribed;
	}

	/**
	 * @return The stream the listener is listening to.
	 */
	public IStream<?> getStream() {
		return this.stream;
	}
}
