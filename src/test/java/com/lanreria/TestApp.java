/*
 * Test helpers built on Robolectric. launch runs MainActivity through its lifecycle, the other
 * helpers reach the React instance through the application's host, and webView creates RNWebView
 * views the way React Native's UI manager would. await drives the main looper for code that
 * finishes asynchronously.
 */
package com.lanreria;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.lanreria.rn.RNWebViewContainer;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Launches the app as Android does and makes its RN views and modules as the host does. */
public final class TestApp {
    /**
     * Tags start at 11 and grow by one per created view, so the views made in one run get distinct
     * tags.
     */
    private static int nextTag = 11;

    public static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advancing the paused main looper by 100 ms runs the work that start-up posted to the
        // main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    public static ReactInstanceManager instanceManager(MainActivity activity) {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    public static ReactApplicationContext reactContext(MainActivity activity) {
        // Null while the React context has not been created.
        return (ReactApplicationContext) instanceManager(activity).getCurrentReactContext();
    }

    /** The view manager that the host registered for "RNWebView". */
    public static ViewManager webViewManager(MainActivity activity) {
        for (ViewManager viewManager : instanceManager(activity).getOrCreateViewManagers(reactContext(activity))) {
            if (viewManager.getName().equals("RNWebView")) {
                return viewManager;
            }
        }
        throw new AssertionError("RNWebView is not registered");
    }

    /** A new "RNWebView", with its props set as RN sets them. */
    public static RNWebViewContainer webView(MainActivity activity, Object... props) {
        return (RNWebViewContainer) webViewManager(activity).createView(nextTag++, new ThemedReactContext(reactContext(activity), activity),
                new ReactStylesDiffMap(JavaOnlyMap.of(props)), null, null);
    }

    /** Runs the main looper, advancing the clock, until done (10 s at most). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Each round advances the looper by 10 ms and sleeps 10 ms so background threads can
        // progress; 1000 rounds bound the wait at about 10 s.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // The condition is checked once more, since the loop also stops when the round count runs
        // out.
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
