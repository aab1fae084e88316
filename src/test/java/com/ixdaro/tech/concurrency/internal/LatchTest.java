package com.ixdaro.tech.concurrency.internal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** Completing a latch releases the threads waiting on it. */
class LatchTest {

	@Test
	void completionWakesEveryWaiter() throws Exception {
		final Latch latch = new Latch();
		latch.increment();
		final Thread first = new Thread(latch::awaitCompletion);
		final Thread second = new Thread(latch::awaitCompletion);
		first.setDaemon(true);
		second.setDaemon(true);
		first.start();
		second.start();
		while (first.getState() != Thread.State.WAITING || second.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}

		latch.shutdown();
		latch.decrement();
		first.join(5_000);
		second.join(5_000);

		assertThat(first.isAlive()).isFalse();
		assertThat(second.isAlive()).isFalse();
	}

	@Test
	void secondShutdownKeepsTheCompletion() {
		final Latch latch = new Latch();
		final AtomicInteger completions = new AtomicInteger();
		latch.setCompletion(completions::incrementAndGet);
		latch.increment();
		latch.shutdown();

		assertThatThrownBy(latch::shutdown).isInstanceOf(IllegalStateException.class);
		latch.decrement();

		assertThat(completions.get()).isEqualTo(1);
	}

}
