package com.calrero.iotandroidsdk.utils;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs tasks again and again on a Handler, each at its own interval, until ended.
 */
public class PollingUtil {
    private final Handler handler;
    private final Map<Runnable, Runnable> polls = new HashMap<>();

    public PollingUtil(Handler handler) {
        this.handler = handler;
    }

    /**
     * @param runNow run the task at once, else first after one interval
     */
    public synchronized void startPolling(final Runnable task, final long interval, boolean runNow) {
        endPolling(task);
        Runnable poll = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, interval);
            }
        };
        polls.put(task, poll);
        if (runNow) {
            handler.post(poll);
        } else {
            handler.postDelayed(poll, interval);
        }
    }

    public synchronized void endPolling(Runnable task) {
        Runnable poll = polls.remove(task);
        if (poll != null) {
            handler.removeCallbacks(poll);
        }
    }
}
