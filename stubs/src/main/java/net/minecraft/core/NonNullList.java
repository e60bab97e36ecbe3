// Stand-in for Minecraft's NonNullList: a list that refuses nulls, fixed-size with a default or growable.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import javax.annotation.Nullable;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;
    @Nullable
    private final E defaultValue;

    protected NonNullList(List<E> list, @Nullable E defaultValue) {
        this.list = list;
        this.defaultValue = defaultValue;
    }

    /** A growable list without a default. */
    public static <E> NonNullList<E> create() { return new NonNullList<>(new ArrayList<>(), null); }

    /** A list of fixed size, every element set to defaultValue. */
    @SuppressWarnings("unchecked")
    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        Objects.requireNonNull(defaultValue, "defaultValue");
        Object[] a = new Object[size];
        Arrays.fill(a, defaultValue);
        return new NonNullList<>(Arrays.asList((E[]) a), defaultValue);
    }

    /** A fixed-size list of the given elements, with defaultValue used by clear(). */
    @SafeVarargs
    public static <E> NonNullList<E> of(E defaultValue, E... elements) {
        for (E e : elements) Objects.requireNonNull(e, "element");
        return new NonNullList<>(Arrays.asList(elements.clone()), Objects.requireNonNull(defaultValue));
    }

    @Override
    public E get(int index) { return list.get(index); }

    @Override
    public E set(int index, E element) { return list.set(index, Objects.requireNonNull(element, "element")); }

    @Override
    public void add(int index, E element) { list.add(index, Objects.requireNonNull(element, "element")); }

    @Override
    public E remove(int index) { return list.remove(index); }

    @Override
    public int size() { return list.size(); }

    /** Resets every element to the default; a list without default becomes empty. */
    @Override
    public void clear() {
        if (defaultValue == null) list.clear();
        else for (int i = 0; i < list.size(); i++) list.set(i, defaultValue);
    }
}
