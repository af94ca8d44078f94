/*
 * Exposes a React Native module named WebViewScreenshot whose methods forward to the shared
 * RNWebViewScreenshot instance. setReactView registers the native view. It queues a UI block that
 * resolves the React tag to its View on the UI thread and hands that View to the shared instance.
 * The two capture methods each pass a callback that resolves the JavaScript promise with whatever
 * message it receives, and no path here rejects the promise.
 */
package com.lanreria.rn;

import android.view.View;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;

public class WebViewScreenshotManager extends ReactContextBaseJavaModule {

    private ReactApplicationContext reactContext;

    public WebViewScreenshotManager(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module through NativeModules under this name.
        return "WebViewScreenshot";
    }

    @ReactMethod
    public void setReactView(final int reactTag) {

        UIManagerModule uiManager = getReactApplicationContext().getNativeModule(UIManagerModule.class);
        if(uiManager != null) {
            // A tag can only be resolved inside a UI block, which runs on the UI thread after
            // pending view operations are applied; if UIManagerModule is absent, no view is
            // registered.
            uiManager.addUIBlock(new UIBlock() {
                @Override
                public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {

                    View view = nativeViewHierarchyManager.resolveView(reactTag);
                    RNWebViewScreenshot mng = RNWebViewScreenshot.getInstance();
                    mng.setView(view);

                }
            });
        }

    }

    @ReactMethod
    public void captureCurrentScreen(String signedUrl, final Promise promise) {

        RNWebViewScreenshot mng = RNWebViewScreenshot.getInstance();
        // Success and failure are not told apart here: the promise always resolves with the
        // callback's message, so the JavaScript side must inspect that string.
        mng.captureCurrentScreen(signedUrl, new RNWebViewScreenshot.ScreenshotCallBack() {
            @Override
            public void onCallback(String message) {
                promise.resolve(message);
            }
        });
    }

    @ReactMethod
    public void captureCurrentScreenOCR(final Promise promise) {

        RNWebViewScreenshot mng = RNWebViewScreenshot.getInstance();
        mng.captureCurrentScreenOCR(new RNWebViewScreenshot.ScreenshotCallBack() {
            @Override
            public void onCallback(String message) {
                promise.resolve(message);
            }
        });
    }

}
