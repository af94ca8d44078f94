package com.lanreria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.lanreria.rn.RNBugly;
import com.lanreria.rn.RNWebViewScreenshot;
import com.lanreria.rn.WebViewScreenshotManager;
import com.lanreria.stubs.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheReactAppWithTheAppsModules() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals("assets://index.android.bundle", JsSide.last("JSBundleLoader").args.get(0));
        assertEquals("LanreRia", JsSide.last("runApplication").args.get(0));
        assertSame(activity, MainActivity.mainActivity);
        assertSame(activity, RNWebViewScreenshot.getInstance().activity);
        ReactInstanceManager manager = ((MainApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
        ReactContext context = manager.getCurrentReactContext();
        assertNotNull(context.getNativeModule(RNBugly.class));
        assertNotNull(context.getNativeModule(WebViewScreenshotManager.class));
    }
}
