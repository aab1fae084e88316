package com.ixdaro.activepivot.core.impl.internal.query.impl;

import com.ixdaro.activepivot.core.intf.api.query.realtime.IGetAggregatesContinuousQuery;
import com.ixdaro.activepivot.core.intf.internal.query.IMultiGetAggregatesNotificationQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of {@link IMultiGetAggregatesNotificationQuery}
 */
public class MultiGetAggregatesNotificationQuery implements IMultiGetAggregatesNotificationQuery {

	/** Serial version UID. */
	private static final long serialVersionUID = -312290091544686258L;

	// Query fields //

	/** The list of children GAQ */
	protected List<IGetAggregatesContinuousQuery> childrenGAQs = null;

	/** Indicates if this multiple get aggregates query will listen new or removed members/values */
	protected boolean newOrRemovedMembers = false;

	/** Boolean used to verify that newOrRemovedMembers has been set. */
	protected boolean isNewOrRemovedMembersSet = false;

	// Query extended fields //

	/** The query mdx. */
	protected String mdx;

	// Class constructors //

	/**
	 * Constructs a default multiple get aggregates query notification.
	 */
	public MultiGetAggregatesNotificationQuery() {
		// Leaves the children and the flag unset, so each of their setters can be called once.
		super();
	}

	/**
	 * Constructs a multiple get aggregates query from the given child list, it will be immutable,
	 * hence be careful of child being modified in this list that are also in the children list.
	 *
	 * @param childGaqs  the children already computed.
	 * @param newOrRemovedMembersNotification whether new or removed members are listened to.
	 * @param mdx      the generating mdx.
	 */
	public MultiGetAggregatesNotificationQuery(
			final List<IGetAggregatesContinuousQuery> childGaqs,
			final boolean newOrRemovedMembersNotification,
			final String mdx) {
		// Stores an unmodifiable copy, so later changes to the given list are not seen; a null
		// list throws here.
		super();
		this.childrenGAQs = Collections.unmodifiableList(new ArrayList<>(childGaqs));
		this.newOrRemovedMembers = newOrRemovedMembersNotification;
		this.isNewOrRemovedMembersSet = true;
		this.mdx = mdx;
	}

	/* ***************** *
	 * Query extension *
	 * ***************** */

	@Override
	public String getMdx() {
		return this.mdx;
	}

	/**
	 * Sets the query mdx.
	 *
	 * @param mdx the mdx to set.
	 */
	public void setMdx(final String mdx) {
		this.mdx = mdx;
	}

	/**
	 * @see IMultiGetAggregatesNotificationQuery#getChildrenGAQs()
	 */
	@Override
	public List<IGetAggregatesContinuousQuery> getChildrenGAQs() {
		return this.childrenGAQs;
	}

	/**
	 * Sets the children GetAggregates queries without modifying the given list.
	 *
	 * @param childGaqs the children GetAggregates queries.
	 * @exception IllegalStateException if the children GAQ is already set.
	 */
	public void setChildrenGAQs(final List<IGetAggregatesContinuousQuery> childGaqs)
			throws IllegalStateException {
		// Children can be set only once; a null argument still counts as set, as an empty list.
		if (null != this.childrenGAQs) {
			throw new IllegalStateException("Cannot set again the group");
		}
		if (null == childGaqs) {
			this.childrenGAQs = Collections.emptyList();
		} else {
			// Unlike the constructor, the given list is stored without copying it.
			this.childrenGAQs = childGaqs;
		}
	}

	/**
	 * @see IMultiGetAggregatesNotificationQuery#listenNewOrRemovedMembers()
	 */
	@Override
	public boolean listenNewOrRemovedMembers() {
		return this.newOrRemovedMembers;
	}

	/**
	 * May be called only once, and never after the full constructor, which already marks the flag
	 * as set.
	 */
	public void setNewOrRemovedMembers(boolean newOrRemovedMembers) throws IllegalStateException {
		if (this.isNewOrRemovedMembersSet) {
			throw new IllegalStateException("Cannot set again newOrRemovedMembers");
		}
		this.newOrRemovedMembers = newOrRemovedMembers;
		this.isNewOrRemovedMembersSet = true;
	}

	/**
	 * Must match the key this class is registered under in QueryExtendedPlugin.
	 */
	@Override
	public String getType() {
		return "MULTI_GET_AGGREGATES";
	}

	@Override
	public String toString() {
		return "MultiGetAggregatesNotificationQuery [childrenGAQs="
				+ this.childrenGAQs
				+ ", newOrRemovedMembers="
				+ this.newOrRemovedMembers
				+ ", isNewOrRemovedMembersSet="
				+ this.isNewOrRemovedMembersSet
				+ ", mdx="
				+ this.mdx
				+ "]";
	}
}
