/*
 * Collects the shared services used when creating a datastore: an epoch creator, an epoch manager,
 * a branch permissions manager, a clock and a dictionary provider. Instances come only from the
 * nested builder. Each builder setter accepts a value once, and build() fills defaults for
 * everything except the branch permissions manager before calling the private all-args
 * constructor. The resulting context is immutable and exposes Lombok getters.
 */
package com.ixdaro.database.internal.setting;

import com.ixdaro.tech.core.internal.time.ITimeSupplier;
import com.ixdaro.tech.core.internal.time.impl.SystemTimeSupplier;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;
import com.ixdaro.tech.dictionaries.internal.provider.impl.BasicApplicationDictionaryProvider;
import com.ixdaro.tech.mvcc.api.IEpochManager;
import com.ixdaro.tech.mvcc.api.policy.KeepLastEpochPolicy;
import com.ixdaro.tech.mvcc.api.security.IBranchPermissionsManager;
import com.ixdaro.tech.mvcc.internal.IAdvancedEpochManager;
import com.ixdaro.tech.mvcc.internal.IEpochCreator;
import com.ixdaro.tech.mvcc.internal.impl.EpochCreator;
import com.ixdaro.tech.mvcc.internal.impl.EpochManager;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

/**
 *
 * Utility class for handling shared settings when creating a datastore.
 *
 *
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class CreationContext {

	/** The domain of the Database. */
	public static final String DATABASE_DOMAIN = "DATABASE";

	/** The domain of the Datastore. */
	public static final String DATASTORE_DOMAIN = "DATASTORE";

	/** The domain of the ActivePivot. */
	public static final String ACTIVEPIVOT_DOMAIN = "PIVOT";

	/** The epoch creator. */
	@NonNull
	private final IEpochCreator epochCreator;

	/** The epoch manager. */
	@NonNull
	private final IAdvancedEpochManager epochManager;

	/** The branch permissions manager. */
	@NonNull
	private final IBranchPermissionsManager branchPermissionsManager;

	/** The clock. */
	@NonNull
	private final ITimeSupplier clock;

	/** The dictionary provider. */
	@NonNull
	private final IApplicationDictionaryProvider dictionaryProvider;

	/**
	 * Returns a fresh builder with every field unset, so each call gives an independent builder.
	 */
	public static CreationContextBuilder builder() {
		return new CreationContextBuilder();
	}

	/** A POJO builder for {@link CreationContext} */
	public static class CreationContextBuilder {

		/**
		 * A null field means not yet set; the setters and build() rely on this to decide whether
		 * to accept a value or apply a default.
		 */
		protected IAdvancedEpochManager epochManager;

		protected IBranchPermissionsManager branchPermissionsManager;

		protected IEpochCreator epochCreator;

		protected ITimeSupplier clock;

		protected IApplicationDictionaryProvider dictionaryProvider;

		/**
		 * Accepts the creator when none is set or when the same instance, compared by reference,
		 * is passed again; a different instance throws IllegalStateException, so a value cannot be
		 * silently replaced. The other four setters follow the same rule.
		 */
		public CreationContextBuilder epochCreator(@NonNull final IEpochCreator epochCreator) {
			if (this.epochCreator == null || this.epochCreator == epochCreator) {
				this.epochCreator = epochCreator;
			} else {
				throw new IllegalStateException(
					"You cannot set the epoch creator twice while building the same CreationContext.");
			}
			return this;
		}

		public CreationContextBuilder epochManager(@NonNull final IEpochManager epochManager) {
			if (this.epochManager == null || this.epochManager == epochManager) {
				// The cast requires the passed manager to also implement IAdvancedEpochManager;
				// otherwise a ClassCastException is thrown here.
				this.epochManager = (IAdvancedEpochManager) epochManager;
			} else {
				throw new IllegalStateException(
					"You cannot set the epoch manager twice while building the same CreationContext.");
			}
			return this;
		}

		public CreationContextBuilder branchPermissionsManager(
			@NonNull final IBranchPermissionsManager branchPermissionsManager) {
			if (this.branchPermissionsManager == null || this.branchPermissionsManager == branchPermissionsManager) {
				this.branchPermissionsManager = branchPermissionsManager;
			} else {
				throw new IllegalStateException(
					"You cannot set the branch permission manager twice while building the same CreationContext.");
			}
			return this;
		}

		public CreationContextBuilder clock(@NonNull final ITimeSupplier clock) {
			if (this.clock == null || this.clock == clock) {
				this.clock = clock;
			} else {
				throw new IllegalStateException(
					"You cannot set the time supplier twice while building the same CreationContext.");
			}
			return this;
		}

		public CreationContextBuilder dictionaryProvider(@NonNull final IApplicationDictionaryProvider dictionaryProvider) {
			if (this.dictionaryProvider == null || this.dictionaryProvider == dictionaryProvider) {
				this.dictionaryProvider = dictionaryProvider;
			} else {
				throw new IllegalStateException("You cannot set the dictionary provider twice while building the same CreationContext.");
			}
			return this;
		}

		/** Constructs and returns an instance of {@link CreationContext} */
		public CreationContext build() {
			// Defaults go through the setters, which accept them because the fields are still
			// null; they stay stored, so calling build() twice on one builder yields contexts
			// sharing the same default instances.
			if (epochManager == null) {
				epochManager(new EpochManager(new KeepLastEpochPolicy()));
			}
			if (clock == null) {
				clock(SystemTimeSupplier.INSTANCE);
			}
			if (epochCreator == null) {
				epochCreator(EpochCreator.withSystemTime());
			}
			if (dictionaryProvider == null) {
				dictionaryProvider(new BasicApplicationDictionaryProvider());
			}
			// No default exists for the branch permissions manager, so it must be set beforehand;
			// otherwise Lombok's null check in the constructor throws NullPointerException.
			return new CreationContext(epochCreator,
				epochManager,
				branchPermissionsManager,
				clock,
				dictionaryProvider);
		}

		/**
		 * Copies all five services of an existing context into this builder; under the once-only
		 * rule this throws IllegalStateException if the builder already holds a different instance
		 * for any of them.
		 */
		public void applyBuildingOperations(final CreationContext context) {
			epochCreator(context.getEpochCreator())
				.epochManager(context.getEpochManager())
				.branchPermissionsManager(context.getBranchPermissionsManager())
				.clock(context.getClock())
				.dictionaryProvider(context.getDictionaryProvider());
		}
	}
}
