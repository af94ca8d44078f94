package com.lanreria.stubs;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.module.annotations.ReactModule;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for React Native's JS side (its JS engine and bridge are native): a CatalystInstance
 * that runs no JavaScript. It records the bundle it is asked to load and every call that native
 * code makes on a JS module (events, emits, runApplication) in {@link #calls}, and finds native
 * modules among those that the host's packages created.
 */
public class JsSide implements InvocationHandler {
    /** What native code sent to JS, oldest first. */
    public static final List<Call> calls = Collections.synchronizedList(new ArrayList<>());

    private final NativeModuleRegistry registry;
    private ReactQueueConfigurationImpl queues;
    private String sourceUrl;

    private JsSide(NativeModuleRegistry registry) {
        this.registry = registry;
    }

    public static CatalystInstance create(NativeModuleRegistry registry) {
        return (CatalystInstance) Proxy.newProxyInstance(JsSide.class.getClassLoader(),
                new Class<?>[]{CatalystInstance.class}, new JsSide(registry));
    }

    /** The last call to the JS module or method of that name, or null. */
    public static Call last(String name) {
        synchronized (calls) {
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (calls.get(i).method.equals(name) || calls.get(i).module.equals(name)) {
                    return calls.get(i);
                }
            }
        }
        return null;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "getReactQueueConfiguration":
                if (queues == null) {
                    queues = ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault(), e -> {
                        throw new RuntimeException(e);
                    });
                }
                return queues;
            case "loadScriptFromAssets":
            case "loadScriptFromFile":
                sourceUrl = (String) args[1];
                calls.add(new Call("JSBundleLoader", method.getName(), args[1]));
                return null;
            case "getSourceURL":
                return sourceUrl;
            case "hasRunJSBundle":
                // True once a bundle load was requested, though no script ran.
                return sourceUrl != null;
            case "getJSModule":
                Class<?> module = (Class<?>) args[0];
                return Proxy.newProxyInstance(module.getClassLoader(), new Class<?>[]{module},
                        (jsModule, jsMethod, jsArgs) -> {
                            calls.add(new Call(module.getSimpleName(), jsMethod.getName(), jsArgs));
                            return null;
                        });
            case "hasNativeModule":
                return findModule((Class<?>) args[0]) != null;
            case "getNativeModule":
                if (args[0] instanceof String) {
                    return registry.hasModule((String) args[0]) ? registry.getModule((String) args[0]) : null;
                }
                return findModule((Class<?>) args[0]);
            case "getNativeModules":
                return registry.getAllModules();
            case "isDestroyed":
                // Always false, even after destroy, whereas React Native's instance reports itself
                // destroyed.
                return false;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "JsSide";
            default:
                // Any other CatalystInstance method does nothing and returns null, unlike React
                // Native's, which acts on the JS engine; one with a primitive return type would
                // throw NullPointerException, since a proxy cannot return null for a primitive.
                return null;
        }
    }

    /** By the module's @ReactModule name, else the created module of that class. */
    private NativeModule findModule(Class<?> moduleClass) {
        ReactModule annotation = moduleClass.getAnnotation(ReactModule.class);
        if (annotation != null) {
            return registry.hasModule(annotation.name()) ? registry.getModule(annotation.name()) : null;
        }
        for (NativeModule module : registry.getAllModules()) {
            if (moduleClass.isInstance(module)) {
                return module;
            }
        }
        return null;
    }

    /** One call from native code to a JS module. */
    public static class Call {
        public final String module;
        public final String method;
        public final List<Object> args;

        Call(String module, String method, Object... args) {
            this.module = module;
            this.method = method;
            this.args = args == null ? Collections.emptyList() : Arrays.asList(args);
        }

        @Override
        public String toString() {
            return module + "." + method + args;
        }
    }
}
