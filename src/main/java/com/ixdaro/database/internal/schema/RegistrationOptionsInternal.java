package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.query.RegistrationOptions;
import com.ixdaro.database.internal.view.StreamingViewId;

import jakarta.annotation.Nullable;

import java.util.Set;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Options to be passed when a {@link com.ixdaro.database.api.query.IStreamListViewListener listener} is
 * registered on the database
 *
 */
@Getter
@ToString
@EqualsAndHashCode
@Builder(toBuilder = true)
public class RegistrationOptionsInternal {

	/**
	 * Whether to send initial view as a stream result once the listener is registered on the database
	 */
	@Builder.Default
	private boolean sendInitialView = true;

	/**
	 * The branch on which the listener is registered or {@code null} for the master
	 */
	@Nullable
	@Builder.Default
	private String branch = RegistrationOptions.DEFAULT_BRANCH;

	/**
	 * whether the initial view as well as every transaction diff should be sent as arrays of int representing
	 * SpecificValue IDs in IDictionaries
	 */
	@Builder.Default
	private boolean dictionarizedListStream = false;

	/**
	 * If the underlying list must send an initial view when registering the listener, this is the set of
	 * ids of views for which no initial view should be sent. Otherwise the value does not matter.
	 */
	@Builder.Default
	private Set<StreamingViewId> noInitialView = Set.of();

	/**
	 * Copies only the three public options; noInitialView always keeps its default empty set, so
	 * callers needing exclusions must use toBuilder afterwards.
	 */
	public static RegistrationOptionsInternal of(RegistrationOptions options) {
		return builder()
				.sendInitialView(options.isSendInitialView())
				.branch(options.getBranch())
				.dictionarizedListStream(options.isDictionarized())
				.build();
	}

	/**
	 * Every field takes its builder default: initial view sent, default branch, not dictionarized,
	 * no excluded views.
	 */
	public static RegistrationOptionsInternal defaults() {
		return builder().build();
	}

}
