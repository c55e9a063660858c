/*
 * Holds a done amount out of a total, with a 0 to 100 percentage and value-based equality.
 */
package com.gallavio.client.engine;

/**
 * How much of an operation is done: the part done out of the total (bytes, items).
 */
public class Progress {

    private final long partialSize;
    private final long totalSize;

    public Progress(long partialSize, long totalSize) {
        this.partialSize = partialSize;
        this.totalSize = totalSize;
    }

    public long getPartialSize() {
        return partialSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    /**
     * From 0 to 100; 0 while the total is unknown.
     */
    public int getPercentage() {
        if (totalSize <= 0) {
            return 0;
        }
        // Integer division truncates and the result is capped: 1 of 3 gives 33, and 150 of 100
        // gives 100.
        return (int) Math.min(100, partialSize * 100 / totalSize);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Progress that = (Progress) o;
        return partialSize == that.partialSize && totalSize == that.totalSize;
    }

    @Override
    public int hashCode() {
        // Folds each long into an int the same way Long.hashCode does, combined with 31, so equal
        // objects have equal hashes.
        int result = (int) (partialSize ^ (partialSize >>> 32));
        result = 31 * result + (int) (totalSize ^ (totalSize >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Progress{" + partialSize + "/" + totalSize + "}";
    }
}
