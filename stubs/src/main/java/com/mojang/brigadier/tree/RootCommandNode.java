// Stand-in for Mojang brigadier's RootCommandNode: the nameless top of the stand-in's command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import java.util.Map;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super("", null, null); }

    @Override
    public boolean parse(StringReader reader, Map<String, Object> arguments) { return true; }
}
