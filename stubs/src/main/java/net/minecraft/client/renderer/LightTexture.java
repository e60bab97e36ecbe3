// Stand-in for Minecraft's LightTexture: only the packing of block and sky light into one int.
package net.minecraft.client.renderer;

public final class LightTexture {
    public static final int FULL_BRIGHT = pack(15, 15);

    private LightTexture() {}

    /** Block light in bits 4-7, sky light in bits 20-23. */
    public static int pack(int blockLight, int skyLight) { return blockLight << 4 | skyLight << 20; }

    public static int block(int packed) { return packed >> 4 & 0xF; }
}
