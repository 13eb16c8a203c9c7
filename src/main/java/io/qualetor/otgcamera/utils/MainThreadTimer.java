package io.qualetor.otgcamera.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread after a delay, once or repeatedly; cancel stops all of them and
 * the timer can be used again.
 */
public class MainThreadTimer {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void schedule(Runnable task, long delay) {
        mHandler.postDelayed(task, delay);
    }

    public void schedule(Runnable task, long delay, long period) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                task.run();
                mHandler.postDelayed(this, period);
            }
        }, delay);
    }

    public void cancel() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
