// Stand-in for Minecraft's LevelReader: heightmaps, chunk presence and brightness on top of block access.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    int getHeight(Heightmap.Types type, int x, int z);

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    /** Every chunk of the stand-in's world exists. */
    default boolean hasChunk(int chunkX, int chunkZ) { return true; }

    default boolean hasChunksAt(int fromX, int fromZ, int toX, int toZ) { return true; }

    /** Sky light is full above the surface; block light is what the block itself emits. */
    default int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return pos.getY() >= getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ()) ? 15 : 0;
        return getBlockState(pos).getLightEmission(this, pos);
    }
}
