/*
 * Guards that the R constants used by the app match the compiled resources: the app's label is the
 * app_name string, and the activity_main layout holds a WebView under R.id.web.
 */
package com.ixlano.sleephy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void compiledResourcesHaveTheIdsOfRJava() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()).toString(),
                app.getString(R.string.app_name));
        // Inflating with a null parent only builds the view tree, which is enough to look up the
        // id.
        View root = LayoutInflater.from(app).inflate(R.layout.activity_main, null);
        assertTrue(root.findViewById(R.id.web) instanceof WebView);
    }
}
