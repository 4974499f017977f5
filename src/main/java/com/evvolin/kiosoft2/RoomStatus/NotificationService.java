/*
 * Schedules system notifications for a user's booked machines on the main thread. onStartCommand
 * schedules from the stored bookings of AppConfig.USER_ID; EventBus posts reschedule later. A
 * booking is notified only if it is booked, not obsolete and ends in the future.
 */
package com.evvolin.kiosoft2.RoomStatus;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.evvolin.kiosoft2.R;
import com.evvolin.kiosoft2.config.AppConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Tells the user when a machine they subscribed to finishes. It takes the user's bookings from
 * SpUtils when started and from MainActivity's EventBus posts, and posts a system notification at
 * each booking's end time. Each new set of bookings replaces the one scheduled before.
 */
public class NotificationService extends Service {
    private static final String CHANNEL_ID = "machine_done";
    /**
     * One handler on the main looper holds every pending notification, so
     * removeCallbacksAndMessages(null) cancels all of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
        // Notification channels exist only from Android O, and notifications posted on O or later
        // need one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.rs_noti_channel), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // USER_ID must already be loaded; a user with nothing stored yields null, and that only
        // clears the schedule.
        schedule(SpUtils.getWashStatusBySave(this, AppConfig.USER_ID));
        return START_STICKY;
    }

    @Subscribe
    public void onEvent(WashStatusBySave washStatusBySave) {
        schedule(washStatusBySave);
    }

    private void schedule(WashStatusBySave washStatusBySave) {
        // Clearing first means a null or empty set also cancels every earlier timer.
        handler.removeCallbacksAndMessages(null);
        if (washStatusBySave == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (final WashStatus washStatus : washStatusBySave.getWashStatusList()) {
            // For example, with endTime = now + 90000, the runnable is posted 90000 ms ahead. An
            // endTime at or before now is skipped.
            if (washStatus.getBook() && !washStatus.isObsolete() && washStatus.getEndTime() > now) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyDone(washStatus);
                    }
                }, washStatus.getEndTime() - now);
            }
        }
    }

    private void notifyDone(WashStatus washStatus) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id comes from the customId's hash, so a second notice for the same
        // machine replaces the first rather than stacking.
        manager.notify(washStatus.getCustomId().hashCode(), new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_noti_close)
                .setContentTitle(washStatus.getRoomName())
                .setContentText(getString(R.string.rs_noti_done, washStatus.getLableid()))
                .setAutoCancel(true)
                .build());
    }

    @Override
    public void onDestroy() {
        // Cancels pending notices and leaves EventBus so the destroyed service receives no more
        // posts.
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
