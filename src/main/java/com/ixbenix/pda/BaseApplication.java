/*
 * Keeps the running Application in a static field for global access, then initialises the SDK with
 * it and starts MainService each time the process starts.
 */
package com.ixbenix.pda;

import android.app.Application;
import android.content.Intent;

import com.calrero.iotandroidsdk.CalreroIotSDK;
import com.calrero.iotandroidsdk.MainService;

public class BaseApplication extends Application {
    private static BaseApplication instance;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CalreroIotSDK.instance().init(this);
        startService(new Intent(this, MainService.class));
    }
}
