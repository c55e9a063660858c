package com.gallavio.client.source;

/**
 * Where a thumbnail or preview is written, and the aspect ratio (width over height) of the image
 * that was written. The ratio is kept within [MIN, MAX] and stored in the metadata tables as a
 * long: the ratio times DB_RATIO_SCALE.
 */
public class ThumbnailCreationInfo {

    private static final float DEFAULT_ASPECT_RATIO = 1.0f;
    private static final float MIN_ASPECT_RATIO = 0.5f;
    private static final float MAX_ASPECT_RATIO = 2.0f;
    private static final long DB_RATIO_SCALE = 10000L;

    private String filePath;
    private float aspectRatio = 0.0f;

    public ThumbnailCreationInfo(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setAspectRatioInfo(int width, int height) {
        if (width > 0 && height > 0) {
            aspectRatio = computeAspectRatioWithinThreshold(width, height);
        } else {
            aspectRatio = 0.0f;
        }
    }

    public ThumbnailCreationInfo withAspectRatioInfo(int width, int height) {
        setAspectRatioInfo(width, height);
        return this;
    }

    /**
     * The ratio as stored in the thumbnail_aspect_ratio column; 0 when it is not known.
     */
    public long getDatabaseAspectRatioInfo() {
        return Math.round(aspectRatio * DB_RATIO_SCALE);
    }

    /**
     * The ratio to store for an image of the given EXIF size; a rotated image (EXIF orientation
     * above 4) has width and height swapped. 0 when the size is not known.
     */
    public static long computeDatabaseAspectRatio(long width, long height, boolean rotated) {
        return new ThumbnailCreationInfo(null).withAspectRatioInfo((int) (rotated ? height : width),
                (int) (rotated ? width : height)).getDatabaseAspectRatioInfo();
    }

    public static double dbAspectRatioToPlainNormalized(long dbAspectRatio) {
        if (dbAspectRatio <= 0) {
            return 0.0;
        }
        double ratio = (double) dbAspectRatio / DB_RATIO_SCALE;
        return Math.max(MIN_ASPECT_RATIO, Math.min(MAX_ASPECT_RATIO, ratio));
    }

    public static float computeAspectRatioWithinThreshold(int width, int height) {
        if (width <= 0 || height <= 0) {
            return DEFAULT_ASPECT_RATIO;
        }
        float ratio = (float) width / (float) height;
        return Math.max(MIN_ASPECT_RATIO, Math.min(MAX_ASPECT_RATIO, ratio));
    }

    public static float getDefaultAspectRatio() {
        return DEFAULT_ASPECT_RATIO;
    }
}
