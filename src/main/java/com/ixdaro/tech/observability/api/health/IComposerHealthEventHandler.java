package com.ixdaro.tech.observability.api.health;

/**
 * {@link IHealthEventHandler} able to receive Composer-specific events.
 */
public interface IComposerHealthEventHandler extends IHealthEventHandler {

	/**
	 * Callback for a {@link JvmMemoryReport}, reporting on the JVM (memory and garbage collections).
	 *
	 * @param report the received report
	 */
	default void onJvmMemoryReport(JvmMemoryReport report) {
		// Handlers that do not override this still receive the report, through the generic
		// fallback, instead of silently dropping it.
		onUnknownEvent(report);
	}

	/**
	 * Composer-specific implementation of {@link IHealthEvent}.
	 */
	interface IComposerHealthEvent extends IHealthEvent {

		@Override
		default void accept(IHealthEventHandler handler) {
			// Double dispatch: only a Composer-aware handler gets the typed callback; any other
			// handler falls back to onUnknownEvent, so plain handlers stay compatible.
			if (handler instanceof IComposerHealthEventHandler composerHealthEventHandler) {
				accept(composerHealthEventHandler);
			} else {
				handler.onUnknownEvent(this);
			}
		}

		/**
		 * Callback method accepting an {@link IComposerHealthEventHandler}.
		 *
		 * @param handler the handler to notify
		 */
		void accept(IComposerHealthEventHandler handler);
	}
}
