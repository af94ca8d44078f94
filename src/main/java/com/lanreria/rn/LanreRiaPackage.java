/*
 * Registers the app's RNBugly and WebViewScreenshotManager modules and one RNWebViewManager view
 * manager.
 */
package com.lanreria.rn;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 应用自己的原生模块和原生组件
 */
public class LanreRiaPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds new module instances bound to the given context, and the returned lists
        // cannot grow.
        return Arrays.<NativeModule>asList(new RNBugly(reactContext), new WebViewScreenshotManager(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new RNWebViewManager());
    }
}
