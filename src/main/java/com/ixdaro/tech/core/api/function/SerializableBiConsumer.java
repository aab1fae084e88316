package com.ixdaro.tech.core.api.function;

import java.io.Serializable;
import java.util.function.BiConsumer;

/** A {@link BiConsumer} that is also {@link Serializable}. */
@FunctionalInterface
public interface SerializableBiConsumer<T, U> extends BiConsumer<T, U>, Serializable {}
