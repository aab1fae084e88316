package com.ixdaro.tech.core.api.function;

import java.io.Serializable;
import java.util.function.Function;

/** A {@link Function} that is also {@link Serializable}. */
@FunctionalInterface
public interface SerializableFunction<T, R> extends Function<T, R>, Serializable {}
