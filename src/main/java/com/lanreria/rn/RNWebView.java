/*
 * Runs a web page inside React Native and reports back to JS as events aimed at this view's id. A
 * page is loaded from a URL or an HTML string. After each page finishes, an onLoad event is sent
 * and then the stored injection script runs; a main-frame error sends onLoad with failed set. Page
 * script reaches native code through a bridge object named by messageHandlerName, whose
 * postMessage becomes an onMessage event. No event is sent until setReactContext has been called.
 */
package com.lanreria.rn;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.lanreria.MainActivity;

public class RNWebView extends WebView {
    private ThemedReactContext reactContext;
    private String messageHandlerName;
    private String injectionScript;

    public RNWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setGeolocationEnabled(true);

        // 不允许混合内容
        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // 设置背景
        setBackgroundColor(Color.WHITE);

        // 设置WebChromeClient
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The alert is confirmed right away, so the page's alert() call returns without
                // waiting on the user.
                result.confirm();
                return super.onJsAlert(view, url, message, result);
            }

            // The dialog is shown on MainActivity.mainActivity; invoke is called with retain
            // false, so the choice is not kept beyond the current page and the origin can be asked
            // again.
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // 先询问用户是否允许该网页获取位置
                new AlertDialog.Builder(MainActivity.mainActivity)
                        .setMessage(origin + " 请求获取您的位置")
                        .setCancelable(false)
                        .setPositiveButton("允许", (dialog, which) -> callback.invoke(origin, true, false))
                        .setNegativeButton("拒绝", (dialog, which) -> callback.invoke(origin, false, false))
                        .show();
            }
        });

        // 设置WebViewClient
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                // onLoad goes out before the injection script runs, and the script runs again on
                // every finished page, including later navigations.
                sendOnLoad(url);

                // 执行注入脚本
                if (injectionScript != null && injectionScript.length() > 0) {
                    evaluateJavascript(injectionScript, null);
                }
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                // Failures of images, scripts and other subresources are ignored.
                if (request.isForMainFrame()) {
                    sendOnLoadFailed(request.getUrl().toString(), error.getDescription().toString());
                }
            }
        });

        // The most recently constructed RNWebView becomes the capture target of
        // RNWebViewScreenshot.
        RNWebViewScreenshot.getInstance().webView = this;

            // 检查并请求地理位置权限
            if (ContextCompat.checkSelfPermission(MainActivity.mainActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Asks for both fine and coarse location only when fine location is not yet
                // granted; 100 is the request code the activity receives back.
                ActivityCompat.requestPermissions(MainActivity.mainActivity,
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                        100);
            }
    }

    public void setReactContext(ThemedReactContext reactContext) {
        this.reactContext = reactContext;
    }

    public void setMessageHandlerName(String name) {
        // A null or empty name is ignored and the current bridge stays.
        if (name != null && !name.isEmpty()) {
            // 移除旧的 JavaScript Interface
            if (messageHandlerName != null) {
                // Removing the old name means the page can no longer call the bridge under it.
                removeJavascriptInterface(messageHandlerName);
            }

            messageHandlerName = name;
            // 添加新的 JavaScript Interface
            addJavascriptInterface(new JSBridge(), name);
        }
    }

    /**
     * Stored only; it first runs when the next page finishes.
     */
    public void setInjectionScript(String script) {
        this.injectionScript = script;
    }

    public void setCustomUserAgent(String customUserAgent) {
        if (customUserAgent != null && customUserAgent.length() > 0) {
            getSettings().setUserAgentString(customUserAgent);
        }
    }

    public void loadUrlOrHtml(String source) {
        // A null or empty source is ignored. Only a string that begins with "<html" after trimming
        // is treated as markup; anything else, such as a document starting with a doctype, is
        // passed to loadUrl.
        if (source != null && !source.isEmpty()) {
            // 检查是否是HTML内容
            if (source.trim().startsWith("<html")) {
                loadDataWithBaseURL(null, source, "text/html", "UTF-8", null);
            } else {
                loadUrl(source);
            }
        }
    }

    private void sendOnMessage(String name, String body) {
        WritableMap nativeEvent = Arguments.createMap();
        nativeEvent.putString("name", name);
        nativeEvent.putString("body", body);

        if (reactContext != null) {
            reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                    getId(),
                    "onMessage",
                    nativeEvent
            );
        }
    }

    private void sendOnLoad(String url) {
        WritableMap nativeEvent = Arguments.createMap();
        nativeEvent.putString("url", url);

        if (reactContext != null) {
            reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                    getId(),
                    "onLoad",
                    nativeEvent
            );
        }
    }

    private void sendOnLoadFailed(String url, String error) {
        WritableMap nativeEvent = Arguments.createMap();
        nativeEvent.putString("url", url);
        // Failures reuse the "onLoad" event name and are told apart by failed and error.
        nativeEvent.putBoolean("failed", true);
        nativeEvent.putString("error", error);

        if (reactContext != null) {
            reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                    getId(),
                    "onLoad",
                    nativeEvent
            );
        }
    }

    private class JSBridge {
        @JavascriptInterface
        public void postMessage(String message) {
            // JavascriptInterface methods run on a WebView background thread, not the main thread;
            // the name sent is the one set at call time.
            sendOnMessage(messageHandlerName, message);
        }
    }
}
