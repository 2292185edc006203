/*
 * Stand-in for CronetDataSource of ExoPlayer's Cronet extension, which the package registry does
 * not serve. It reads over the engine's HttpURLConnection, with a Range header for the DataSpec's
 * position and length.
 */
package com.google.android.exoplayer2.ext.cronet;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

import org.chromium.net.CronetEngine;

public final class CronetDataSource extends BaseDataSource {
    public static final class Factory implements DataSource.Factory {
        private final CronetEngine engine;

        /**
         * This stub ignores the executor, while the real factory runs its Cronet requests on it.
         */
        public Factory(CronetEngine engine, Executor executor) {
            this.engine = engine;
        }

        @Override
        public DataSource createDataSource() {
            return new CronetDataSource(engine);
        }
    }

    private final CronetEngine engine;
    private HttpURLConnection connection;
    private InputStream in;
    private Uri uri;

    private CronetDataSource(CronetEngine engine) {
        super(true);
        this.engine = engine;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        transferInitializing(dataSpec);
        connection = (HttpURLConnection) engine.openConnection(new URL(uri.toString()));
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
            String end = dataSpec.length == C.LENGTH_UNSET
                    ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1);
            connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-" + end);
        }
        int code = connection.getResponseCode();
        // A non-2xx code gives a plain IOException in this stub, while the real class throws an
        // InvalidResponseCodeException that carries the code.
        if (code < 200 || code > 299) {
            connection.disconnect();
            connection = null;
            throw new IOException("HTTP " + code + " for " + uri);
        }
        in = connection.getInputStream();
        transferStarted(dataSpec);
        return dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : connection.getContentLengthLong();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        int read = in.read(buffer, offset, length);
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        bytesTransferred(read);
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        try {
            if (in != null) {
                in.close();
                transferEnded();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            in = null;
            connection = null;
        }
    }
}
