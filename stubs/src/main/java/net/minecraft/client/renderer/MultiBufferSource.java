// Stand-in for Minecraft 1.21.1 (not the game): buffers that batched draws (item models) go into until the batch ends.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        /** Draws what was batched; the stand-in's item renderer counts the items as they come. */
        public void endBatch() {
        }
    }
}
