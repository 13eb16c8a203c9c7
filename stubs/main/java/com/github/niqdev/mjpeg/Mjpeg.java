// Stand-in for com.github.niqdev:mjpeg-view (not served): opens an MJPEG stream over HTTP.
package com.github.niqdev.mjpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import rx.Observable;
import rx.schedulers.Schedulers;

public class Mjpeg {
    private static final int TIMEOUT_MS = 5000;

    public static Mjpeg newInstance() {
        return new Mjpeg();
    }

    /**
     * Connects on an I/O thread and hands the stream to the subscriber on the main thread; a failed
     * connection, an HTTP error or a response that is no multipart stream goes to the error callback.
     */
    public Observable<MjpegInputStream> open(String url) {
        Handler main = new Handler(Looper.getMainLooper());
        return Observable.fromCallable(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            if (code != HttpURLConnection.HTTP_OK || type == null || !type.startsWith("multipart/")) {
                connection.disconnect();
                throw new IOException("no MJPEG stream at " + url + " (HTTP " + code + ", " + type + ")");
            }
            return new MjpegInputStream(connection.getInputStream());
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.from(main::post));
    }
}
