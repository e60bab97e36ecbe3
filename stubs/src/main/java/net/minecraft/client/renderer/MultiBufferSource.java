// Stand-in for Minecraft's MultiBufferSource: where renderers put what they draw; there is no 3-D rendering.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

public interface MultiBufferSource {
    /** A source that takes nothing. */
    MultiBufferSource NONE = new MultiBufferSource() {};

    /** The buffers of one frame: with no vertices to fill, each thing drawn into them is kept as a short description. */
    class BufferSource implements MultiBufferSource {
        private final List<String> drawn = new ArrayList<>();

        public void record(String what) { drawn.add(what); }

        public List<String> drawn() { return drawn; }
    }
}
