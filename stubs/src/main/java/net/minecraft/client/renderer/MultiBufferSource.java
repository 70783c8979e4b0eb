// Stand-in for Minecraft 1.21.1 (not the game): buffers that batched draws (item models) go into until the batch ends.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        private int pending;
        public int batchesEnded;

        public void add() {
            pending++;
        }

        /** Draws what was batched. */
        public void endBatch() {
            if (pending > 0) {
                batchesEnded++;
            }
            pending = 0;
        }
    }
}
