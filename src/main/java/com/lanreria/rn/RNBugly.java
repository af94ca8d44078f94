/*
 * Exposes crash reporting to JavaScript as the native module "RNBugly"; each method forwards its
 * arguments to CrashReport or BuglyLog.
 */
package com.lanreria.rn;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

public class RNBugly extends ReactContextBaseJavaModule {
    private ReactApplicationContext reactContext;


    public RNBugly(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext; // 保存Context引用
    }

    @ReactMethod
    public void reportError(String error, Integer size) {
        // The size argument is not used; the message is wrapped in a new Exception so it is posted
        // as a caught exception.
        CrashReport.postCatchedException(new Exception(error));
    }

    @ReactMethod
    public void reportException(String error, String exceptionWithName, String reason) {
        // For error "E", name "N" and reason "R" the message is "error:E,
        // exceptionWithName:N,reason:R".
        String exceptionString = "error:" + error +  ", exceptionWithName:" + exceptionWithName +  ",reason:" + reason;
        CrashReport.postCatchedException(new Exception(exceptionString));
    }

    @ReactMethod
    public void setUserIdentifier(String identifier) {
        CrashReport.setUserId(identifier);
    }

    @ReactMethod
    public void setUserValue(String data, String key) {
        // JS passes the value first, but putUserData takes the key before the value.
        CrashReport.putUserData(this.reactContext, key, data);
    }

    @ReactMethod
    public void logLevel(String message, Integer level) {
        BuglyLog.i(level.toString(), message);
    }

    @Override
    public String getName() {
        return "RNBugly";
    }
}
