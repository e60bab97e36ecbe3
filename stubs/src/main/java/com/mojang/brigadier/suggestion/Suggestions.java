// Stand-in for Mojang brigadier's Suggestions: only what Dorrovio calls.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The completions offered for one argument, in the order they were suggested. */
public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) { this.list = List.copyOf(list); }

    public List<String> getList() { return list; }

    public boolean isEmpty() { return list.isEmpty(); }
}
