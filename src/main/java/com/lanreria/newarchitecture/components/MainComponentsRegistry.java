/*
 * Passes a ComponentFactory to native code so app components can be registered for Fabric. The
 * static block loads fabricjni before any initHybrid call, and each register call makes a new
 * instance.
 */
package com.lanreria.newarchitecture.components;

import com.facebook.jni.HybridData;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.soloader.SoLoader;

/**
 * Class responsible to load the custom Fabric Components. This class has native methods and needs a
 * corresponding C++ implementation/header file to work correctly.
 */
public class MainComponentsRegistry {

  static {
    SoLoader.loadLibrary("fabricjni");
  }

  /**
   * Keeps the native peer created by initHybrid tied to this object.
   */
  private final HybridData mHybridData;

  private MainComponentsRegistry(ComponentFactory componentFactory) {
    mHybridData = initHybrid(componentFactory);
  }

  private native HybridData initHybrid(ComponentFactory componentFactory);

  public static MainComponentsRegistry register(ComponentFactory componentFactory) {
    return new MainComponentsRegistry(componentFactory);
  }
}
