package com.ixdaro.tech.mvcc.internal.structure;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersion;

import java.util.function.Consumer;

/**
 * Extends {@link IVersion} with {@link #rewrite(IEpoch, IVersionRewriteContext)}.
 *
 * @see IVersion
 * @see IVersionRewriteContext
 */
public interface IVersionTreeRewriting extends IVersion {

	/**
	 * Returns the version rewritten for the given epoch.
	 * Implementations must ensure that any element <T> of a table base <A> referenced in <B> is handled through
	 * the rewrite context for the rewriting algorithm to work (see {@link #registerUnderlyingBases(Consumer)}).
	 * Note that the other component of any basic version <B> must implement the {@link ICloneable} interface to allow
	 * for the creation of the rewritten version. Implementations must ensure that this method is called
	 * by the {@link IMultiVersionTreeRewriting#spawnMultiVersionTree(BiConsumer)} algorithm.
	 *
	 * @param epoch the epoch of the rewritten version
	 * @param context the ongoing rewriting context (to fetch other required data during the rewriting
	 * @return the rewritten version for the given epoch.
	 */
	IVersionTreeRewriting rewrite(IEpoch epoch, IVersionRewriteContext context);

	/**
	 * Registers the underlying necessary <A> table bases for {@link #rewrite(IEpoch, IVersionRewriteContext)}.
	 * Implementations must ensure that, if this method is not called,
	 * no element of the referenced <A> tables nor <A> table itself is referenced by this version.
	 *
	 * @param registrationListener the registration listener
	 */
	void registerUnderlyingBases(Consumer<Object> registrationListener);

	/**
	 * Keys for sub version rewriting.
	 */
	interface ISubVersionKey {}

	/**
	 * Context for version tree rewriting. It enables one to rewrite a version (through
	 * {@link IVersionTreeRewriting#rewrite(IEpoch, IVersionRewriteContext)}) by keeping track
	 * of the already rewritten values.
	 * <p>
	 * Storing and being able the rewritten versions is essential to keep the reflexivity of the versions regarding
	 * the underlying bases from which they have been rewritten.
	 */
	interface IVersionRewriteContext {

		/**
		 * Return the rewritten version instance for the given potential entity <B>.
		 * This method automatically handles the necessary registration of <B>, so that further calls
		 * will return the exact same rewritten version. This is essential to maintain the reflexivity property
		 * of the versions (see {@link IVersionTreeRewriting}).
		 * If not done previously, the rewritten version is calculated through
		 * {@link IVersionTreeRewriting#rewrite(IEpoch, IVersionRewriteContext)}.
		 *
		 * @param currentVersion the version to rewrite ; never <i>null</i>.
		 * @param <V>            The type of the version to rewrite.
		 * @return the rewritten version ; never <i>null</i>.
		 * @throws NullPointerException           if the given <B> is <i>null</i>.
		 * @throws IllegalArgumentException       if the given <B> is not a current version
		 *                                        for the current multi version table the function is applied to (see
		 *                                        \{@link IMultiVersionTree#isCurrentVersion(IVersionTreeRewriting)}).
		 * @throws java.util.NoSuchElementException if there does not exist
		 *                                        any version for the epoch associated to the given version <B> (see
		 *                                        {@link IVersion#getEpochId()}).
		 */
		<V extends IVersionTreeRewriting> V getRewrittenVersion(V currentVersion);

		/**
		 * Return the rewritten base instance for the given potential base <B>.
		 *
		 * @param currentBase the base to rewrite ; never <i>null</i>
		 * @param <B>         The type of the base to rewrite
		 * @return the rewritten base ; never <i>null</i>
		 */
		<B> B getRewrittenBase(B currentBase);

		/**
		 * @param epoch the epoch to rewrite
		 * @return epoch the rewritten epoch
		 */
		IEpoch getRewrittenEpoch(IEpoch epoch);

		/**
		 * Records a new version for the given version and {@link ISubVersionKey sub-version key}.
		 *
		 * @param newVersion           the new sub-version
		 * @param currentParentVersion the parent current version
		 * @param subVersionKey        the sub-version key
		 * @throws IllegalStateException if a version has already been registered for the given arguments
		 */
		void recordSubVersion(
				IVersion newVersion, IVersion currentParentVersion, ISubVersionKey subVersionKey)
				throws IllegalStateException;

		/**
		 * Returns the rewritten sub-version for the given parent version and {@link ISubVersionKey sub-version key}.
		 * If the user is sure that there is a sub version at hand for those values, it is preferred to use this method that
		 * {@link #hasSubVersion(IVersion, ISubVersionKey)} and then this one as it would be
		 * computationally redundant and it might lead to bugs in some circumstances.
		 *
		 * @param currentParentVersion the original parent version (not a rewriting
		 *                             context related one)
		 * @param subVersionKey        the sub-version key
		 * @param <V>                  the type of the version to fetch
		 * @return the corresponding rewritten sub-version
		 */
		<V extends IVersion> V getSubVersion(
				IVersion currentParentVersion, ISubVersionKey subVersionKey)
				throws NullPointerException;

		/**
		 * Returns whether the given parent version and
		 * {@link ISubVersionKey sub-version key} correspond to an existing sub-version.
		 *
		 * @param currentParentVersion the original parent version (not a rewriting
		 *                             context related one)
		 * @param subVersionKey        the sub-version key
		 * @return whether there exists a sub-version for the given parent version and identifier
		 */
		boolean hasSubVersion(IVersion currentParentVersion, ISubVersionKey subVersionKey);

		/**
		 * Returns the next version for the given entity.
		 * Note that this method is used to enable partial transition
		 * in case {@link ISubVersionKey sub operations}
		 * require additional information from other versions fluctuating through context.
		 *
		 * @param currentVersion the version for which to do a partial transition
		 *                       (registered)
		 * @param <V>            the type of the sub version
		 * @return the next version for the entity associated to the given current version
		 */
		<V extends IVersionTreeRewriting> V getRewrittenVersionForTransition(V currentVersion);
	}

}
