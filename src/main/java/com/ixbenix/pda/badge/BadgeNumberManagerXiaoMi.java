/*
 * Sets a notification's unread count the way older MIUI builds read it, by reflection on an
 * extraNotification field. getSystemPropertyValue supplies the MIUI version code, and only
 * versions below 12 are touched.
 */
package com.ixbenix.pda.badge;

import android.app.Notification;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class BadgeNumberManagerXiaoMi {

    public static void setBadgeNumber(Notification notification, int number) {
        try {
            int version = getSystemPropertyValue();
            // A non-MIUI device reports 0 here, so the reflection is still tried; the missing
            // field throws, and the catch only prints it.
            if (version < 12) {
                // notification.extraNotification.setMessageCount(number) via reflection
                Object notificationObj = notification.getClass().getDeclaredField("extraNotification").get(notification);
                notificationObj.getClass().getDeclaredMethod("setMessageCount", int.class).invoke(notificationObj,number);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads ro.miui.ui.version.code through the hidden SystemProperties.get. An absent, empty or
     * non-numeric value, or any reflection failure, leaves the result at 0.
     */
    private static int getSystemPropertyValue() {
        String name = "ro.miui.ui.version.code";
        int version = 0;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getDeclaredMethod("get", String.class);
            String value = (String) getMethod.invoke(clazz, name);
            if (!TextUtils.isEmpty(value)) {
                version = Integer.parseInt(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;

    }
}
