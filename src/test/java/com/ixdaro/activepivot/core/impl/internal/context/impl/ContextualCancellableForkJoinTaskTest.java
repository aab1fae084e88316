package com.ixdaro.activepivot.core.impl.internal.context.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.tech.concurrency.internal.cancellable.ICancellableTask;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.InternalCancellationUtils;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/** A contextual task unwinds its user context and its current task in reverse order of setting them. */
class ContextualCancellableForkJoinTaskTest {

	@Test
	void restoresTheUserContextWhileStillTheCurrentTask() {
		final AtomicReference<ICancellableTask> taskAtRestore = new AtomicReference<>();
		final Context context = new Context() {
			@Override
			public void restore(IContextSnapshot previousContext) {
				taskAtRestore.set(InternalCancellationUtils.getCurrentTask());
				super.restore(previousContext);
			}
		};
		final ContextualCancellableRecursiveTask<String> task = new ContextualCancellableRecursiveTask<>(context) {
			@Override
			protected String compute() {
				return "done";
			}
		};

		assertThat(task.invoke()).isEqualTo("done");

		assertThat(taskAtRestore.get()).isSameAs(task);
		assertThat(InternalCancellationUtils.getCurrentTask()).isNull();
	}

}
