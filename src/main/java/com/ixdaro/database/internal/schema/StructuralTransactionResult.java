/*
 * Holds the result of a structural transaction as an ordered list of old/new version pairs,
 * together with an epoch mapper. Pairs are either passed in directly or built by merging two
 * equal-length lists index by index, and each pair must stay on one branch. The new versions are
 * derived from the pairs once, at construction. Callers can then look up the new version for an
 * old one by epoch id, or the latest old version of a branch. A static helper reads a history's
 * versions into a list in the reverse of the order it visits them.
 */
package com.ixdaro.database.internal.schema;

import com.ixdaro.tech.mvcc.internal.structure.IEpochMapper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

import lombok.Getter;
import lombok.NonNull;

@Getter
public final class StructuralTransactionResult {

	private final IEpochMapper epochMapper;
	
	// List of pairs of old and new versions
	private final List<VersionPair> versionPairs;
	
	private final List<IInternalDatabaseVersion> newVersions;
	
	public StructuralTransactionResult(IEpochMapper epochMapper, List<VersionPair> versionPairs) {
		this.versionPairs = versionPairs;
		this.epochMapper = epochMapper;
		// Built once from the pairs, in pair order, as an unmodifiable list, so it is not
		// recomputed on each read.
		this.newVersions = versionPairs.stream()
				.map(VersionPair::newVersion)
				.toList();
	}
	
	public StructuralTransactionResult(
			IEpochMapper epochMapper,
			List<? extends IInternalDatabaseVersion> oldVersions,
			List<? extends IInternalDatabaseVersion> newVersions) {
		this(epochMapper, merge(oldVersions, newVersions));
	}
	
	private static List<VersionPair> merge(List<? extends IInternalDatabaseVersion> oldVersions, List<? extends IInternalDatabaseVersion> newVersions) {
		final int size = oldVersions.size();
		if(size != newVersions.size()) {
			throw new IllegalStateException("The two lists do not have the same size: " + oldVersions.size() + " != " + newVersions.size() + ". " + oldVersions + " " + newVersions);
		}
		final List<VersionPair> result = new ArrayList<>(size);
		// Zips by position: old [a@main, b@dev] with new [a2@main, b2@dev] gives two pairs, while
		// new [a2@main, b2@main] fails at i = 1. Null entries are rejected before the branch
		// check, with the whole list in the message.
		for (int i = 0; i < size; i++) {
			var oldVersion = oldVersions.get(i);
			var newVersion = newVersions.get(i);
			result.add(new VersionPair(
					Objects.requireNonNull(oldVersion, oldVersions::toString),
					Objects.requireNonNull(newVersion, newVersions::toString)
			));
			if (!newVersion.getEpoch().getBranch().equals(oldVersion.getEpoch().getBranch())) {
				throw new IllegalStateException("Versions are not aligned: " + i + ", " + oldVersions + ", " + newVersions);
			}
		}
		return result;
	}
	
	@NonNull
	public IInternalDatabaseVersion getNewVersion(IInternalDatabaseVersion oldVersion) {
		// Matches on epoch id rather than object equality; if several pairs share the id, any one
		// of them may be returned. When none matches, the exception carries the epoch's
		// human-readable form.
		return versionPairs.stream()
				.filter(pair -> pair.oldVersion().getEpochId() == oldVersion.getEpochId())
				.map(VersionPair::newVersion)
				.findAny().orElseThrow(() -> new IllegalStateException(oldVersion.getEpoch().toHumanString()));
	}
	

	@NonNull
	public IInternalDatabaseVersion getLatestOldVersion(String branch) {
		// Walks backwards so the last pair on the branch wins: with old versions on main, dev,
		// main, the third one is returned.
		final ListIterator<VersionPair> it = versionPairs.listIterator(versionPairs.size());
		while (it.hasPrevious()) {
			final IInternalDatabaseVersion version = it.previous().oldVersion();
			if (version.getEpoch().getBranch().equals(branch)) {
				return version;
			}
		}
		throw new IllegalStateException("Cannot find version for branch: " + branch);
	}
	
	/**
	 * Reads the list of versions of the history.
	 * 
	 * @param <V> The class of the transaction version
	 * @param history A history
	 * @return The list of versions in the history
	 */
	@SuppressWarnings("unchecked")
	public static <V extends IInternalDatabaseVersion> List<V> getAllVersions(final IVersionAccessor history) {
		// addFirst reverses the visit order, so the last version visited comes first; List.copyOf
		// then returns an unmodifiable list and rejects null entries.
		final LinkedList<V> versions = new LinkedList<>();
		history.forEachVersion(v -> {
			versions.addFirst((V) v);
			return true;
		});
		return List.copyOf(versions);
	}
	
	public record VersionPair(
			IInternalDatabaseVersion oldVersion,
			IInternalDatabaseVersion newVersion
	) {
		/**
		 * Compact constructor, so both parts are checked whichever path creates the pair.
		 */
		public VersionPair {
			Objects.requireNonNull(oldVersion, "oldVersion");
			Objects.requireNonNull(newVersion, "newVersion");
		}
	}
}
