package com.ixdaro.tech.core.api.function;

import java.io.Serializable;
import java.util.function.Consumer;

/** A {@link Consumer} that is also {@link Serializable}. */
@FunctionalInterface
public interface SerializableConsumer<T> extends Consumer<T>, Serializable {}
