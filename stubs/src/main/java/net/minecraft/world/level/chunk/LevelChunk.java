// Stand-in for Minecraft's LevelChunk: a 16x16 column view; only its block entities are asked for.
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos getPos() { return pos; }

    public Level getLevel() { return level; }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return level.blockEntitiesInChunk(pos.x, pos.z); }
}
