/*
 * Caches, for one rewriting pass, the rewritten counterpart of each version, and of each
 * sub-version keyed by its parent and sub-version key, so repeated requests for the same original
 * return the same instance. Rewritten epochs come from the injected epoch mapper and rewritten
 * bases from the injected base provider. getRewrittenVersion computes a missing version by calling
 * that version's own rewrite with this context, which lets rewriting recurse into related
 * versions. getSubVersion and getRewrittenVersionForTransition expect the entry to have been
 * recorded earlier and fail otherwise.
 */
package com.ixdaro.tech.mvcc.internal.structure.impl;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.internal.structure.IEpochMapper;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting.ISubVersionKey;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting.IVersionRewriteContext;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import lombok.Value;

/**
 * Version rewriting context implementation.
 *
 */
public class VersionRewriteContext implements IVersionRewriteContext {

	/** Key of this context. */
	protected interface IVersionKey {
	}

	@Value
	static class RewritableEntityKey<E extends IVersion> implements IVersionKey {
		E entity;
	}

	/**
	 * Value equality over both fields means a sub-version is found again only with an equal parent
	 * and an equal sub-version key.
	 */
	@Value
	static class NewSubEntityKey implements IVersionKey {
		IVersion parentEntity;
		ISubVersionKey subEntityKey;
	}

	/**
	 * Registry of all the rewritten versions within
	 * this copy. Keys identify the original versions or sub-versions.
	 * Values are rewritten instances.
	 */
	private final Map<IVersionKey, IVersion> rewrittenVersions = new ConcurrentHashMap<>();

	private final UnaryOperator<Object> rewrittenBaseProvider;

	private final IEpochMapper epochMapper;

	/**
	 * Constructs a {@link VersionRewriteContext}.
	 *
	 * @param rewrittenBaseProvider the function that provides the rewritten base
	 * @param epochMapper           the epoch mapping to use
	 */
	public VersionRewriteContext(
			final UnaryOperator<Object> rewrittenBaseProvider,
			final IEpochMapper epochMapper) {
		this.rewrittenBaseProvider = rewrittenBaseProvider;

		this.epochMapper = epochMapper;
	}

	@Override
	public IEpoch getRewrittenEpoch(final IEpoch epoch) {
		return this.epochMapper.getRewrittenEpoch(epoch);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V extends IVersionTreeRewriting> V getRewrittenVersion(final V currentVersion) {
		final IEpoch newEpoch = getRewrittenEpoch(currentVersion.getEpoch());
		final IVersionKey key = new RewritableEntityKey<>(currentVersion);
		final V rewritten = (V) getVersionOrCreate(
				key,
				() -> {
					return currentVersion.rewrite(newEpoch, this);
				});
		// A rewritten version may sit at an earlier epoch than the target but never a later one;
		// for example, a target epoch id of 5 with a version at epoch 7 fails here.
		if (rewritten.getEpochId() > newEpoch.getId()) {
			throw new IllegalStateException(
					"Issue with the rewritten version of " + currentVersion + ". " + newEpoch
							+ " < " + rewritten.getEpoch());
		}
		return rewritten;
	}

	@Override
	public <B> B getRewrittenBase(final B currentBase) {
		return (B)this.rewrittenBaseProvider.apply(currentBase);
	}

	@Override
	public void recordSubVersion(
			final IVersion newVersion,
			final IVersion currentParentVersion,
			final ISubVersionKey subVersionKey) {
		recordVersion(new NewSubEntityKey(currentParentVersion, subVersionKey), newVersion);
	}

	@Override
	public <V extends IVersion> V getSubVersion(
			final IVersion currentParentVersion,
			final ISubVersionKey subVersionKey) {
		return getVersionOrThrow(new NewSubEntityKey(currentParentVersion, subVersionKey));
	}

	@Override
	public boolean hasSubVersion(
			final IVersion currentParentVersion,
			final ISubVersionKey subVersionKey) {
		return this.rewrittenVersions.containsKey(new NewSubEntityKey(currentParentVersion, subVersionKey));
	}

	@Override
	public <V extends IVersionTreeRewriting> V getRewrittenVersionForTransition(final V currentVersion) {
		return getVersionOrThrow(new RewritableEntityKey<>(currentVersion));
	}

	/**
	 * Register the given new version value to be associated with the given key.
	 *
	 * @param key        the original value
	 * @param newVersion the new version to store
	 * @throws IllegalStateException if there has already been a version associated with the
	 *                               given value
	 */
	private void recordVersion(final IVersionKey key, final IVersion newVersion)
			throws IllegalStateException {
		// putIfAbsent makes the check and the insert one atomic step, so two threads recording the
		// same key cannot both succeed; the second one gets the exception.
		final IVersion previous = this.rewrittenVersions.putIfAbsent(key, newVersion);
		if (previous != null) {
			throw new IllegalStateException(
					"Cannot replace a version already updated: " + previous);
		}
	}

	@SuppressWarnings("unchecked")
	private <V extends IVersion, K extends IVersionKey> V getVersionOrCreate(
			final K key,
			final Supplier<? extends V> supplier) {
		V version = (V)this.rewrittenVersions.get(key);

		if (null == version) {
			// On a cache hit the supplier is not called, so a version's rewrite runs only while
			// its key has no entry yet.
			version = supplier.get();
			recordVersion(key, version);
		}
		return version;
	}

	@SuppressWarnings("unchecked")
	private <V extends IVersion> V getVersionOrThrow(final IVersionKey key) {
		final V version = (V)this.rewrittenVersions.get(key);
		// Fails with a NullPointerException naming the key and the mapper when nothing was
		// recorded, matching the throws clause declared on getSubVersion.
		return Objects.requireNonNull(
				version,
				() -> "Missing rewritten version for " + key + ". Mapper " + this.epochMapper);
	}

}
