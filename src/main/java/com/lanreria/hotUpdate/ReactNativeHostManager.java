/*
 * Caches one ReactNativeHost per module name in a static map shared by both synchronized methods.
 * removeAllHost empties the map, so the next request builds a new host.
 */
package com.lanreria.hotUpdate;

import android.app.Application;

import com.facebook.react.ReactNativeHost;
import com.lanreria.newarchitecture.MainApplicationReactNativeHost;

import java.util.HashMap;
import java.util.Map;

/**
 * 按模块缓存 ReactNativeHost，离线包更新后清空缓存，下次获取时加载新包
 */
public class ReactNativeHostManager {
    private static final Map<String, ReactNativeHost> hostMap = new HashMap<>();

    public static synchronized ReactNativeHost getReactNativeHost(final Application application, final String moduleName) {
        ReactNativeHost host = hostMap.get(moduleName);
        if (host == null) {
            host = new MainApplicationReactNativeHost(application) {
                @Override
                protected String getJSBundleFile() {
                    // The bundle path is looked up each time the host loads its bundle, not fixed
                    // when the host is created.
                    return BundleUpdateManager.getLocalRNFilePath(application, moduleName);
                }
            };
            hostMap.put(moduleName, host);
        }
        return host;
    }

    public static synchronized void removeAllHost() {
        hostMap.clear();
    }
}
