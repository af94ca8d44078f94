package com.lanreria.stubs;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactRoot;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

/**
 * Stand-in for React Native's start of a JS engine (native): the react context is made on the
 * calling thread, with the native modules of the host's packages and {@link JsSide} as its JS side,
 * which is asked to load the host's bundle; then React Native sets the context up as usual.
 */
@Implements(ReactInstanceManager.class)
public class ShadowReactInstanceManager {
    @RealObject
    private ReactInstanceManager manager;

    @Implementation
    protected void createReactContextInBackground() {
        // A second call returns quietly, where React Native's method fails an assertion and points
        // to recreateReactContextInBackground.
        if (manager.hasStartedCreatingInitialContext()) {
            return;
        }
        ReflectionHelpers.setField(manager, "mHasStartedCreatingInitialContext", true);
        // React Native posts a frame callback on every frame while the app is resumed; with
        // Robolectric's vsync advancing the clock, idling the main looper would never end. Frames
        // come when a run advances the clock (ShadowLooper.idleFor).
        ShadowChoreographer.setPaused(true);
        Context application = ReflectionHelpers.getField(manager, "mApplicationContext");
        ReactApplicationContext context = new ReactApplicationContext(application);
        NativeModuleRegistry registry = ReflectionHelpers.callInstanceMethod(manager, "processPackages",
                ClassParameter.from(ReactApplicationContext.class, context),
                ClassParameter.from(List.class, manager.getPackages()),
                ClassParameter.from(boolean.class, false));
        CatalystInstance jsSide = JsSide.create(registry);
        context.initializeWithInstance(jsSide);
        ReflectionHelpers.<JSBundleLoader>getField(manager, "mBundleLoader").loadScript(jsSide);
        ReflectionHelpers.callInstanceMethod(manager, "setupReactContext",
                ClassParameter.from(ReactApplicationContext.class, context));
    }

    /** React Native's layout (Yoga) is native too: the root view asks JS to run its component. */
    @Implementation
    protected void attachRootViewToInstance(ReactRoot reactRoot) {
        // Only runs the component; React Native's method also registers the root view with its UI
        // manager first.
        reactRoot.runApplication();
    }
}
