/*
 * Service that, on its first start command, spawns a thread which sets up PollingUtil on the main
 * looper to repeat a logging task at NORMAL_FREQUENCY milliseconds; onDestroy waits for that
 * thread, then ends the polling.
 */
package com.calrero.iotandroidsdk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.calrero.iotandroidsdk.utils.PollingUtil;

public class MainService extends Service {
    /**
     * Written by the startup thread and read in onDestroy after join, which orders the write
     * before the read.
     */
    private PollingUtil pollingUtil;
    private Runnable runnable;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // the polling thread can only be started once
        if(intent != null && thread.getState() == Thread.State.NEW){
            thread.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // a polling thread that is still starting finishes first, so its polling is ended here
        try {
            // join returns at once if the thread was never started, leaving pollingUtil null so
            // the cleanup below is skipped.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(pollingUtil != null){
            pollingUtil.endPolling(runnable);
            pollingUtil = null;
        }
    }

    Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
            // The handler is bound to the main looper, so the polled task runs on the main thread
            // even though it is scheduled from this thread.
            pollingUtil = new PollingUtil(new Handler(getMainLooper()));
            runnable = new Runnable() {
                @Override
                public void run() {
                    //运行任务处理
                    Log.e(CalreroIotSDK.TAG,"----------handler 定时轮询任务----------");
                }
            };
            pollingUtil.startPolling(runnable, Config.NORMAL_FREQUENCY, true);
        }
    });

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
