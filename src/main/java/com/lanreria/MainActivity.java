/*
 * Runs the React app registered as LanreRia and forwards EventBus notifications to JS. onCreate
 * publishes this activity through a static field and the RNWebViewScreenshot singleton, then
 * registers with EventBus. onDestroy unregisters before tearing down.
 */
package com.lanreria;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lanreria.constant.EventBusConstant;
import com.lanreria.hotUpdate.entity.KOCRNotification;
import com.lanreria.rn.RNWebViewScreenshot;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends ReactActivity {
    public static MainActivity mainActivity;

    /**
     * JS 侧注册的组件名
     */
    @Override
    protected String getMainComponentName() {
        return "LanreRia";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both references are set before super.onCreate, so code running while the React activity
        // starts already sees this instance.
        mainActivity = this;
        RNWebViewScreenshot.getInstance().activity = this;
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 截图识别进入实时状态时，转发给 JS
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOCRNotification(KOCRNotification notification) {
        ReactContext reactContext = getReactInstanceManager().getCurrentReactContext();
        // A notification that arrives before the React context exists is dropped, not queued;
        // otherwise its JSON is emitted under EventBusConstant.RN_OCR.
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(EventBusConstant.RN_OCR, notification.getJson());
        }
    }
}
