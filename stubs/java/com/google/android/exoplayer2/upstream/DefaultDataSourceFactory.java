// Stand-in for ExoPlayer 2, which no registry here serves: only the members the app calls.
// Its data sources read over HTTP(S) with OkHttp, sending the given user agent.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final String userAgent;

    /**
     * Unlike ExoPlayer's factory, which uses the context for file, asset and content URIs, this
     * stub ignores it and reads only over HTTP.
     */
    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private Response response;
            private InputStream stream;

            @Override
            public void open(Uri uri) throws IOException {
                Request request = new Request.Builder().url(uri.toString())
                        .header("User-Agent", userAgent).build();
                response = CLIENT.newCall(request).execute();
                if (!response.isSuccessful()) {
                    int code = response.code();
                    close();
                    throw new IOException("HTTP " + code + " for " + uri);
                }
                stream = response.body().byteStream();
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return stream.read(buffer, offset, length);
            }

            @Override
            public void close() {
                if (response != null) {
                    response.close();
                    response = null;
                }
            }
        };
    }
}
