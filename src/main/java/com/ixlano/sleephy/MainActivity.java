/*
 * The launcher activity: shows the app's page from assets/www in the WebView of
 * R.layout.activity_main, hands it the SleePhyNative bridge, and starts KeepAliveService. On API 33
 * and later it asks for the notification permission that the app's notifications need.
 */
package com.ixlano.sleephy;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * MainActivity — mostra la pàgina de l'app en una WebView amb el pont natiu.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        WebView web = findViewById(R.id.web);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new SleePhyNative(this), "SleePhyNative");
        web.loadUrl("file:///android_asset/www/index.html");

        Intent service = new Intent(this, KeepAliveService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service);
        else startService(service);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }
}
