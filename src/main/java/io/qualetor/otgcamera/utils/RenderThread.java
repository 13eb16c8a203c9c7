package io.qualetor.otgcamera.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one thread that owns the rendering context: render work runs there, in the order given.
 */
public class RenderThread {
    private static ExecutorService sExecutor;

    public static synchronized void startRenderThread() {
        if (sExecutor == null) {
            sExecutor = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "RenderThread");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    // Work already given still runs; work given after this is dropped.
    public static synchronized void stopRenderThread() {
        if (sExecutor != null) {
            sExecutor.shutdown();
            sExecutor = null;
        }
    }

    public static synchronized void render(Runnable work) {
        if (sExecutor != null) {
            sExecutor.execute(work);
        }
    }
}
