// Stand-in for Minecraft's MultiBufferSource: where renderers would put their vertices; there is no 3-D rendering.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    /** A source that takes nothing. */
    MultiBufferSource NONE = new MultiBufferSource() {};
}
