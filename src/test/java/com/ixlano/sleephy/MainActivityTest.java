/*
 * Drives each bridge job straight in Java on the object the WebView holds, without running any
 * JavaScript. A fresh activity is set up before every test, so files, notifications and started
 * intents from one test do not carry into the next. The file tests use paths relative to the
 * bridge's profile root and show how writes, renames, deletes and paths with .. behave.
 */
package com.ixlano.sleephy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as its host does and calls each job through the bridge that MainActivity registered. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set again by start() before every test.
     */
    private MainActivity activity;
    private WebView web;
    private SleePhyNative bridge;

    @Before
    public void start() {
        // setupActivity runs the activity through create, start and resume, so onCreate has
        // registered the bridge by the time it returns.
        activity = Robolectric.setupActivity(MainActivity.class);
        web = activity.findViewById(R.id.web);
        // The name must match the one passed to addJavascriptInterface; the shadow returns a plain
        // Object, hence the cast.
        bridge = (SleePhyNative) shadowOf(web).getJavascriptInterface("SleePhyNative");
    }

    @Test
    public void startShowsThePageWithTheBridgeAndStartsTheService() {
        assertEquals("file:///android_asset/www/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);
        // The application shadow records both startService and startForegroundService, so this
        // holds on either branch of the SDK check.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
        // MainActivity asks only on API 33 and later when the permission is not yet granted, so
        // this assertion needs Robolectric to run at such a level.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void fsWriteThenReadGivesTheTextBackAndOverwrites() {
        // Writing into a/b with no prior fsMkdirs shows parent folders are created; the accented
        // text checks the encoding round-trips.
        bridge.fsWrite("a/b/profile.json", "són les 23:00");
        assertEquals("són les 23:00", bridge.fsRead("a/b/profile.json"));
        // Reading back "x" alone shows a second write replaces the file rather than appending.
        bridge.fsWrite("a/b/profile.json", "x");
        assertEquals("x", bridge.fsRead("a/b/profile.json"));
        // Reading a directory gives null instead of throwing.
        assertNull(bridge.fsRead("a/b"));
    }

    @Test
    public void fsMkdirsExistsRenameAndUnlink() {
        bridge.fsMkdirs("d/e");
        assertTrue(bridge.fsExists("d/e"));
        bridge.fsWrite("from.txt", "1");
        bridge.fsWrite("d/to.txt", "2");
        // The target already holds "2", so reading "1" afterwards proves a rename replaces an
        // existing file.
        bridge.fsRename("from.txt", "d/to.txt");
        assertFalse(bridge.fsExists("from.txt"));
        assertEquals("1", bridge.fsRead("d/to.txt"));
        // With a leading slash the file must stay reachable as d/to.txt, as the read below checks.
        bridge.fsRename("d/to.txt", "/d/to.txt");
        // A missing source leaves the target untouched.
        bridge.fsRename("missing.txt", "d/to.txt");
        assertEquals("1", bridge.fsRead("d/to.txt"));
        // Unlinking a directory does nothing: it still exists afterwards.
        bridge.fsUnlink("d/e");
        assertTrue(bridge.fsExists("d/e"));
        bridge.fsUnlink("d/to.txt");
        assertFalse(bridge.fsExists("d/to.txt"));
    }

    @Test
    public void pathsThatLeaveTheProfileAreRefused() throws Exception {
        // Placed directly in getFilesDir(), one level above the bridge's root, so "../x" would
        // reach it if .. were followed.
        File outside = new File(activity.getFilesDir(), "x");
        Files.write(outside.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        assertNull(bridge.fsRead("../x"));
        assertFalse(bridge.fsExists("../x"));
        // A write that climbs out with .. must create nothing outside the root.
        bridge.fsWrite("../sleephy2/y", "bad");
        assertFalse(new File(activity.getFilesDir(), "sleephy2/y").exists());
    }

    @Test
    public void assetsAndAppInfo() {
        // Asset names are resolved against the page's folder; a missing one gives null and a
        // leading slash makes no difference.
        assertTrue(bridge.readAsset("index.html").contains("SleePhy"));
        assertNull(bridge.readAsset("missing.txt"));
        assertEquals(bridge.readAsset("server-default.json"), bridge.readAsset("/server-default.json"));
        assertEquals("http://localhost:8080", bridge.defaultServer());
        assertEquals("1.0.0", bridge.appVersion());
        assertTrue(bridge.mediaManifest("any").contains("\"tracks\":[]"));
        // Three draws that all came out equal would fail; that is only likely if randomInt repeats
        // itself.
        HashSet<Integer> values = new HashSet<>(Arrays.asList(
                bridge.randomInt(), bridge.randomInt(), bridge.randomInt()));
        assertTrue(values.size() > 1);
    }

    @Test
    public void notifyPostsTheTitleAndBody() {
        // An empty title falls back to "SleePhy", as the assertion below shows.
        bridge.notify("", "Hora de dormir");
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("SleePhy", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hora de dormir", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(SleePhyNative.CHANNEL_ID, n.getChannelId());
    }

    @Test
    public void openExternalStartsOnlyWebLinks() {
        // Drops anything started during setup, so only openExternal's own start is seen.
        shadowOf(activity).clearNextStartedActivities();
        // A mailto link is not a web link, so nothing is started.
        bridge.openExternal("mailto:a@b.c");
        assertNull(shadowOf(activity).getNextStartedActivity());
        bridge.openExternal("https://localhost/help");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://localhost/help", view.getDataString());
    }

    @Test
    public void toastShowsTheMessage() {
        bridge.toast("Desat");
        assertEquals("Desat", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeAppStopsTheServiceAndFinishes() {
        // closeApp both stops KeepAliveService by its intent and finishes the activity.
        bridge.closeApp();
        Intent stopped = shadowOf(activity.getApplication()).getNextStoppedService();
        assertEquals(KeepAliveService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
