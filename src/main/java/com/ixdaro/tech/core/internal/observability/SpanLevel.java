package com.ixdaro.tech.core.internal.observability;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

/**
 * Abstract definition of the span level.
 *
 * <p>The span level will be used by the {@link Observability} class to determine whether or not the code
 * should use tracing instructions. For that, it relies on the simple class name of the caller of the
 * instrumented code. In practice, {@link Observability} uses the {@link SpanLevel#shouldCreateSpan(Object)}
 * method to determine if tracing will be performed or not depending on the system span level.</p>
 *
 * <p>The {@link #shouldCreateSpan(Object)} method relies on a caller that can be
 * the current task or a nested block (or even any object).</p>
 */
@SuppressWarnings("StaticInitializerReferencesSubClass")
public abstract class SpanLevel {

    /**
     * Creates a {@link SpanLevel} that always returns {@code false} for the
     * method {@link #shouldCreateSpan(Object)}.
     *
     * @return a {@link SpanLevel} instance such that {@link #shouldCreateSpan(Object)} always returns false
     */
    public static SpanLevel createNone() {
        // Used as the initial span level, so no tracing is requested by default.
        return new SpanLevel() {
            @Override
            public boolean shouldCreateSpan(Object o) {
                return false;
            }
        };
    }

    /**
     * Creates a {@link SpanLevel} that always returns {@code true} for the
     * method {@link #shouldCreateSpan(Object)}.
     *
     * @return a {@link SpanLevel} instance such that {@link #shouldCreateSpan(Object)} always returns true
     */
    public static SpanLevel createTask() {
        return new SpanLevel() {
            @Override
            public boolean shouldCreateSpan(Object o) {
                return true;
            }
        };
    }

    /**
     * Creates a {@link SpanLevel} that returns {@code true} for the
     * method {@link #shouldCreateSpan(Object)} when called for the {@link #DEFAULT_IMPORTANT_TASKS}.
     *
     * @return a {@link SpanLevel} instance with {@link #DEFAULT_IMPORTANT_TASKS} being the ones
     * that lead to {@link #shouldCreateSpan(Object)} returning true
     */
    public static SpanLevel createSpecific() {
        return createSpecific(DEFAULT_IMPORTANT_TASKS.toArray(new String[]{}));
    }

    /**
     * Creates a {@link SpanLevel} that returns {@code true} for the
     * method {@link #shouldCreateSpan(Object)} when called for one of the specified important tasks.
     *
     * @return a {@link SpanLevel} instance with the specified important task classes being the ones
     * that lead to {@link #shouldCreateSpan(Object)} returning true
     */
    public static SpanLevel createSpecific(String... importantTasks) {
        return new SpanLevel() {
            @Override
            public boolean shouldCreateSpan(Object o) {
                // Matching uses the simple class name only, so classes with the same simple name
                // in different packages all match; a null caller throws NullPointerException.
                return Arrays.asList(importantTasks).contains(o.getClass().getSimpleName());
            }
        };
    }

    /**
     * Parse the given string and return the corresponding {@link SpanLevel}.
     *
     * <ul>
     *   <li>NONE -> {@link SpanLevel#createNone()}</li>
     *   <li>TASK -> {@link SpanLevel#createTask()}</li>
     *   <li>SPECIFIC -> {@link SpanLevel#createSpecific()}</li>
     * </ul>
     *
     * Note: Not case-sensitive.
     *
     * @param str string to be parsed
     * @return The corresponding {@link SpanLevel}.
     * @throws ParseException If no {@link SpanLevel} corresponds to the given str.
     */
    public static SpanLevel parse(final String str) throws ParseException {
        // Upper-casing makes parsing case-insensitive; a null string throws NullPointerException
        // rather than ParseException.
        return switch (str.toUpperCase()) {
            case "NONE" -> createNone();
            case "TASK" -> createTask();
            case "SPECIFIC" -> createSpecific();
            // The error offset is always 0, as the whole string is rejected.
            default -> throw new ParseException("Invalid Span level " + str, 0);
        };
    }

    /**
     * Decides whether or not a span should be created for the given caller.
     *
     * @param caller the caller that should determine whether a span should be created or not.
     * @return true if a new span should be created, false otherwise.
     */
    public abstract boolean shouldCreateSpan(Object caller);

    /** Tasks considered "important" by default. */
    public static final List<String> DEFAULT_IMPORTANT_TASKS = List.of(
            "QueryExecutionTask",
            "MdxAsynchronousExecutionTask",
            "ProduceResultTask");

}
