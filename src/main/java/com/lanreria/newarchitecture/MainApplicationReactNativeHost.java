/*
 * Sets up the React Native host for the new architecture. The host turns developer support off and
 * names "index" as the JS main module. It lists the autolinked packages plus LanreRiaPackage,
 * hands React Native a builder for the app's TurboModule delegate, and supplies a JSI package
 * whose only module is the Fabric UIManager. That UIManager is built from a ComponentFactory
 * filled by the core and app component registries, and from the view managers of this host's
 * instance manager.
 */
package com.lanreria.newarchitecture;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.JSIModuleProvider;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.react.fabric.CoreComponentsRegistry;
import com.facebook.react.fabric.FabricJSIModuleProvider;
import com.facebook.react.fabric.ReactNativeConfig;
import com.facebook.react.uimanager.ViewManagerRegistry;
import com.lanreria.newarchitecture.components.MainComponentsRegistry;
import com.lanreria.newarchitecture.modules.MainApplicationTurboModuleManagerDelegate;
import com.lanreria.rn.LanreRiaPackage;

import java.util.ArrayList;
import java.util.List;

public class MainApplicationReactNativeHost extends ReactNativeHost {
  public MainApplicationReactNativeHost(Application application) {
    super(application);
  }

  @Override
  public boolean getUseDeveloperSupport() {
    // With false, the instance manager is built without developer support.
    return false;
  }

  @Override
  protected List<ReactPackage> getPackages() {
    // PackageList holds the autolinked packages; LanreRiaPackage is appended to that list, so it
    // comes after them.
    PackageList packageList = new PackageList(this);
    List<ReactPackage> packages = packageList.getPackages();
    packages.add(new LanreRiaPackage());
    return packages;
  }

  @Override
  protected String getJSMainModuleName() {
    return "index";
  }

  @Override
  protected ReactPackageTurboModuleManagerDelegate.Builder getReactPackageTurboModuleManagerDelegateBuilder() {
            // React Native calls build on this builder with the context and package list,
            // producing the delegate that loads the app's native module library.
            return new MainApplicationTurboModuleManagerDelegate.Builder();
        }

  @Override
  protected JSIModulePackage getJSIModulePackage() {
                return
                new JSIModulePackage() {
                  @Override
                  public List<JSIModuleSpec> getJSIModules(
                          final ReactApplicationContext reactApplicationContext,
                          final JavaScriptContextHolder jsContext) {
            final List<JSIModuleSpec> specs = new ArrayList<>();

            // Only one spec is added, registering the provider below as the UIManager JSI module.
            specs.add(new JSIModuleSpec() {
                        @Override
                        public JSIModuleType getJSIModuleType() {
                        return JSIModuleType.UIManager;
                        }

                        @Override
                        public JSIModuleProvider<UIManager> getJSIModuleProvider() {
                        final ComponentFactory componentFactory = new ComponentFactory();
                        // Core components are registered before the app's registry, and both go
                        // into the same factory that is handed to Fabric.
                        CoreComponentsRegistry.register(componentFactory);

                        // Here we register a Components Registry.
                        MainComponentsRegistry.register(componentFactory);

                        final ReactInstanceManager reactInstanceManager = MainApplicationReactNativeHost.this.getReactInstanceManager();

                        // The view managers come from the enclosing host's instance manager, so
                        // the packages listed above are what supply them to Fabric.
                        ViewManagerRegistry viewManagerRegistry =
                        new ViewManagerRegistry(
                        reactInstanceManager.getOrCreateViewManagers(
                        reactApplicationContext));

                        return new FabricJSIModuleProvider(
                        reactApplicationContext,
                        componentFactory,
                        ReactNativeConfig.DEFAULT_CONFIG,
                        viewManagerRegistry);
                        }
                        });

                        return specs;
                        }
        };
        }

}
