// Stand-in for Minecraft's Holder: a reference to a registered value, only what Dorrovio calls.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    record Direct<T>(T value) implements Holder<T> {}

    /** A holder bound to a registry entry. */
    class Reference<T> implements Holder<T> {
        private final T value;

        public Reference(T value) {
            this.value = value;
        }

        @Override
        public T value() { return value; }
    }
}
