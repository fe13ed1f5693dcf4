/*
 * Shows app notifications with a per-type sound and pushes an unread count to the launcher badge.
 * The vendor-specific badge strategy is picked once from Build.MANUFACTURER when the class loads.
 * A caller gets the singleton and calls setBadgeNumber with a NotificationBean, which builds and
 * posts the notification, keeps it in a field, then hands either that Notification or the Context
 * to the chosen Impl. initNotificationChannel registers ten channels up front by posting and at
 * once cancelling one notification per type. The player, the last notification id and the last
 * built notification are instance state shared across calls.
 */
package com.ixbenix.pda.badge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixbenix.pda.R;
import com.ixbenix.pda.bean.NotificationBean;
import com.ixbenix.pda.ui.MainActivity;
import com.ixbenix.pda.utils.Constant;

import java.util.ArrayList;

public class BadgeNumberManager {
    /**
     * Strategy chosen in the static block and fixed for the life of the process.
     */
    private static Impl IMPL;
    private static BadgeNumberManager manager;
    /**
     * Player for the most recent ring, kept so the next call can stop and release it.
     */
    private MediaPlayer player;
    /**
     * Last notification built by setNotification or initNotification. setBadgeNumber with a bean
     * reads it right after setNotification assigns it.
     */
    private Notification notification;
    /**
     * Id posted by the previous setNotification call. 0 means none has been posted yet, so nothing
     * is cancelled.
     */
    private int lastNotificationId = 0;
    private static final String TAG = "BadgeNumberManager";

    static {
        // The first matching vendor wins and the comparison ignores case, so a device reporting
        // "HUAWEI" matches "Huawei". Any unlisted maker falls back to ImplBase.
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer.equalsIgnoreCase(MobileManufacturer.HUAWEI)) {
            IMPL = new ImplHuaWei();
        } else if (manufacturer.equalsIgnoreCase(MobileManufacturer.HONOR)) {
            IMPL = new ImplHonor();
        } else if (manufacturer.equalsIgnoreCase(MobileManufacturer.XIAOMI)) {
            IMPL = new ImplXiaoMi();
        } else if (manufacturer.equalsIgnoreCase(MobileManufacturer.VIVO)) {
            IMPL = new ImplVIVO();
        } else if (manufacturer.equalsIgnoreCase(MobileManufacturer.OPPO)) {
            IMPL = new ImplOPPO();
        } else if (manufacturer.equalsIgnoreCase(MobileManufacturer.SAMSUNG)) {
            IMPL = new ImplSAMSUNG();
        } else if (manufacturer.equalsIgnoreCase(MobileManufacturer.SONY)) {
            IMPL = new ImplSONY();
        } else if (manufacturer.equalsIgnoreCase(MobileManufacturer.LENOVO)) {
            IMPL = new ImplLENOVO();
        } else {
            IMPL = new ImplBase();
        }
    }

    private BadgeNumberManager() {

    }

    /**
     * Lazily creates the single instance. The second null check inside the lock stops two threads
     * that both passed the first check from each creating one.
     */
    public static BadgeNumberManager getInstance() {
        if (manager == null) {
            synchronized (BadgeNumberManager.class) {
                if (manager == null) {
                    manager = new BadgeNumberManager();
                }
            }
        }
        return manager;
    }

    /**
     * Updates only the badge, through the context path. For ImplXiaoMi and ImplBase that path is
     * empty, so nothing changes on those devices.
     */
    public void setBadgeNumber(Context context, int number) {
        IMPL.setBadgeNumber(context, number);
    }

    /**
     * The notification is posted first because that assigns the notification field. ImplXiaoMi and
     * ImplBase set the count on that Notification object, and every other Impl sets it through the
     * context.
     */
    public void setBadgeNumber(Context context, int number,NotificationBean bean) {
        setNotification(context,number,bean);
        if (IMPL instanceof ImplXiaoMi || IMPL instanceof ImplBase)
            IMPL.setBadgeNumber(notification, number);
        else
            IMPL.setBadgeNumber(context, number);
    }

    private void setNotification(Context context, int number, NotificationBean bean) {
        // The millisecond clock is cut to its low 32 bits, so the id can be negative. Two calls in
        // the same millisecond share an id, and the second notify then replaces the first.
        int notificationId = (int) System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // 取消上一次的通知
        if (lastNotificationId != 0)
            notificationManager.cancel(lastNotificationId);
        // Remembered so the next call cancels this one, leaving at most one such notification on
        // screen.
        lastNotificationId = notificationId;

        //同一个应用多个通知要用同一个通道
        String CHANNEL_ID = "hyt_notification_channel_id" + bean.getType();
        // The channel id carries the bean type as a suffix, so each type, for example "03", gets
        // its own channel and its own settings entry.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_logo);
        builder.setContentTitle(bean.getTitle());
        builder.setContentText(bean.getContent());
        builder.setNumber(number);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        // Channels exist only from Android 8.0. Creating one again with an existing id keeps its
        // importance and updates only the name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_NAME = bean.getTypeName();
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("hyt channel");//渠道的解释说明
            channel.enableVibration(true);//启用震动
            Log.d(TAG, "canShowBadge: " + channel.canShowBadge());
            if (channel.canShowBadge())//如果设备支持显示未读(提示数)
                channel.setShowBadge(true);

            //CHANNEL_ID 和 CHANNEL_NAME 和 IMPORTANCE就是最终在手机上设置页的标识
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("NOTIFICATION_ID", notificationId);
        intent.putExtra("CHANNEL_ID", CHANNEL_ID);
        intent.putExtra("URL", bean.getUrl());
        // Using notificationId as the request code keeps each PendingIntent distinct, so a new
        // notification does not get back an earlier PendingIntent carrying the earlier URL.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        notification = builder.build();
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);// 显示通知

            // The default ring covers type "00", null, empty or any unlisted type. "01" to "09"
            // pick the ring of the same number: "03" selects hyt_ring_03, while "3" stays on
            // hyt_ring_00.
            int id = R.raw.hyt_ring_00;
            String type = bean.getType();
            if (!TextUtils.isEmpty(type))
                switch (type) {
                    case "01": {
                        id = R.raw.hyt_ring_01;
                        break;
                    }
                    case "02": {
                        id = R.raw.hyt_ring_02;
                        break;
                    }
                    case "03": {
                        id = R.raw.hyt_ring_03;
                        break;
                    }
                    case "04": {
                        id = R.raw.hyt_ring_04;
                        break;
                    }
                    case "05": {
                        id = R.raw.hyt_ring_05;
                        break;
                    }
                    case "06": {
                        id = R.raw.hyt_ring_06;
                        break;
                    }
                    case "07": {
                        id = R.raw.hyt_ring_07;
                        break;
                    }
                    case "08": {
                        id = R.raw.hyt_ring_08;
                        break;
                    }
                    case "09": {
                        id = R.raw.hyt_ring_09;
                        break;
                    }
                }
            // An earlier sound that is still playing is stopped, so two rings don't overlap; the
            // earlier player is released either way.
            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
            }
            // A new player is created and started only when the notification manager exists, so no
            // sound plays without a posted notification.
            player = MediaPlayer.create(context, id);
            player.start();// 播放声音
        }
    }

    /**
     * On Android 8.0 and later, registers a channel for each type from "00" to "09" before any
     * real message, so all ten show in the system settings from the start.
     */
    public void initNotificationChannel(Context context) {
        ArrayList<NotificationBean> notifications = new ArrayList<>();
        notifications.add(new NotificationBean("00"));
        notifications.add(new NotificationBean("01"));
        notifications.add(new NotificationBean("02"));
        notifications.add(new NotificationBean("03"));
        notifications.add(new NotificationBean("04"));
        notifications.add(new NotificationBean("05"));
        notifications.add(new NotificationBean("06"));
        notifications.add(new NotificationBean("07"));
        notifications.add(new NotificationBean("08"));
        notifications.add(new NotificationBean("09"));

        for (NotificationBean bean : notifications) {
            BadgeNumberManager.getInstance().initNotification(context, bean);
        }
    }

    /**
     * Posts and at once cancels a notification, so it is not left on screen; on Android 8.0 and
     * later the created channel remains. It also overwrites the shared notification field.
     */
    public void initNotification(Context context, NotificationBean bean) {
        int notificationId = (int) System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //同一个应用多个通知要用同一个通道
        String CHANNEL_ID = Constant.APP_NAME_EN + "_notification_channel_id" + bean.getType();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_logo);
        builder.setContentTitle(bean.getTitle());
        builder.setContentText(bean.getContent());
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_NAME = bean.getTypeName();
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("消息通知");//渠道的解释说明

            //CHANNEL_ID 和 CHANNEL_NAME 和 IMPORTANCE就是最终在手机上设置页的标识
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
        notification = builder.build();
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);// 显示通知
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * Fallback for unlisted makers: the context path does nothing, and the Notification path
     * reuses the Xiaomi handling.
     */
    static class ImplBase implements Impl {

        @Override
        public void setBadgeNumber(Context context, int number) {

        }

        @Override
        public void setBadgeNumber(Notification notification, int number) {
            BadgeNumberManagerXiaoMi.setBadgeNumber(notification, number);
        }
    }

    /**
     * This and each vendor Impl below except ImplXiaoMi forward the context overload to their own
     * helper class and leave the Notification overload empty.
     */
    static class ImplHuaWei implements Impl {

        @Override
        public void setBadgeNumber(Context context, int number) {
            BadgeNumberManagerHuaWei.setBadgeNumber(context, number);
        }

        @Override
        public void setBadgeNumber(Notification notification, int number) {

        }
    }


    static class ImplHonor implements Impl {

        @Override
        public void setBadgeNumber(Context context, int number) {
            BadgeNumberManagerHonor.setBadgeNumber(context, number);
        }

        @Override
        public void setBadgeNumber(Notification notification, int number) {

        }
    }

    /**
     * Mirror of ImplBase: only the Notification overload does anything.
     */
    static class ImplXiaoMi implements Impl {

        @Override
        public void setBadgeNumber(Context context, int number) {

        }

        @Override
        public void setBadgeNumber(Notification notification, int number) {
            BadgeNumberManagerXiaoMi.setBadgeNumber(notification, number);
        }
    }

    static class ImplVIVO implements Impl {

        @Override
        public void setBadgeNumber(Context context, int number) {
            BadgeNumberManagerVIVO.setBadgeNumber(context, number);
        }

        @Override
        public void setBadgeNumber(Notification notification, int number) {

        }
    }


    static class ImplOPPO implements Impl {

        @Override
        public void setBadgeNumber(Context context, int number) {
            BadgeNumberManagerOPPO.setBadgeNumber(context, number);
        }

        @Override
        public void setBadgeNumber(Notification notification, int number) {

        }
    }

    static class ImplSAMSUNG implements Impl {

        @Override
        public void setBadgeNumber(Context context, int number) {
            BadgeNumberManagerSAMSUNG.setBadgeNumber(context, number);
        }

        @Override
        public void setBadgeNumber(Notification notification, int number) {

        }
    }


    static class ImplSONY implements Impl {

        @Override
        public void setBadgeNumber(Context context, int number) {
            BadgeNumberManagerSONY.setBadgeNumber(context, number);

        }

        @Override
        public void setBadgeNumber(Notification notification, int number) {

        }
    }


    static class ImplLENOVO implements Impl {

        @Override
        public void setBadgeNumber(Context context, int number) {
            BadgeNumberManagerLENOVO.setBadgeNumber(context, number);

        }

        @Override
        public void setBadgeNumber(Notification notification, int number) {

        }
    }

    /**
     * Two badge routes, one needing just a Context and the other a built Notification.
     * setBadgeNumber with a bean picks which to call by the Impl type.
     */
    interface Impl {

        void setBadgeNumber(Context context, int number);

        void setBadgeNumber(Notification notification, int number);
    }

    /**
     * Returns an empty string instead of null when the package has no launch intent, so callers
     * can use the result without a null check.
     */
    public static String getLauncherClassName(Context context) {
        ComponentName launcherComponentName = getLauncherComponentName(context);
        if (launcherComponentName == null) {
            return "";
        } else {
            return launcherComponentName.getClassName();
        }
    }

    /**
     * Asks the package manager for this package's launch intent; returns null when the package
     * declares no launcher activity.
     */
    public static ComponentName getLauncherComponentName(Context context) {
        Intent launchIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            return launchIntent.getComponent();
        }

        return null;
    }
}
