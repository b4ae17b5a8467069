// Stand-in for ExoPlayer 2, which no registry here serves: only the members the app calls.
// It decodes and draws nothing: a prepared player set to play opens its source over HTTP off the
// main thread, then tells its listeners on the main looper that it is ready or that it failed.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaSource mediaSource;
    private boolean playWhenReady;
    private boolean loading;
    private volatile boolean released;

    private SimpleExoPlayer() {
    }

    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        maybeLoad();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        maybeLoad();
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void release() {
        released = true;
        listeners.clear();
    }

    private void maybeLoad() {
        if (mediaSource == null || !playWhenReady || loading || released) {
            return;
        }
        loading = true;
        MediaSource source = mediaSource;
        new Thread(() -> {
            try {
                source.prepareSource();
                mainHandler.post(() -> {
                    for (EventListener listener : listeners) {
                        listener.onPlayerStateChanged(playWhenReady, STATE_READY);
                    }
                });
            } catch (IOException e) {
                ExoPlaybackException error = new ExoPlaybackException(e);
                mainHandler.post(() -> {
                    for (EventListener listener : listeners) {
                        listener.onPlayerError(error);
                    }
                });
            }
        }, "SimpleExoPlayer").start();
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }
}
