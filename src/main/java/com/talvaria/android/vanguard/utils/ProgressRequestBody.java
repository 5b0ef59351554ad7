/*
 * Wraps an OkHttp body for uploads: the type and length come from the wrapped body, and when there
 * is a listener, a counting sink sits between the wrapped body and OkHttp's sink.
 */
package com.talvaria.android.vanguard.utils;

import com.rallevio.risk.telematics.vanguard.sdk.interfaces.IVGDProgressListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Sends the wrapped body unchanged and tells the listener (if any) how many of its bytes have
 * been written so far.
 */
public class ProgressRequestBody extends RequestBody {

    private final RequestBody body;
    private final IVGDProgressListener progressListener;

    public ProgressRequestBody(RequestBody body, IVGDProgressListener progressListener) {
        this.body = body;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        if (progressListener == null) {
            body.writeTo(sink);
            return;
        }
        // May be -1 when the length is unknown; it is passed to the listener unchanged.
        final long total = contentLength();
        BufferedSink progressSink = Okio.buffer(new ForwardingSink(sink) {
            private long written = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                // Counts bytes after they reach the sink; chunks of 8192 and then 100 bytes report
                // 8192 and then 8292.
                progressListener.onProgress(written, total);
            }
        });
        body.writeTo(progressSink);
        // Pushes bytes still buffered in progressSink on to the sink, so the last ones are written
        // and counted.
        progressSink.flush();
    }
}
