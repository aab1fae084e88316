package com.ixdaro.activepivot.core.intf.internal.contribution;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotSchema;

import java.util.concurrent.CompletionStage;

/**
 * Data contributor that will feed an {@link IActivePivotSchema}.
 *
 */
public interface IDataContributor {

	/**
	 * Starts the contributor.
	 *
	 * Depending on the contributor mechanisms, it might do several things (e.g. load data, start listening to the
	 * updates, etc.).
	 *
	 * The user can wait until the initialization is done using the {@link CompletionStage} the function returns.
	 * However, if the initialization fails, then the {@link CompletionStage} will complete exceptionally with a
	 * {@link ContributionException}.
	 *
	 * When {@link #stop()} has been called, it is possible to start the contributor again by another call to
	 * {@link #start(boolean)}.
	 *
	 * @param isReinitialisation Indicates whether it is a reinitialization or not
	 * @return The {@link CompletionStage} that, for asynchronous implementations, can be used to wait for the
	 * initialization to be done
	 */
	CompletionStage<Void> start(boolean isReinitialisation);

	/**
	 * Stops the contributor.
	 *
	 * For asynchronous implementations, the method must be thread-safe and synchronous.
	 *
	 * When the method returns, no more contribution must be sent to the schema. If it is necessary to do some
	 * asynchronous tasks before returning, then the method must wait for their completion.
	 */
	void stop();

	/**
	 * Injects the schema to the contributor.
	 *
	 * <p><b>IMPORTANT</b>: it is necessary that the contributor has no losses when setting the schema to a fully
	 * initialized contributor (e.g. when it happens after the {@link #start(boolean)} has succeeded).
	 *
	 * @param schema The schema in which the contributor will contribute
	 */
	void setSchema(IActivePivotSchema schema);

	/** Interface for objects that receive an {@link IDataContributor}. */
	public static interface IDataContributorAware {

		/**
		 * Sets the data contributor.
		 *
		 * @param contributor The {@link IDataContributor} to set.
		 */
		void setDataContributor(final IDataContributor contributor);

		/**
		 * Binds the passed {@link IDataContributor} if the given object supports it.
		 *
		 * @param instance    The object, likely of an arbitrary type, that might support the binding
		 * @param contributor The {@link IDataContributor} to bind
		 */
		public static void bindIfNeeded(final Object instance, final IDataContributor contributor) {
			// Objects not implementing IDataContributorAware are silently ignored, so this can be
			// called on any instance without a type check; a null instance also fails instanceof
			// and is skipped.
			if (instance instanceof IDataContributorAware) {
				((IDataContributorAware) instance).setDataContributor(contributor);
			}
		}
	}

}
