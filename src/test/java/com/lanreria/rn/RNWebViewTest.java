/*
 * Creates RNWebView views through TestApp with given props and checks them through Robolectric's
 * ShadowWebView. It covers the loaded URL and settings, messages posted by the page's JS
 * interface, and load and error callbacks turned into events recorded by JsSide. It also covers
 * the location permission dialog and HTML passed as the url prop.
 */
package com.lanreria.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.facebook.react.bridge.JavaOnlyMap;
import com.lanreria.TestApp;
import com.lanreria.stubs.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RNWebViewTest {
    @Test
    public void loadsThePageAndSendsItsMessagesAndLoadsToJs() throws Exception {
        // Props are key and value pairs: the page URL, the user agent, the name of the JS
        // interface and a script to run after loading.
        RNWebViewContainer container = TestApp.webView(TestApp.launch(), "url", "https://lanreria.example/page",
                "userAgent", "LanreRia-UA", "messageHandlerName", "bridge", "injectionScript", "window.ready = 1;");
        RNWebView webView = container.getWebView();
        ShadowWebView page = shadowOf(webView);
        assertEquals("https://lanreria.example/page", page.getLastLoadedUrl());
        assertEquals("LanreRia-UA", webView.getSettings().getUserAgentString());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        // The interface is registered under the messageHandlerName prop. postMessage is reached by
        // reflection because its class is not known here, and setAccessible allows invoking it
        // even if that class is not public.
        Object bridge = page.getJavascriptInterface("bridge");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, "hello");
        // Expected as an onMessage event targeted at the container's id, with the handler name and
        // the posted body.
        assertEquals("RCTEventEmitter.receiveEvent[" + container.getId() + ", onMessage, " + JavaOnlyMap.of("name", "bridge", "body", "hello") + "]",
                JsSide.last("receiveEvent").toString());

        WebViewClient client = page.getWebViewClient();
        // Finishing the load is expected to emit onLoad with the URL and to run the injection
        // script.
        client.onPageFinished(webView, "https://lanreria.example/page");
        assertEquals("[" + container.getId() + ", onLoad, " + JavaOnlyMap.of("url", "https://lanreria.example/page") + "]",
                JsSide.last("receiveEvent").args.toString());
        assertEquals("window.ready = 1;", page.getLastEvaluatedJavascript());

        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        // An error for a sub-resource such as an image must emit nothing new, so the last event is
        // still onLoad's.
        client.onReceivedError(webView, request("https://lanreria.example/logo.png", false), error);
        assertEquals(JavaOnlyMap.of("url", "https://lanreria.example/page"), JsSide.last("receiveEvent").args.get(2));
        // A main-frame error is expected to add failed and the error description to the URL.
        client.onReceivedError(webView, request("https://lanreria.example/page", true), error);
        JavaOnlyMap failed = (JavaOnlyMap) JsSide.last("receiveEvent").args.get(2);
        assertEquals(JavaOnlyMap.of("url", "https://lanreria.example/page", "failed", true, "error", "net::ERR_NAME_NOT_RESOLVED"), failed);
    }

    private WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy returns the URL for getUrl and mainFrame for every other method, so only
        // getUrl and boolean methods such as isForMainFrame may be called on it.
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    @Test
    public void asksTheUserBeforeAPageGetsTheLocation() {
        RNWebView webView = TestApp.webView(TestApp.launch(), "url", "https://lanreria.example/map").getWebView();
        List<Boolean> answers = new ArrayList<>();
        // The callback only records whether access was allowed, and nothing is recorded until the
        // user answers the dialog.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://lanreria.example",
                (origin, allow, retain) -> answers.add(allow));
        assertTrue(answers.isEmpty());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the looper delivers the click's effect, and exactly one allow is expected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(true), answers);
    }

    @Test
    public void loadsHtmlAsData() {
        // A url value that is HTML with leading spaces is expected to be loaded as data,
        // unchanged, rather than as an address.
        RNWebViewContainer container = TestApp.webView(TestApp.launch(), "url", "  <html><body>hi</body></html>");
        assertEquals("  <html><body>hi</body></html>", shadowOf(container.getWebView()).getLastLoadDataWithBaseURL().data);
    }
}
