/*
 * OkHttp request body that streams a file to the sink in 2048-byte chunks. After each chunk it
 * reports percent progress to an optional callback, and once the file is closed it signals finish.
 */
package com.gallavio.sapi.objects;

import com.gallavio.sapi.IProgressCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class ProgressRequestBody extends RequestBody {

    private static final int DEFAULT_BUFFER_SIZE = 2048;

    private File mFile;
    private MediaType mMediaType;
    private IProgressCallback mCallback;

    public ProgressRequestBody(File file, MediaType mediaType, IProgressCallback callback) {
        mFile = file;
        mMediaType = mediaType;
        mCallback = callback;
    }

    @Override
    public MediaType contentType() {
        return mMediaType;
    }

    @Override
    public long contentLength() throws IOException {
        // Reads the length from the file on each call, and OkHttp uses the value as the
        // Content-Length.
        return mFile.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        int read;
        long readBytes = 0;
        byte[] data = new byte[DEFAULT_BUFFER_SIZE];
        try (FileInputStream fileInputSTream = new FileInputStream(mFile)) {

            while ((read = fileInputSTream.read(data)) != -1) {
                readBytes += read;
                sink.write(data, 0, read);

                if (mCallback != null) {
                    // The percent is 100 * bytesSoFar / fileLength, computed in long before the
                    // int cast, so 4096 of 10000 bytes gives 40. An empty file never enters the
                    // loop, so this division is never reached with a zero length.
                    mCallback.onProgress((int) (100 * readBytes / contentLength()));
                }
            }
        }
        // Runs only if the whole file was written without an exception, after the input stream has
        // been closed.
        if (mCallback != null) {
            mCallback.onFinish();
        }
    }
}
