// Stand-in for DataFixerUpper's MapCodec: blocks only name their codec; it builds a block from properties.
package com.mojang.serialization;

import java.util.function.Function;

public abstract class MapCodec<A> {
    public static <A, P> MapCodec<A> of(Function<P, A> factory) {
        return new MapCodec<>() {};
    }
}
