package com.ixdaro.tech.core.api.function;

import java.io.Serializable;
import java.util.function.ToDoubleFunction;

/** A {@link ToDoubleFunction} that is also {@link Serializable}. */
@FunctionalInterface
public interface SerializableToDoubleFunction<T> extends ToDoubleFunction<T>, Serializable {}
