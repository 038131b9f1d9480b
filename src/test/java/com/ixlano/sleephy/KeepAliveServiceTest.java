/*
 * Checks under Robolectric that a freshly created KeepAliveService asks to be restarted, registers
 * the notification channel shared with SleePhyNative, and runs in the foreground with an ongoing
 * notification whose tap opens MainActivity.
 */
package com.ixlano.sleephy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {

    @Test
    public void startsInTheForegroundOnItsChannelAndAsksToBeRestarted() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric builds the application class named in the manifest, so this confirms
        // AppContext has run its onCreate before the service's code needs a context.
        assertTrue(app instanceof AppContext);
        // create() runs only onCreate, so onStartCommand is called by hand with an empty intent,
        // flags 0 and start id 1.
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));

        NotificationChannel channel = app.getSystemService(NotificationManager.class)
                .getNotificationChannel(SleePhyNative.CHANNEL_ID);
        // The id is pinned to the literal as well as read through the constant, so a change to the
        // constant fails here.
        assertEquals("sleephy", channel.getId());
        assertEquals(app.getString(R.string.channel_name), channel.getName().toString());
        assertEquals(app.getString(R.string.channel_description), channel.getDescription());

        // The shadow keeps the notification the service handed to startForeground.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(SleePhyNative.CHANNEL_ID, n.getChannelId());
        // FLAG_ONGOING_EVENT is what stops the user from swiping the notification away.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app.getString(R.string.foreground_title),
                n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.foreground_body),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent unwraps the PendingIntent to the Intent it will fire on tap.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }
}
