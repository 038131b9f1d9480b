/*
 * Runs a started service that moves itself to the foreground as soon as it is created, showing an
 * ongoing notification so the process keeps running in the background. It registers the channel
 * through SleePhyNative.createChannel before calling startForeground, and it asks to be restarted
 * if the system kills it.
 */
package com.ixlano.sleephy;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * KeepAliveService — servei en foreground amb notificació permanent que manté
 * el procés viu en segon pla.
 */
public class KeepAliveService extends Service {

    /**
     * Notification id passed to startForeground; Android rejects an id of zero.
     */
    private static final int ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registrem el canal abans de passar a foreground.
        SleePhyNative.createChannel();
        startForeground(ID, notification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY; // si el sistema el mata, el torna a arrencar
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private Notification notification() {
        // From API 26 the builder needs the channel id that onCreate registered first.
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, SleePhyNative.CHANNEL_ID)
                : new Notification.Builder(this);
        b.setSmallIcon(android.R.drawable.ic_dialog_email)
         .setContentTitle(getString(R.string.foreground_title))
         .setContentText(getString(R.string.foreground_body))
         .setOngoing(true);
        // PendingIntent immutable (FLAG_IMMUTABLE) en Android 12+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Below API 31 no content intent is set, so the notification has no tap action.
            Intent open = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a
            // new one.
            open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            b.setContentIntent(PendingIntent.getActivity(
                    this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        return b.build();
    }
}
