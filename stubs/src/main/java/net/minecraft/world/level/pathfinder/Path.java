// Stand-in for Minecraft's Path: the nodes a mob walks along and how far it got.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;

public class Path {
    private final List<Node> nodes;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, boolean reached) {
        this.nodes = nodes;
        this.reached = reached;
    }

    public int getNodeCount() { return nodes.size(); }

    public Node getNode(int i) { return nodes.get(i); }

    public int getNextNodeIndex() { return nextNodeIndex; }

    public void advance() { nextNodeIndex++; }

    public boolean isDone() { return nextNodeIndex >= nodes.size(); }

    public Node getEndNode() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }

    public BlockPos getNextNodePos() { return nodes.get(nextNodeIndex).asBlockPos(); }

    public boolean canReach() { return reached; }
}
