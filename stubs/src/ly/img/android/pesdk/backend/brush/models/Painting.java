package ly.img.android.pesdk.backend.brush.models;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the photo editor SDK's Painting (the SDK is not served): the strokes drawn with the
 * brush, in a list that is locked while it is changed.
 */
public class Painting {

    public static class PaintingChunkList extends ArrayList<PaintChunk> {

        private final ReentrantLock lock = new ReentrantLock();

        public void lock() {
            lock.lock();
        }

        public void unlock() {
            lock.unlock();
        }
    }

    private final PaintingChunkList paintChunks = new PaintingChunkList();

    public PaintingChunkList getPaintChunks() {
        return paintChunks;
    }
}
