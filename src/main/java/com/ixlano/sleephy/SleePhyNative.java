/*
 * Exposes methods to JavaScript in a WebView of the given Activity: file access under
 * filesDir/sleephy, reading bundled www assets, random numbers, app info, notifications, opening
 * web links and closing the app. Each file method first passes its path through resolve, which
 * confines it to the profile directory. Failures come back as null, false, an empty string or no
 * effect instead of an exception. Notifications use the channel from the static createChannel,
 * which KeepAliveService also calls, and UI work is posted to the Activity's UI thread.
 */
package com.ixlano.sleephy;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * SleePhyNative — pont natiu exposat al JS de la WebView.
 *
 * Ofereix accés a fitxers del perfil, lectura d'assets, notificacions i
 * altres utilitats.
 *
 * El directori base és el subdirectori «sleephy» a filesDir (Context.getFilesDir()).
 * Les rutes que el cridant passa resolen jeràrquicament dins aquest directori,
 * amb validació de path traversal.
 *
 * Els errors d'entrada/sortida es callen en silenci retornant valors neutres
 * (null per a lectures, false per a exists, no-op per a escriptures).
 */
public class SleePhyNative {

    /**
     * Channel id shared by the foreground notification in KeepAliveService and by notify.
     */
    static final String CHANNEL_ID = "sleephy";

    private final Activity activity;
    /**
     * One generator kept for the bridge's lifetime and used only by randomInt.
     */
    private final SecureRandom random = new SecureRandom();

    SleePhyNative(Activity activity) {
        this.activity = activity;
    }

    /** Directori arrel del perfil SleePhy (filesDir/sleephy). */
    private File baseDir() {
        return new File(activity.getFilesDir(), "sleephy");
    }

    /**
     * Resol una ruta relativa (jeràrquica, separada per '/') sota el directori base,
     * amb validació de path traversal.
     */
    private File resolve(String path) throws IOException {
        // Backslashes become slashes and leading slashes are dropped, so null, "" or "/" all
        // resolve to the base directory itself.
        String p = (path == null) ? "" : path.replace('\\', '/');
        while (p.startsWith("/")) p = p.substring(1);
        File base = baseDir();
        File f = new File(base, p);
        String baseCanon = base.getCanonicalPath();
        String fCanon = f.getCanonicalPath();
        // Canonical paths collapse "..", so "../x" ends outside the base and is rejected.
        // Requiring a separator after the base stops a sibling such as sleephy2 from passing the
        // prefix test.
        if (!fCanon.equals(baseCanon) && !fCanon.startsWith(baseCanon + File.separator)) {
            throw new IOException("Path outside SleePhy profile");
        }
        return f;
    }

    // ── sistema de fitxers ──

    @JavascriptInterface
    public String fsRead(String path) {
        try {
            File f = resolve(path);
            // Missing files and directories give null, as do read errors and paths outside the
            // profile.
            if (!f.isFile()) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (FileInputStream in = new FileInputStream(f)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            // The whole file is buffered in memory and decoded as UTF-8.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    @JavascriptInterface
    public void fsWrite(String path, String content) {
        try {
            File f = resolve(path);
            File parent = f.getParentFile();
            // Missing parent directories are created, then the file is truncated and overwritten
            // rather than appended to.
            if (parent != null) parent.mkdirs();
            try (FileOutputStream out = new FileOutputStream(f, false)) {
                out.write(String.valueOf(content).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) { /* en silenci */ }
    }

    @JavascriptInterface
    public void fsMkdirs(String path) {
        try {
            resolve(path).mkdirs();
        } catch (IOException ignored) { /* en silenci */ }
    }

    @JavascriptInterface
    public void fsUnlink(String path) {
        try {
            File f = resolve(path);
            // Only regular files are deleted, so directories, empty or not, are left in place.
            if (f.isFile()) f.delete();
            // si no és un fitxer, no es fa res
        } catch (IOException ignored) { /* en silenci */ }
    }

    @JavascriptInterface
    public void fsRename(String fromPath, String toPath) {
        try {
            File from = resolve(fromPath);
            // Both paths must lie in the profile; if either is rejected, nothing is moved.
            File to = resolve(toPath);
            File parent = to.getParentFile();
            if (parent != null) parent.mkdirs();
            // An existing destination is removed first so the renamed file takes its place, unless
            // the source is missing or is the destination itself.
            if (to.exists() && from.exists() && !from.getCanonicalFile().equals(to.getCanonicalFile())) to.delete();
            from.renameTo(to);
        } catch (IOException ignored) { /* en silenci */ }
    }

    @JavascriptInterface
    public boolean fsExists(String path) {
        try {
            // Also false for paths outside the profile, since resolve then throws.
            return resolve(path).exists();
        } catch (IOException e) {
            return false;
        }
    }

    /** Entropia segura: un enter aleatori de 32 bits. */
    @JavascriptInterface
    public int randomInt() {
        return random.nextInt();
    }

    // ── assets ──

    /** Llegeix un asset de l'APK (p. ex. «server-default.json» a assets/www/). */
    @JavascriptInterface
    public String readAsset(String relPath) {
        // Paths are relative to the www folder of the APK assets, so server-default.json opens
        // www/server-default.json.
        String p = (relPath == null ? "" : relPath.replace('\\', '/'));
        while (p.startsWith("/")) p = p.substring(1);
        try (InputStream in = activity.getAssets().open("www/" + p)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing or unreadable asset gives null.
            return null;
        }
    }

    /** Servidor per defecte de build (de l'asset server-default.json), o «». */
    @JavascriptInterface
    public String defaultServer() {
        String json = readAsset("server-default.json");
        if (json == null) return "";
        try {
            // A missing asset, invalid JSON or an absent server key all give "".
            return new JSONObject(json).optString("server", "");
        } catch (Exception e) {
            return "";
        }
    }

    // ── miscel·lània ──

    /** Versió de l'app (package versionName), p. ex. «1.0.0». */
    @JavascriptInterface
    public String appVersion() {
        try {
            PackageInfo pi = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            // Gives an empty string rather than null when versionName is unset or the package
            // lookup fails.
            return pi.versionName != null ? pi.versionName : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** Manifest de mitjans sempre buit, sense bundle. */
    @JavascriptInterface
    public String mediaManifest(String relPath) {
        // The relPath argument is ignored; the result is always this constant JSON with an empty
        // track list.
        return "{\"dir\":\"\",\"manifest\":{\"tracks\":[]},\"bundled\":false}";
    }

    @JavascriptInterface
    public void notify(String title, String body) {
        // On API 26 and later the channel must exist before anything is posted to it, so it is
        // registered on every call.
        createChannel();
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(activity, CHANNEL_ID)
                : new Notification.Builder(activity);
        // A null or empty title falls back to SleePhy and a null body to empty text; auto-cancel
        // dismisses the notification when it is tapped.
        b.setSmallIcon(android.R.drawable.ic_dialog_email)
         .setContentTitle(title == null || title.isEmpty() ? "SleePhy" : title)
         .setContentText(body == null ? "" : body)
         .setAutoCancel(true);
        // The id is the clock in milliseconds modulo 100000, so it lies in 0 to 99999; for example
        // 1234567 ms gives 34567. Calls with the same id replace the earlier notification.
        notificationManager().notify((int) (System.currentTimeMillis() % 100000), b.build());
    }

    /** Obre una URL http(s) al navegador del sistema. */
    @JavascriptInterface
    public void openExternal(String url) {
        if (url == null) return;
        try {
            Uri u = Uri.parse(url);
            String scheme = u.getScheme();
            // Only http and https links are passed on; other schemes are dropped without notice.
            if (!"http".equals(scheme) && !"https".equals(scheme)) return;
            Intent it = new Intent(Intent.ACTION_VIEW, u);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(it);
        } catch (Exception ignored) { /* sense navegador, s'ignora */ }
    }

    /** Tanca l'app de debò (finalitzant l'Activity i matant el procés). */
    @JavascriptInterface
    public void closeApp() {
        // Bridge calls arrive off the UI thread, so the shutdown is posted to it.
        activity.runOnUiThread(() -> {
            try {
                // The keep-alive service is stopped before finish and killProcess end the Activity
                // and the process.
                activity.stopService(new Intent(activity, KeepAliveService.class));
            } catch (Exception ignored) {}
            activity.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        });
    }

    @JavascriptInterface
    public void toast(String msg) {
        // Shown on the UI thread; a null message is displayed as the text null.
        activity.runOnUiThread(() -> Toast.makeText(activity, String.valueOf(msg), Toast.LENGTH_SHORT).show());
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Static, so KeepAliveService can call it without a bridge instance; it takes its context from
     * AppContext.get(). Below API 26 it does nothing. On 26 and later, registering an existing
     * channel id again does not create a duplicate.
     */
    static void createChannel() {
        Context ctx = AppContext.get();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, ctx.getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription(ctx.getString(R.string.channel_description));
            nm.createNotificationChannel(ch);
        }
    }
}
