/*
 * Starts native library loading, crash reporting with the app id from string resources, and an
 * update check with no callback. getReactNativeHost asks ReactNativeHostManager on every call, so
 * a host rebuilt after an update is picked up.
 */
package com.lanreria;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.soloader.SoLoader;
import com.lanreria.hotUpdate.BundleUpdateManager;
import com.lanreria.hotUpdate.ReactNativeHostManager;
import com.tencent.bugly.crashreport.CrashReport;

public class MainApplication extends Application implements ReactApplication {

    @Override
    public ReactNativeHost getReactNativeHost() {
        return ReactNativeHostManager.getReactNativeHost(this, BundleUpdateManager.default_module_name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SoLoader.init(this, /* native exopackage */ false);
        CrashReport.initCrashReport(getApplicationContext(), getString(R.string.bugly_app_id), false);
        // 检查 RN 离线包更新，更新后新建的 host 加载新包
        BundleUpdateManager.checkUpdate(this, true, null);
    }
}
