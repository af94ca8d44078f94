/*
 * Launches the app through TestApp and checks the calls recorded by JsSide: the bundle came from
 * assets and the LanreRia component ran. It also checks that onCreate's static references hold the
 * launched activity and that the app's own native modules are registered.
 */
package com.lanreria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.facebook.react.bridge.ReactContext;
import com.lanreria.rn.RNBugly;
import com.lanreria.rn.RNWebViewScreenshot;
import com.lanreria.rn.WebViewScreenshotManager;
import com.lanreria.stubs.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheReactAppWithTheAppsModules() {
        MainActivity activity = TestApp.launch();

        // With no downloaded package on disk, the loader's first argument is expected to be the
        // bundle inside the APK's assets.
        assertEquals("assets://index.android.bundle", JsSide.last("JSBundleLoader").args.get(0));
        assertEquals("LanreRia", JsSide.last("runApplication").args.get(0));
        assertSame(activity, MainActivity.mainActivity);
        assertSame(activity, RNWebViewScreenshot.getInstance().activity);
        ReactContext context = TestApp.reactContext(activity);
        assertNotNull(context.getNativeModule(RNBugly.class));
        assertNotNull(context.getNativeModule(WebViewScreenshotManager.class));
    }
}
