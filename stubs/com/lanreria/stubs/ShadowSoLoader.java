package com.lanreria.stubs;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's native libraries, which can't load on a JVM: SoLoader.init puts
 * SoLoader in its own test mode, where loading a library does nothing.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
    @Implementation
    protected static void init(Context context, boolean nativeExopackage) {
        // Both arguments are ignored.
        SoLoader.setInTestMode();
    }
}
