/*
 * Provides the TurboModule manager delegate whose methods canCreateTurboModule and initHybrid run
 * in native code. React Native gets the nested Builder from the host and calls build with a
 * context and package list. Before the native side is used, maybeLoadOtherSoLibraries loads
 * lanreria_appmodules.
 */
package com.lanreria.newarchitecture.modules;

import com.facebook.jni.HybridData;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import java.util.List;

/**
 * Class responsible to load the TurboModules. This class has native methods and needs a
 * corresponding C++ implementation/header file to work correctly.
 */
public class MainApplicationTurboModuleManagerDelegate
        extends ReactPackageTurboModuleManagerDelegate {

    /**
     * Static, so the library is loaded at most once for all delegate instances in the process.
     */
    private static volatile boolean sIsSoLibraryLoaded;

    protected MainApplicationTurboModuleManagerDelegate(
            ReactApplicationContext reactApplicationContext, List<ReactPackage> packages) {
        super(reactApplicationContext, packages);
    }

    native boolean canCreateTurboModule(String moduleName);

    @Override
    protected native HybridData initHybrid();

    @Override
    protected synchronized void maybeLoadOtherSoLibraries() {
        // A later delegate skips the load once the flag is set, and the flag is only set after
        // loadLibrary returns.
        if (!sIsSoLibraryLoaded) {
            // If you change the name of your application .so file in the Android.mk file,
            // make sure you update the name here as well.
            SoLoader.loadLibrary("lanreria_appmodules");
            sIsSoLibraryLoaded = true;
        }
    }

    public static class Builder
            extends ReactPackageTurboModuleManagerDelegate.Builder {

        @Override
        protected MainApplicationTurboModuleManagerDelegate build(
                ReactApplicationContext context, List<ReactPackage> packages) {
            return new MainApplicationTurboModuleManagerDelegate(context, packages);
        }
    }
}
